package ch.talnofen.pbtm.androidtimerecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;
import ch.talnofen.pbtm.androidtimerecorder.model.Entry;
import ch.talnofen.pbtm.androidtimerecorder.model.Project;
import ch.talnofen.pbtm.androidtimerecorder.model.ProjectState;
import ch.talnofen.pbtm.androidtimerecorder.model.Task;
import ch.talnofen.pbtm.androidtimerecorder.synchronize.SynchronizeAction;
import ch.talnofen.pbtm.androidtimerecorder.synchronize.SynchronizeState;
import ch.talnofen.pbtm.androidtimerecorder.util.DateUtil;
import ch.talnofen.pbtm.androidtimerecorder.util.EntryContainerList;
import ch.talnofen.pbtm.androidtimerecorder.util.Logger;
import ch.talnofen.pbtm.androidtimerecorder.util.csv.CSVReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TreeSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Main screen. A ViewAnimator holds one EntryTimeline per NORMAL project followed by
 * recordLineGroup. Also handles project editing and CSV import.
 */
public class TimeRecorderActivity extends Activity {

    @NotNull
    private RecordLineGroup recordLineGroup;

    @NotNull
    private EntryTimelineControl entryTimelineControl;

    @NotNull
    private EntryTimeline overallEntryTimeline;

    @NotNull
    private TranslateAnimation noAnimation;

    @NotNull
    private ViewAnimator viewSwitcher;

    private boolean importing;

    /**
     * Sets each project's sort order to its index in the given array and stores it in the
     * background. It then rebuilds the view switcher in the new order.
     */
    private void updateProjectOrder(@NotNull final EntryTimeline[] entryTimelines) {
        for (int i = 0; i < entryTimelines.length; i++) {
            final Project project = entryTimelines[i].getProject();
            project.setSortOrder(i);
        }

        // Provider writes run on a separate thread. The in-memory sort orders are already set, so
        // the rebuild below does not wait for them.
        Thread t = new Thread(new Runnable() {
            public void run() {
                for (EntryTimeline timeline : entryTimelines) {
                    Project project = timeline.getProject();

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("sort_order", project.getSortOrder());
                    getContentResolver().update(TimeRecorderProvider.Project.CONTENT_URI,
                            contentValues,
                            "_id=?",
                            new String[]{String.valueOf(project.getProjectID())});
                }
            }
        });
        t.start();

        // Re-sort after the sort orders change so the views are added in the new order.
        Collections.sort(entryTimelineControl.getTimelines(), new EntryTimelineComparator());
        // noAnimation is set before children are removed and re-added, so the rebuild uses it
        // instead of the usual transitions.
        viewSwitcher.setInAnimation(noAnimation);
        viewSwitcher.setOutAnimation(noAnimation);
        viewSwitcher.removeAllViews();

        ArrayList<EntryTimeline> timelines = entryTimelineControl.getTimelines();
        for (int i = 0, timelinesSize = timelines.size(); i < timelinesSize; i++) {
            EntryTimeline timeline = timelines.get(i);
            if (timeline.getProject().getProjectState() == ProjectState.NORMAL) {
                viewSwitcher.addView(timeline);
            }
        }

        // recordLineGroup always goes after the NORMAL timelines.
        viewSwitcher.addView(recordLineGroup, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, 1));

        recordLineGroup.recreateEntryTimelines();

        // Index just past the visible timelines. This is recordLineGroup while that count equals
        // the number of NORMAL timelines added above.
        viewSwitcher.setDisplayedChild(entryTimelineControl.getVisibleTimelines().size());
    }

    /**
     * Each field that changed gets its own provider update and is then mirrored in the Project.
     * Unchanged fields cause no write.
     */
    public void showEditProjectDialog(@NotNull final Project project) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.edit_project_title);

        View view = getLayoutInflater().inflate(R.layout.edit_project_dialog, null);

        final EditText titleField = (EditText) view.findViewById(R.id.titlefield);
        titleField.setText(project.getTitle());

        final EntryColorView colorField = (EntryColorView) view.findViewById(R.id.colorfield);
        colorField.setColor(project.getEntryOutlineNewPaint().getColor());

        final Button editColorButton = (Button) view.findViewById(R.id.edit_color_button);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {// RUN UI

                // Palette of 30 colors: the default color first, then 29 hues 12 degrees apart (0,
                // 12, ... 336). Each hue keeps the default color's saturation and value.
                float h[] = new float[3];
                Color.colorToHSV(TimeRecorderColors.PROJECT_DEFAULT_COLOR, h);

                final int COLOR_COUNT = 30;

                ArrayList<Integer> colorList = new ArrayList<Integer>();
                colorList.add(TimeRecorderColors.PROJECT_DEFAULT_COLOR);

                {
                    for (int i = 1; i < COLOR_COUNT; i++) {
                        h[0] = (i - 1) * 12;
                        colorList.add(Color.HSVToColor(h));
                    }
                }

                final Integer[] colors = colorList.toArray(new Integer[colorList.size()]);

                // One-element holder so the item listener can reach the dialog, which is only
                // created after the builder is configured.
                final AlertDialog[] colorDialog = new AlertDialog[1];

                AlertDialog.Builder builder = new AlertDialog.Builder(TimeRecorderActivity.this);
                builder.setTitle(R.string.select_project_color);
                builder.setAdapter(new ArrayAdapter<Integer>(TimeRecorderActivity.this, R.layout.entry_color_list_row, R.id.text, colors) {
                    @NotNull
                    @Override
                    public View getView(int position, @Nullable View convertView, @NotNull ViewGroup parent) {

                        // A row view is inflated only when no convertView is passed in for reuse.
                        if (convertView == null) {
                            convertView = getLayoutInflater().inflate(R.layout.entry_color_list_row, null);
                        }

                        EntryColorView textView = (EntryColorView) convertView.findViewById(R.id.text);
                        textView.setColor(getItem(position));

                        return convertView;
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        colorField.setColor(colors[which]);
                        colorDialog[0].dismiss();
                    }
                })
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        ;

                AlertDialog alertDialog = builder.create();
                colorDialog[0] = alertDialog;
                alertDialog.show();
            }
        };

        colorField.setOnClickListener(onClickListener);

        editColorButton.setOnClickListener(onClickListener);

        final CheckBox parallelRecordingCheckBox = (CheckBox) view.findViewById(R.id.parallel_recording_check_box);
        parallelRecordingCheckBox.setChecked(project.isFlagSet(1));

        final CheckBox hiddenCheckBox = (CheckBox) view.findViewById(R.id.hiddencheckbox);
        hiddenCheckBox.setChecked(project.getProjectState() == ProjectState.HIDDEN);

        alert.setView(view);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { // RUN UI
            public void onClick(DialogInterface dialog, int whichButton) {
                if (project.getColor() != colorField.getColor()) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("color", colorField.getColor());
                    getContentResolver().update(TimeRecorderProvider.Project.CONTENT_URI,
                            contentValues,
                            "_id=?",
                            new String[]{String.valueOf(project.getProjectID())});
                    project.setColor(colorField.getColor());
                }

                // flag 1 marks parallel recording
                boolean newParallelRecording = parallelRecordingCheckBox.isChecked();
                // The flag is toggled only when the checkbox differs, and all flags are stored
                // together.
                if (project.isFlagSet(1) != newParallelRecording) {
                    if (project.isFlagSet(1)) {
                        project.removeFlag(1);
                    } else {
                        project.addFlag(1);
                    }

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("flags", project.getFlags());
                    getContentResolver().update(TimeRecorderProvider.Project.CONTENT_URI,
                            contentValues,
                            "_id=?",
                            new String[]{String.valueOf(project.getProjectID())});

                }

                final ProjectState newProjectState = hiddenCheckBox.isChecked()
                        ? ProjectState.HIDDEN
                        : ProjectState.NORMAL;

                // Recordings of this project are stopped before its state changes. The loop walks
                // a copy, so stopRecording may change the recording list without disturbing
                // iteration.
                if (project.getProjectState() != newProjectState) {
                    LinkedList<Entry> recordingEntries = new LinkedList<Entry>(entryTimelineControl.getRecordingEntries());

                    for (Entry recordingEntry : recordingEntries) {
                        if (recordingEntry.getProject().equals(project)) {
                            entryTimelineControl.stopRecording(recordingEntry, true, false, true);
                        }
                    }

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("state", newProjectState.getCode());
                    getContentResolver().update(TimeRecorderProvider.Project.CONTENT_URI,
                            contentValues,
                            "_id=?",
                            new String[]{String.valueOf(project.getProjectID())});

                    project.setProjectState(newProjectState);
                }

                // The title is trimmed before comparing, so edits that only add surrounding
                // whitespace cause no write.
                String newProjectText = titleField.getText().toString().trim();

                if (!newProjectText.equals(project.getTitle())) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("title", newProjectText);
                    getContentResolver().update(TimeRecorderProvider.Project.CONTENT_URI,
                            contentValues,
                            "_id=?",
                            new String[]{String.valueOf(project.getProjectID())});
                    project.setTitle(newProjectText);
                }

                // Same rebuild as updateProjectOrder, since hiding or showing a project changes
                // which timelines appear. Focus then moves to the overall timeline.
                Collections.sort(entryTimelineControl.getTimelines(), new EntryTimelineComparator());

                viewSwitcher.setInAnimation(noAnimation);
                viewSwitcher.setOutAnimation(noAnimation);
                viewSwitcher.removeAllViews();

                ArrayList<EntryTimeline> timelines = entryTimelineControl.getTimelines();
                for (int i = 0, timelinesSize = timelines.size(); i < timelinesSize; i++) {
                    EntryTimeline timeline = timelines.get(i);
                    if (timeline.getProject().getProjectState() == ProjectState.NORMAL) {
                        viewSwitcher.addView(timeline);
                    }
                }

                viewSwitcher.addView(recordLineGroup, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, 1));

                recordLineGroup.recreateEntryTimelines();

                viewSwitcher.setDisplayedChild(entryTimelineControl.getVisibleTimelines().size());

                entryTimelineControl.setFocusedTimeline(entryTimelineControl.getOverallTimeline());
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {// RUN UI
                // cancelled
            }
        });

        // Delete calls deleteProject directly, with no further confirmation in this dialog.
        alert.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {// RUN UI
                deleteProject(project);
            }
        });

        alert.show();
    }

    private void showImportDataDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.import_data);

        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton(R.string.continue_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {// RUN UI
                String value = input.getText().toString();

                try {
                    final String csvString = value;

                    final Handler handler = new Handler();

                    final ProgressDialog progressDialog = ProgressDialog.show(
                            TimeRecorderActivity.this,
                            "",
                            getResources().getString(R.string.importing_data),
                            true);
                    progressDialog.show();

                    // Snapshot each normal project's entry containers before the views are torn
                    // down. importData checks duplicates against these and adds a list for each
                    // project it creates.
                    final ArrayList<EntryTimeline> timelines = entryTimelineControl.getNormalTimelines();

                    final HashMap<Long, EntryContainerList> entryContainerListPerProjectMap = new HashMap<Long, EntryContainerList>();
                    for (EntryTimeline timeline : timelines) {
                        entryContainerListPerProjectMap.put(timeline.getProject().getProjectID(), new EntryContainerList(timeline.getEntryContainers()));
                    }

                    // The old view tree is dropped and a fresh ViewAnimator is created while the
                    // import runs. The UI step posted by importData fills this new animator and
                    // sets it as content.
                    viewSwitcher.removeAllViews();
                    setContentView(new LinearLayout(TimeRecorderActivity.this));
                    viewSwitcher = new ViewAnimator(TimeRecorderActivity.this);

                    // The import runs off the UI thread. Exceptions are rethrown there as
                    // RuntimeException.
                    Thread t = new Thread() {
                        public void run() {
                            try {
                                importData(entryContainerListPerProjectMap, csvString, handler, progressDialog, true, false);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    };

                    t.start();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

            }
        });

        alert.show();
    }

    /**
     * Parses CSV rows on the calling thread and creates missing projects, tasks and non-duplicate
     * entries. It then posts the view rebuild to handler. entryContainerListPerProjectMap is keyed
     * by project ID and gains an empty list for each project created here.
     */
    private void importData(final HashMap<Long, EntryContainerList> entryContainerListPerProjectMap,
                            @NotNull final String csvString,
                            @NotNull final Handler handler,
                            @NotNull final ProgressDialog progressDialog,
                            final boolean showSummary,
                            final boolean showSplashscreen) throws IOException, InterruptedException, ParseException {
        Logger.info(TimeRecorderActivity.class.getSimpleName(), "importData");

        // Start and end columns must match the export_date_format pattern.
        DateFormat df = new SimpleDateFormat(getResources().getString(R.string.export_date_format));

        EntryTimelineControl etc = entryTimelineControl;

        // etc is read once into a local; the posted UI step rechecks the field itself.
        if (etc != null) {
            final HashMap<Long, EntryTimeline> timelineMap = new HashMap<Long, EntryTimeline>();
            final HashMap<String, Project> projectMap = new HashMap<String, Project>();

            final ArrayList<EntryTimeline> normalTimelines = etc.getNormalTimelines();

            for (int i = 0, normalTimelinesSize = normalTimelines.size(); i < normalTimelinesSize; i++) {
                EntryTimeline entryTimeline = normalTimelines.get(i);

                Project project = entryTimeline.getProject();

                projectMap.put(project.getTitle(), project);
                timelineMap.put(project.getProjectID(), entryTimeline);
            }

            CSVReader csvReader = new CSVReader(new StringReader(csvString));
            // Only the first character of the delimiter preference is used, with comma as the
            // default. Rows end at "\n".
            String delimiter = PreferenceManager.getDefaultSharedPreferences(this).getString("csv_column_delimiter", ",");
            csvReader.setColumnDelimiter(delimiter.charAt(0));
            csvReader.setRowDelimiter("\n");

            int entriesImported = 0;
            int duplicates = 0;
            int linesSkipped = 0;

            ArrayList<Entry> entriesToCreate = new ArrayList<Entry>();
            ArrayList<ArrayList<String>> skippedLines = new ArrayList<ArrayList<String>>();

            while (true) {
                ArrayList<String> tokens = csvReader.getTokens();

                if (tokens == null) {
                    break;
                }

                // Blank lines are also counted and kept as skipped lines.
                if (CSVReader.isEmptyLine(tokens)) {
                    linesSkipped++;
                    skippedLines.add(tokens);
                    continue;
                }

                // Columns are project, task, task detail, start and end. Extra columns are ignored
                // and shorter rows are counted as skipped. Any exception in this block, such as an
                // unparseable date, also counts the row as skipped.
                if (tokens.size() >= 5) {
                    try {
                        String project = tokens.get(0);
                        String task = tokens.get(1);
                        String taskdetail = tokens.get(2);
                        String startString = tokens.get(3);
                        String endString = tokens.get(4);

                        Date startDate = df.parse(startString);
                        Date endDate = df.parse(endString);

                        // Projects are matched by title only. If two normal projects share a
                        // title, the one later in getNormalTimelines wins. An unknown title
                        // creates a project that later rows with the same title reuse.
                        Project p = projectMap.get(project);
                        if (p == null) {
                            p = createProject(project, 0);
                            projectMap.put(p.getTitle(), p);
                        }

                        // A project created by this import gets a new timeline and an empty
                        // container list, so the duplicate check below finds nothing for it.
                        EntryTimeline t = timelineMap.get(p.getProjectID());
                        if (t == null) {
                            t = new EntryTimeline(this, p, entryTimelineControl);
                            timelineMap.put(p.getProjectID(), t);
                            entryContainerListPerProjectMap.put(p.getProjectID(), new EntryContainerList());
                        }

                        EntryContainerList entryContainers = entryContainerListPerProjectMap.get(p.getProjectID());

                        Task ta = createTask(p, task);

                        boolean entryAlreadyExists = false;

                        Entry e = new Entry(startDate.getTime(),
                                endDate.getTime(),
                                p,
                                ta.getTask(),
                                ta.getTaskID(),
                                taskdetail,
                                -1L,
                                SynchronizeState.NEW,
                                SynchronizeAction.ADDED);

                        // The entry container to search for duplicates is chosen by this value,
                        // which comes from the start time with zeroed time-of-day arguments. So a
                        // row is only compared with entries in the container found for its start.
                        long dateFast = DateUtil.getDateFast(startDate.getTime(), 0, 0, 0);

                        EntryContainer entryContainer = entryContainers.getAtMillis(dateFast, true);

                        if (entryContainer != null) {

                            final ArrayList<Entry> entries = entryContainer.getEntries();

                            for (int i = 0, entriesSize = entries.size(); i < entriesSize; i++) {
                                Entry entry = entries.get(i);
                                // A row counts as a duplicate only when start, end, task title and
                                // task detail all match an existing entry. The project is implied
                                // by the container list being searched.
                                if (entry.getEntryStart() == startDate.getTime()
                                        && entry.getEntryEnd() == endDate.getTime()
                                        && task.equals(entry.getTask())
                                        && taskdetail.equals(entry.getTaskdetail())) {
                                    entryAlreadyExists = true;
                                    break;
                                }
                            }
                        }

                        if (!entryAlreadyExists) {
                            entriesToCreate.add(e);
                            entriesImported++;
                        } else {
                            duplicates++;
                        }
                    } catch (Exception e) {
                        Logger.info(TimeRecorderActivity.class.getSimpleName(), "importData", e);
                        linesSkipped++;
                        skippedLines.add(tokens);
                    }
                } else {
                    linesSkipped++;
                    skippedLines.add(tokens);
                }
            }

            // Entries are written in one batch after all rows are read. Projects and tasks were
            // already created row by row above.
            if (!entriesToCreate.isEmpty()) {
                createEntries(entriesToCreate);
            }

            // The containers are emptied before loadEntries runs in the posted UI step.
            ArrayList<EntryTimeline> timelines = etc.getNormalTimelines();
            for (int i = 0, timelinesSize = timelines.size(); i < timelinesSize; i++) {
                EntryTimeline timeline = timelines.get(i);
                timeline.getEntryContainers().clear();
            }

            // Task lookup by ID across every project's tasks, handed to loadEntries.
            final HashMap<Long, Task> taskMap = new HashMap<Long, Task>();

            for (TreeSet<Task> tasks : DataMediator.INSTANCE.getProjectTasks().values()) {
                for (Task task : tasks) {
                    taskMap.put(task.getTaskID(), task);
                }
            }

            // Counts are copied into finals so the posted Runnable can capture them.
            final int finalEntriesImported = entriesImported;
            final int finalLinesSkipped = linesSkipped;
            final int finalDuplicates = duplicates;

            // The handler was created on the UI thread in showImportDataDialog. So this rebuild
            // runs there, not on the import thread.
            handler.post(new Runnable() {
                public void run() {
                    // RUN UI
                    try {
                        if (entryTimelineControl != null) {

                            entryTimelineControl.getTimelines().clear();

                            loadEntries(timelineMap, taskMap);

                            // The overall timeline is added first, then every project timeline,
                            // including those created by the import. The sort below sets the final
                            // order.
                            entryTimelineControl.addEntryTimeline(overallEntryTimeline);

                            for (EntryTimeline timeline : timelineMap.values()) {
                                entryTimelineControl.addEntryTimeline(timeline);
                            }

                            Collections.sort(entryTimelineControl.getTimelines(), new EntryTimelineComparator());

                            refillGlobalEntryTimeline();
                            ArrayList<EntryTimeline> t = entryTimelineControl.getTimelines();
                            for (int i = 0, tSize = t.size(); i < tSize; i++) {
                                EntryTimeline timeline = t.get(i);
                                // A view that still has a parent cannot be added to another
                                // ViewGroup, so each timeline is detached first. Only NORMAL
                                // timelines are added back.
                                ViewGroup parent = (ViewGroup) timeline.getParent();
                                if (parent != null) {
                                    parent.removeView(timeline);
                                }
                                if (timeline.getProject().getProjectState() == ProjectState.NORMAL) {
                                    viewSwitcher.addView(timeline);
                                }
                            }

                            // recordLineGroup is detached the same way and always goes last.
                            ViewGroup parent = (ViewGroup) recordLineGroup.getParent();
                            if (parent != null) {
                                parent.removeView(recordLineGroup);
                            }
                            viewSwitcher.addView(recordLineGroup, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, 1));

                            // Replaces the placeholder LinearLayout set when the import started.
                            setContentView(viewSwitcher);
                            viewSwitcher.postInvalidate();
                            entryTimelineControl.setFocusedTimeline(overallEntryTimeline);

                            recordLineGroup.recreateEntryTimelines();

                            showRecordLine(overallEntryTimeline.getProject());

                            etc.notifyEntriesChanged();
                            etc.notifyContentChanged();

                            // A failed dismiss is only logged, so the flag reset and the summary
                            // still happen.
                            try {
                                progressDialog.dismiss();
                            } catch (Exception ex) {
                                Logger.info(TimeRecorderActivity.class.getSimpleName(), "run ", ex);
                            }

                            importing = false;

                            if (showSummary) {
                                String text = getResources().getString(R.string.import_summary_text);

                                // The summary string takes {0} entries imported, {1} lines skipped
                                // and {2} duplicates, and is rendered as HTML.
                                text = text.replace("{0}", String.valueOf(finalEntriesImported));
                                text = text.replace("{1}", String.valueOf(finalLinesSkipped));
                                text = text.replace("{2}", String.valueOf(finalDuplicates));

                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(TimeRecorderActivity.this);
                                alertBuilder.setTitle(R.string.import_result_title)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // close
                                            }
                                        })
                                        .setMessage(Html.fromHtml(text));
                                AlertDialog alert = alertBuilder.create();
                                alert.show();
                            } else if (showSplashscreen) {
                                showSplashscreenWhenNecessary();
                            }

                        }
                    } catch (Exception e) {
                        Logger.info(TimeRecorderActivity.class.getSimpleName(), "importData handling exception", e);
                    }

                }
            });

            Logger.info(TimeRecorderActivity.class.getSimpleName(), "importData finished");
        } else {
            Logger.info(TimeRecorderActivity.class.getSimpleName(), "importData etc is not set");
        }
    }
}
