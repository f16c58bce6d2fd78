/*
 * Wraps blocking Google Drive v3 calls in Play services Tasks that run on one private
 * single-thread executor, so calls made through one instance run one after another in the order
 * submitted. Each method builds a request on the Drive service passed in and executes it. It
 * returns a file or folder ID, a "true"/"false" string or null, and an exception thrown inside the
 * call fails the returned Task. Folder lookups and listings follow page tokens, and deleteFile
 * chains on queryFiles, which collects every page into one FileList.
 */
package ch.talnofen.tm.androidtimerecorder.googledrive;

import androidx.annotation.NonNull;

import ch.talnofen.tm.androidtimerecorder.util.Logger;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveServiceHelper {
    private static final String TAG = "DriveServiceHelper";
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive googleDriveService;

    public DriveServiceHelper(Drive googleDriveService) {
        this.googleDriveService = googleDriveService;
    }

    /**
     * Creates a file in the given parent folder and returns its file ID.
     */
    public Task<String> createFile(String name, String mimeType, String parentFolder, boolean starred) {
        // The fields setting trims the response to id and parents; a null response fails the task
        // with IOException.
        return Tasks.call(mExecutor, () -> {
            File metadata = new File()
                    .setParents(Collections.singletonList(parentFolder))
                    .setMimeType(mimeType)
                    .setName(name)
                    .setStarred(starred);

            File googleFile = googleDriveService.files().create(metadata).setFields("id, parents").execute();
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }
            return googleFile.getId();
        });
    }

    public Task deleteFile(String nameOfFileToDelete) {
        return Tasks.call(mExecutor, () -> {
            // queryFiles is queued on the same single thread, so it starts only after this lambda
            // returns. It sees the results of all pages.
            queryFiles().addOnSuccessListener(fileList -> {
                if (fileList != null) {
                    String fileId = null;
                    // If several files share the name, the last one listed wins, so only one of
                    // them is deleted per call.
                    for (File file : fileList.getFiles()) {
                        if (file.getName().equals(nameOfFileToDelete)) {
                            fileId = file.getId();
                        }
                    }
                    if (fileId != null) {
                        final String finalFileId = fileId;
                        // The delete runs on a fresh thread outside the executor, and by then the
                        // returned Task has already completed with null. A caller therefore cannot
                        // wait for the deletion or see its failure, which is only logged.
                        Thread t = new Thread(() -> {
                            try {
                                googleDriveService.files().delete(finalFileId).execute();
                            } catch (Exception e) {
                                Logger.error(TAG, "deleteFile() - Fehler beim Löschen von File " + nameOfFileToDelete, e);
                            }
                        });
                        t.start();
                    }
                }
            });
            return null;
        });

    }

    /**
     * Checks if a folder exists
     */
    public Task<String> checkFolder(String nameOfFolderToCheck, String parentFolderId) {
        return Tasks.call(mExecutor, () -> {
            String pageToken = null;
            do {
                Drive.Files.List mReq = googleDriveService.files().list()
                        .setSpaces("drive")
                        .setFields("nextPageToken, files(id, name)")
                        .setPageToken(pageToken);
                if (parentFolderId != null) {
                    // Both values are escaped before going inside single quotes. With a parent ID,
                    // the search is limited to that folder's direct children; otherwise folders
                    // with that name match anywhere in the drive.
                    mReq.setQ("mimeType = 'application/vnd.google-apps.folder' and name = '" + escapeQueryValue(nameOfFolderToCheck) + "' and '" + escapeQueryValue(parentFolderId) + "' in parents");
                } else {
                    mReq.setQ("mimeType = 'application/vnd.google-apps.folder' and name = '" + escapeQueryValue(nameOfFolderToCheck) + "'");
                }
                FileList result = mReq.execute();

                for (File file : result.getFiles()) {
                    // This exact comparison repeats the query filter on the client. The first
                    // match's ID is returned, and null only after the last page has none.
                    if (file.getName().equals(nameOfFolderToCheck)) {
                        return file.getId();
                    }
                }
                pageToken = result.getNextPageToken();
            } while (pageToken != null);
            return null;
        });
    }

    /**
     * Escapes backslashes and single quotes for use inside a quoted Drive query value.
     */
    private static String escapeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the ones added for quotes stay single: it's becomes
        // it\'s, and a\b becomes a\\b. Swapping the order would turn it's into it\\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Checks if a file exists
     */
    public Task<String> checkFile(String fileId) {
        return Tasks.call(mExecutor, () -> {
            try {
                // Any non-null response counts as present, giving "true". Drive's 404 for an
                // unknown ID becomes "false", while other HTTP errors are rethrown and fail the
                // task.
                return (googleDriveService.files().get(fileId).execute() != null ? Boolean.TRUE : Boolean.FALSE).toString();
            } catch (GoogleJsonResponseException e) {
                if (e.getDetails().getCode() == 404) {
                    return Boolean.FALSE.toString();
                } else {
                    throw e;
                }
            }
        });
    }

    /**
     * Creates an empty folder in the given parent folder (or in the root folder) and returns its folder ID.
     */
    public Task<String> createFolder(@NonNull String nameOfFolderToCreate, String parentFolderId) {
        return Tasks.call(mExecutor, () -> {
            File metadata = new File();
            metadata.setName(nameOfFolderToCreate);
            metadata.setMimeType("application/vnd.google-apps.folder");
            if (parentFolderId != null) {
                metadata.setParents(Collections.singletonList(parentFolderId));
            } else {
                // With no parent, the folder goes under the alias root, the drive's top folder.
                metadata.setParents(Collections.singletonList("root"));
            }

            Drive.Files.Create query = googleDriveService.files().create(metadata);
            // Without a parent no fields mask is set, so the response carries Drive's default file
            // fields, which include the ID read below.
            if (parentFolderId != null) {
                query.setFields("id, parents");
            }
            File googleFile = query.execute();
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }
            return googleFile.getId();
        });
    }

    /**
     * Updates the file identified by {@code fileId} with the given {@code newFileName} and
     * {@code fileContent}.
     */
    public Task saveFile(String fileId, String newFileName, String contentType, String fileContent) {
        // ByteArrayContent turns the content string into bytes with the given MIME type, and they
        // are sent with the new name in one update; the task result is null.
        return Tasks.call(mExecutor, () -> {
            // Create a File containing any metadata changes.
            File metadata = new File().setName(newFileName);

            // Convert content to an AbstractInputStreamContent instance.
            ByteArrayContent contentStream = ByteArrayContent.fromString(fileContent, contentType);

            // Update the metadata and contents.
            googleDriveService.files().update(fileId, metadata, contentStream).execute();
            return null;
        });
    }

    /**
     * Returns the drive listing of all pages, following each page token.
     */
    private Task<FileList> queryFiles() {
        return Tasks.call(mExecutor, () -> {
            // Every page is appended to one list, so the result holds all files visible to the
            // service, not just the first page.
            FileList all = new FileList().setFiles(new ArrayList<>());
            String pageToken = null;
            do {
                FileList result = googleDriveService.files().list().setSpaces("drive").setPageToken(pageToken).execute();
                all.getFiles().addAll(result.getFiles());
                pageToken = result.getNextPageToken();
            } while (pageToken != null);
            return all;
        });
    }

}
