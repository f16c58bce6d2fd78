/*
 * Holds one shared set of string key constants, so code that stores a value and code that reads it
 * back use the same key text instead of repeating literals. The class has no methods and no state;
 * every member is a public static final String marked @NotNull.
 */
package ch.talnofen.pbtm.androidtimerecorder.util;

import org.jetbrains.annotations.NotNull;

public class State {

    /**
     * The keys in this group share the recordingEntry prefix in their text, which keeps them apart
     * from shorter keys below such as PROJECT_ID and TASK.
     */
    @NotNull public static final String RECORDING_ENTRY_TASK_ID = "recordingEntryTaskID";
    @NotNull public static final String RECORDING_ENTRY_PROJECT_ID = "recordingEntryProjectID";
    @NotNull public static final String RECORDING_ENTRY_ENTRY_ID = "recordingEntryEntryID";
    @NotNull public static final String RECORDING_ENTRY_TASK = "recordingEntryTask";
    @NotNull public static final String RECORDING_ENTRY_TASK_DETAIL = "recordingEntryTaskDetail";
    @NotNull public static final String RECORDING_ENTRY_START = "recordingEntryStart";
    @NotNull public static final String RECORDING_ENTRY_END = "recordingEntryEnd";
    @NotNull public static final String RECORDING_ENTRY_SYNCHRONIZE_STATE = "recordingEntrySynchronizeState";
    @NotNull public static final String RECORDING_ENTRY_SYNCHRONIZE_ACTION = "recordingEntrySynchronizeAction";
    /**
     * Callers pass the string value, not the constant name, so the two can differ without effect;
     * editing a value changes the key that every caller uses.
     */
    @NotNull public static final String PROJECT_ID = "projectID";
    @NotNull public static final String PROJECT_TITLE = "projectTitle";
    @NotNull public static final String SELECTED_ENTRY = "selectedEntry";
    @NotNull public static final String TASK = "task";
    /**
     * The text here is all lower case and differs from RECORDING_ENTRY_TASK_DETAIL in both case
     * and prefix, so the two never refer to the same entry.
     */
    @NotNull public static final String TASKDETAIL = "taskdetail";
    @NotNull public static final String START_MILLIS = "startMillis";
    @NotNull public static final String END_MILLIS = "endMillis";
    @NotNull public static final String CURRENT_TIME = "currentTime";
    @NotNull public static final String CURRENT_FOCUSED_TIMELINE = "currentFocusedTimeline";
    @NotNull public static final String RECORD_LINE_SELECTED_ENTRY = "recordLineSelectedEntry";
    @NotNull public static final String RECORD_LINE_SELECTED_ENTRY_PROJECT = "recordLineSelectedEntryProject";
    @NotNull public static final String RECORD_LINE_SCROLL_POSITION = "recordLineScrollPosition";
    @NotNull public static final String SELECTED_TASKS = "selectedTasks";
    @NotNull public static final String VIEW_TYPE = "viewType";
    /**
     * From here on most key texts use underscores instead of camel case. Keys are compared as
     * exact text, so a key must be read with the same spelling it was written under.
     */
    @NotNull public static final String RESET_INTENT = "reset_intent";
    @NotNull public static final String SHOW_TOAST = "show_toast";
    @NotNull public static final String ORIENTATION = "orientation";
    @NotNull public static final String NEW_TASK_DIALOG_BUNDLE = "new_task_dialog_bundle";
    @NotNull public static final String PREVENT_LANDSCAPE_MODE = "preventLandscapeMode";
    @NotNull public static final String CSV_COLUMN_DELIMITER = "csv_column_delimiter";
    @NotNull public static final String DURATION_FORMAT = "duration_format";
    @NotNull public static final String RECORDING_NOTIFICATIONS = "recording_notifications";
    @NotNull public static final String SAVE_INSTANCE_TIME = "save_instance_time";
    @NotNull public static final String SUMMARY_TIME_RANGE = "summary_time_range";
    @NotNull public static final String MINIMUM_RECORDING_ENTRY_TO_STORE_SECONDS = "minimum_recording_entry_to_store_seconds";
    @NotNull public static final String CREATED_ENTRIES_SINCE_LAST_RATING_REQUEST = "created_entries_since_last_rating_request";
    @NotNull public static final String CREATED_ENTRIES_SINCE_LAST_BACKUP_TIP = "created_entries_since_last_backup_tip";
    /**
     * Every key text in the class is distinct, so no two constants can overwrite each other's
     * value.
     */
    @NotNull public static final String RATING_REQUEST_OPTION = "rating_request_option";
}
