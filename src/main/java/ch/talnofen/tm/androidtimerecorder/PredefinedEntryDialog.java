/*
 * Dialog that lists the predefined entries of one PredefinedEntryType, taken from the shared list
 * held by DataMediator.INSTANCE, filtered to that type and sorted. Tapping a row hands that entry
 * to the caller's PredefinedEntryCallback and closes the dialog. The edit and delete icons on each
 * row change or remove the entry and then rebuild the list through updateList. The new button, and
 * for pauses the one-time button, open an EditPredefinedEntryDialog through the static helpers.
 * The OK handler of that editor either refreshes this dialog or, for a one-time pause, commits the
 * new entry and closes the dialog.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.talnofen.tm.androidtimerecorder.model.PredefinedEntry;
import ch.talnofen.tm.androidtimerecorder.model.PredefinedEntryType;
import ch.talnofen.tm.androidtimerecorder.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PredefinedEntryDialog extends Dialog {

    private static final String TAG = "PredefinedEntryDialog";

    /**
     * Decides which entries are listed and which labels and buttons are shown; it is fixed for the
     * dialog's lifetime.
     */
    private PredefinedEntryType predefinedEntryType;
    /**
     * Receives the entry the user picks, either a tapped row or a one-time pause.
     */
    private PredefinedEntryCallback predefinedEntryCallback;

    /**
     * Used as the context for the list adapter, the row texts and the editor dialogs this dialog
     * opens.
     */
    private Activity activity;
    private ListView listView;

    public PredefinedEntryDialog(final Activity activity, String title, final PredefinedEntryType predefinedEntryType,
            final PredefinedEntryCallback predefinedEntryCallback) {
        super(activity);

        this.activity = activity;
        this.predefinedEntryType = predefinedEntryType;
        this.predefinedEntryCallback = predefinedEntryCallback;

        // Window features must be requested before setContentView, otherwise Android throws, so
        // this order cannot be swapped.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setContentView(R.layout.predefined_entry_dialog);

        final TextView titleView = findViewById(R.id.alertTitle);
        titleView.setText(title);

        listView = findViewById(R.id.list);
        // listView must be assigned first, since updateList sets its adapter and visibility.
        updateList();

        final Button newButton = findViewById(R.id.new_button);
        newButton.setText(predefinedEntryType == PredefinedEntryType.PAUSE
                ? R.string.new_pause
                : R.string.new_fix_entry);

        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null callback is passed with oneTimePause false; the editor's OK handler then
                // only calls updateList, so the callback is never reached.
                showNewPredefinedEntryDialog(activity,
                        PredefinedEntryDialog.this, predefinedEntryType, false, null);
            }
        });

        final Button oneTimeButton = findViewById(R.id.one_time_button);
        // Only pauses can be added once without being saved as a predefined entry; for other types
        // the button is removed from the layout with GONE.
        if (predefinedEntryType == PredefinedEntryType.PAUSE) {
            oneTimeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNewPredefinedEntryDialog(activity,
                            PredefinedEntryDialog.this, predefinedEntryType, true, predefinedEntryCallback);
                }
            });
        } else {
            oneTimeButton.setVisibility(View.GONE);
        }

        final Button cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Rebuilds the whole list from the shared data on each call, so it runs after every edit, add
     * and delete; it also replaces the adapter and the item click listener.
     */
    private void updateList() {
        List<PredefinedEntry> predefinedEntries = DataMediator.INSTANCE.getPredefinedEntries();

        final List<PredefinedEntry> predefinedEntriesOfType = new ArrayList<>();

        for (PredefinedEntry predefinedEntry : predefinedEntries) {
            if (predefinedEntry.getPredefinedEntryType() == predefinedEntryType) {
                predefinedEntriesOfType.add(predefinedEntry);
            }
        }

        Logger.info(TAG, "updateList predefinedEntriesOfType = " + predefinedEntriesOfType);

        // Sorts by PredefinedEntry's own natural ordering, which is also the order of the adapter
        // positions used by the click handlers below.
        Collections.sort(predefinedEntriesOfType);

        final TextView noPredefinedEntryText = findViewById(R.id.no_predefined_entry_text);
        // With an empty filtered list the type-specific placeholder text is shown and the list is
        // hidden, and the other way round otherwise.
        noPredefinedEntryText.setVisibility((predefinedEntriesOfType.isEmpty()) ? View.VISIBLE : View.GONE);
        noPredefinedEntryText.setText(predefinedEntryType == PredefinedEntryType.PAUSE
                ? R.string.no_pause_found
                : R.string.no_fix_entry_found);

        listView.setVisibility((predefinedEntriesOfType.isEmpty()) ? View.GONE : View.VISIBLE);
        listView.setAdapter(new ArrayAdapter<PredefinedEntry>(activity, R.layout.list_edit_item, predefinedEntriesOfType) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final View view;
                // Reuses a recycled row view when the list offers one, and inflates list_edit_item
                // only otherwise.
                if (convertView == null) {
                    LayoutInflater inflater = getLayoutInflater();
                    view = inflater.inflate(R.layout.list_edit_item, null);
                } else {
                    view = convertView;
                }

                final TextView text1View = view.findViewById(R.id.text1);
                text1View.setText(predefinedEntriesOfType.get(position).getHumanReadableInterval(activity));

                final ImageView editButton = view.findViewById(R.id.edit_button);
                final ImageView deleteButton = view.findViewById(R.id.delete_button);

                TimeRecorderColors.setDrawableToView(getContext(), editButton, R.drawable.ic_action_content_edit);
                TimeRecorderColors.setDrawableToView(getContext(), deleteButton, R.drawable.ic_action_trash);

                // The listeners are set again on every getView call, so a recycled row always acts
                // on the position it now shows rather than the one it was first built for.
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final PredefinedEntry predefinedEntry = predefinedEntriesOfType.get(position);
                        showEditPredefinedEntryDialog(activity, predefinedEntry, PredefinedEntryDialog.this);
                    }
                });

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final PredefinedEntry predefinedEntry = predefinedEntriesOfType.get(position);

                        // Deletes the stored row by its id through the content provider, then
                        // removes the same object from the shared in-memory list so the rebuild
                        // below no longer shows it.
                        activity.getContentResolver().delete(
                                TimeRecorderProvider.PredefinedEntry.CONTENT_URI,
                                "_id=?",
                                new String[]{String.valueOf(predefinedEntry.getPredefinedEntryId())}
                        );

                        DataMediator.INSTANCE.getPredefinedEntries().remove(predefinedEntry);

                        updateList();
                    }
                });

                return view;
            }
        });

        // A row tap commits the entry at that position of the sorted list and closes the dialog
        // without changing stored data.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PredefinedEntry predefinedEntry = predefinedEntriesOfType.get(position);
                predefinedEntryCallback.commit(predefinedEntry);
                dismiss();
            }
        });
    }

    /**
     * Opens the editor for an existing entry, with a title chosen by the entry's own type; when
     * the editor's OK fires, the given list dialog is rebuilt to show the change.
     */
    public static void showEditPredefinedEntryDialog(Activity activity, PredefinedEntry predefinedEntry, final PredefinedEntryDialog predefinedEntryDialog) {
        String title = activity.getResources().getString(predefinedEntry.getPredefinedEntryType() == PredefinedEntryType.PAUSE
                ? R.string.edit_pause_title
                : R.string.edit_fix_entry_title);

        new EditPredefinedEntryDialog(
                activity,
                predefinedEntry,
                title,
                false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                predefinedEntryDialog.updateList();
            }
        }).showEditDialog();
    }

    /**
     * Opens the editor for a fresh entry of the given type. With oneTimePause, the same
     * PredefinedEntry instance shown in the editor is passed to the callback on OK and the list
     * dialog is closed. Otherwise OK only rebuilds the list, so the callback may be null then.
     */
    public static void showNewPredefinedEntryDialog(Activity activity, final PredefinedEntryDialog predefinedEntryDialog,
            PredefinedEntryType predefinedEntryType, final boolean oneTimePause, final PredefinedEntryCallback predefinedEntryCallback) {
        // default interval from 09:00 to 10:00 (in milliseconds)
        final PredefinedEntry predefinedEntry = new PredefinedEntry(-1L, 32400000L, 36000000L, predefinedEntryType);

        String title = oneTimePause
                ? activity.getResources().getString(R.string.add_pause_one_time)
                : activity.getResources().getString(predefinedEntryType == PredefinedEntryType.PAUSE
                ? R.string.new_pause_title
                : R.string.new_fix_entry_title);

        new EditPredefinedEntryDialog(
                activity,
                predefinedEntry,
                title,
                oneTimePause, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (oneTimePause) {
                    predefinedEntryCallback.commit(predefinedEntry);
                    predefinedEntryDialog.dismiss();
                } else {
                    predefinedEntryDialog.updateList();
                }
            }
        }).showEditDialog();
    }

    /**
     * Implemented by the caller to receive the chosen entry; commit is called right before this
     * dialog is dismissed.
     */
    public interface PredefinedEntryCallback {

        void commit(PredefinedEntry predefinedEntry);
    }

}
