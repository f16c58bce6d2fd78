/*
 * Holds only public static final String constants naming stored settings and saved view or session
 * values, grouped loosely by area: appearance, recording entries and notifications, recent and
 * favorite tasks, reports and filters, sync, user guidance tips, sorting, internal backup and CSV
 * export. Many carry the @BackupPersist annotation and the rest do not, and that annotation is the
 * only per-key distinction the class itself draws. It has no methods and keeps no mutable state,
 * so callers refer to State.NAME, and whatever reads a value back must use the same string that
 * wrote it.
 */
package ch.talnofen.tm.androidtimerecorder.util;

/**
 * The string value, not the constant name, is the key text, and spellings vary between snake_case,
 * camelCase and upper case, so a new key cannot be inferred from its constant; renaming a constant
 * leaves the key text unchanged, while editing a value yields a different key.
 */
public class State
{
	/**
	 * Appearance keys are all annotated, including the three black background keys below, one each
	 * for the timeline, report and record views, so each view's choice sits under its own key.
	 */
	@BackupPersist
	public static final String LIGHT_THEME_ENABLED = "light_theme_enabled";

	@BackupPersist
	public static final String SHOW_BLACK_BACKGROUND_ON_TIMELINEVIEW = "show_black_background_on_timelineview";
	@BackupPersist
	public static final String SHOW_BLACK_BACKGROUND_ON_REPORTVIEW = "show_black_background_on_reportview";
	@BackupPersist
	public static final String SHOW_BLACK_BACKGROUND_ON_RECORDVIEW = "show_black_background_on_recordview";
	
	/**
	 * In this group, TERMS_OF_SERVICE_ACCEPTED and the two Suppress keys are annotated, while the
	 * two release notes keys and the two created-entries keys are not.
	 */
	@BackupPersist
	public static final String TERMS_OF_SERVICE_ACCEPTED = "terms_of_service_accepted";
	public static final String RELEASENOTES_VERSION = "ReleasenotesVersion";
	public static final String RELEASENOTES_VERSION_DISPLAYED = "ReleasenotesVersionDisplayed";
	@BackupPersist 
	public static final String SUPPRESS_WELCOME_SCREEN = "SuppressWelcomeScreen";
	@BackupPersist 
	public static final String SUPPRESS_THANKS_MENU = "SuppressThanksMenu";
	public static final String CREATED_ENTRIES_SINCE_LAST_BACKUP_TIP = "created_entries_since_last_backup_tip";
	public static final String CREATED_ENTRIES_SINCE_LAST_RATING_REQUEST = "created_entries_since_last_rating_request";

	@BackupPersist
	public static final String DOMAIN_FILTER = "domainFilter";

	/**
	 * The value is "autozoom_timescale", without the "day" part of the constant name.
	 */
	@BackupPersist 
	public static final String AUTOZOOM_DAY_TIMESCALE = "autozoom_timescale";

	/**
	 * None of the keys from here through NOTIFICATION_NEW_TASK_ID is annotated; the seven
	 * RECORDING_ENTRY keys share the "recordingEntry" value prefix and use camelCase.
	 */
	public static final String RECORDING_ENTRY_TASK_ID = "recordingEntryTaskID";
	public static final String RECORDING_ENTRY_TASK_DETAIL = "recordingEntryTaskDetail";
	public static final String RECORDING_ENTRY_TASK = "recordingEntryTask";
	public static final String RECORDING_ENTRY_START = "recordingEntryStart";
	public static final String RECORDING_ENTRY_PROJECT_ID = "recordingEntryProjectID";
	public static final String RECORDING_ENTRY_ENTRY_ID = "recordingEntryEntryID";
	public static final String RECORDING_ENTRY_END = "recordingEntryEnd";
	
	/**
	 * PROJECT_NAME's value is "projectTitle", so a search of the values for "projectName" finds
	 * nothing.
	 */
	public static final String PROJECT_ID = "projectID";
	public static final String PROJECT_NAME = "projectTitle";
	public static final String TASK = "task";
	public static final String TASKDETAIL = "taskdetail";
	/**
	 * NOTIFICATION_START's value is "notificationNew", matching the wording of
	 * NOTIFICATION_NEW_PROJECT_ID and NOTIFICATION_NEW_TASK_ID rather than its own constant name.
	 */
	public static final String NOTIFICATION_START = "notificationNew";
	public static final String NOTIFICATION_STOP = "notificationStop";
	public static final String NOTIFICATION_COMMAND = "notificationCommand";
	public static final String NOTIFICATION_RUNNING_ENTRY_ID = "notificationRunningEntryId";
	public static final String NOTIFICATION_NEW_PROJECT_ID = "notificationNewProjectId";
	public static final String NOTIFICATION_NEW_TASK_ID = "notificationNewTaskId";

	/**
	 * The recent and favorite task keys and the old date-time picker key are all annotated.
	 */
	@BackupPersist 
	public static final String RECENT_USED_TASKS = "recent_used_tasks";
	@BackupPersist 
	public static final String RECENT_USED_TASKS_FOR_NOTIFICATION = "recent_used_tasks_for_notification";
	@BackupPersist 
	public static final String RECENT_USED_TASKS_MAX_NUMBER = "recent_used_tasks_max_number";
	@BackupPersist 
	public static final String FAVORITE_TASKS = "favorite_tasks";
	@BackupPersist 
	public static final String SHOW_OLD_DATETIME_PICKER = "show_old_datetime_picker";

	/**
	 * Keys from START_MILLIS through ORIENTATION carry no annotation, and their values mix
	 * camelCase and snake_case.
	 */
	public static final String START_MILLIS = "startMillis";
	public static final String END_MILLIS = "endMillis";
	public static final String SELECTED_TASKS = "selectedTasks";
	public static final String DEBUG_LOG_ENABLED = "debug_log_enabled";
	public static final String FREEZE_LOG_ENABLED = "freeze_log_enabled";
	public static final String DEBUG_OPTIONS_ENABLED = "debug_options_enabled";

	public static final String TIMELINE_SELECTED_ENTRY = "tecordLineSelectedEntry";

	public static final String RECORD_LINE_SCROLL_POSITION = "recordLineScrollPosition";

	/**
	 * The two record line selection keys differ only by the "Project" suffix, and so do their
	 * values.
	 */
	public static final String RECORD_LINE_SELECTED_ENTRY = "recordLineSelectedEntry";

	public static final String RECORD_LINE_SELECTED_ENTRY_PROJECT = "recordLineSelectedEntryProject";
	
	public static final String CURRENT_TIME = "currentTime";

	public static final String ORIENTATION = "orientation";

	/**
	 * Unlike its neighbours, this value is the constant name itself, in upper case.
	 */
	@BackupPersist	
	public static final String RECORD_LINE_TYPE_ACTIVE = "RECORD_LINE_TYPE_ACTIVE";

	/**
	 * The four record view keys here, covering the last used and favorite task lists and taking
	 * over the last used detail, are annotated.
	 */
	@BackupPersist
	public static final String RECORDVIEW_SHOW_LAST_USED_TASKS = "recordview_show_last_used_tasks";
	@BackupPersist
	public static final String RECORDVIEW_SHOW_FAVORITE_TASKS = "recordview_show_favorite_tasks";
	@BackupPersist
	public static final String TAKE_OVER_LAST_USED_DETAIL = "take_over_last_used_detail";
	@BackupPersist
	public static final String SHOW_OPTION_PANEL_WHEN_TAKE_OVER_LAST_USED_DETAIL = "show_option_panel_when_take_over_last_used_detail";

	/**
	 * Both duration keys are annotated; the minimum recording one names its unit, seconds, in both
	 * constant and value.
	 */
	@BackupPersist 
	public static final String FIX_TIME_ENTRY_DURATION_PRESET = "fix_time_entry_duration_preset";
	@BackupPersist 
	public static final String MINIMUM_RECORDING_ENTRY_TO_STORE_SECONDS = "minimum_recording_entry_to_store_seconds";

	@BackupPersist 
	public static final String ROUND_REPORT_TOTAL_ON_DAYBASIS = "round_report_total_on_daybasis";

	/**
	 * LAST_SELECTED_DOMAIN is not annotated, unlike DOMAIN_FILTER above, and its value is
	 * PascalCase.
	 */
	public static final String LAST_SELECTED_DOMAIN = "LastSelectedDomain";

	@BackupPersist
	public static final String PREVENT_LANDSCAPE_MODE = "preventLandscapeMode";

	@BackupPersist
	public static final String RATING_REQUEST_OPTION = "rating_request_option";

	@BackupPersist
	public static final String SHOW_PAUSE_BUTTON = "show_pause_button";

	@BackupPersist
	public static final String SUPPRESS_PAUSE_CUTOFF_WARNUNG = "suppress_pause_cutoff_warnung";

	/**
	 * RESET_INTENT has no annotation, though the keys on either side of it do.
	 */
	public static final String RESET_INTENT = "reset_intent";

	/**
	 * The six SUMMARY_ keys hold separate domain, project and task selections, as the
	 * TIMELINE_FILTER_SELECTED_ keys further down do; all six are annotated.
	 */
	@BackupPersist
	public static final String SUMMARY_REPORT_DETAILS_LEVEL = "summary_report_details_level";
	@BackupPersist
	public static final String SUMMARY_REPORT_MODE = "summary_report_mode";	
	@BackupPersist
	public static final String SUMMARY_SELECTED_DOMAINS = "summary_selected_domains";
	@BackupPersist
	public static final String SUMMARY_SELECTED_PROJECTS = "summary_selected_projects";
	@BackupPersist
	public static final String SUMMARY_SELECTED_TASKS = "summary_selected_tasks";
	@BackupPersist
	public static final String SUMMARY_TIME_RANGE = "summary_time_range";
	
	@BackupPersist
	public static final String SHOW_TOAST = "show_toast";

	/**
	 * The value spells "deleteentries" as one word, unlike the "_delete_entries" form used by the
	 * delete filter keys.
	 */
	@BackupPersist
	public static final String DELETE_ENTRIES_TIME_RANGE = "deleteentries_time_range";


	/**
	 * The value ends in "element_level", without the "_code" suffix of the constant name.
	 */
	@BackupPersist
	public static final String DETAILSDIALOG_ELEMENT_LEVEL_CODE = "detailsdialog_element_level";

	@BackupPersist
	public static final String DURATION_FORMAT = "duration_format";

	@BackupPersist
	public static final String INSERT_24H_TIME_ENTRIES = "insert_24h_time_entries";

	@BackupPersist
	public static final String SHOW_USER_GUIDANCE_TIPS = "ShowUserGuidanceTips";

	/**
	 * Neither sync email key is annotated, while the two account selection keys after them are;
	 * the account value reads "syncServiceSyncEmailAccount", with "Sync" twice.
	 */
	public static final String SYNC_SERVICE_EMAIL_ACCOUNT = "syncServiceSyncEmailAccount";
	public static final String SYNC_SERVICE_EMAIL_TOKEN = "syncServiceSyncEmailToken";

	@BackupPersist
	public static final String SYNC_ACCOUNT_SELECTION = "sync_account_selection";

	@BackupPersist
	public static final String SYNC_ACCOUNT_WORK_PROFILE_WORKAROUND = "sync_account_work_profile_workaround";

	/**
	 * This web subscription key lacks the annotation that the account keys before it and the
	 * client keys after it carry.
	 */
	public static final String SYNC_SERVICE_WEB_SUBSCRIPTION_AVAILABLE = "syncServiceWebSubscriptionAvailable";

	/**
	 * The six sync service keys from here through SYNC_SERVICE_DOMAIN_PWD are annotated, and their
	 * values mix camelCase and snake_case.
	 */
	@BackupPersist
	public static final String SYNC_SERVICE_CLIENT_UUID = "syncServiceClientUuid";
	@BackupPersist
	public static final String SYNC_SERVICE_ON = "syncServiceOn";
	@BackupPersist
	public static final String SYNC_SERVICE_DELAY = "sync_service_delay";
	@BackupPersist
	public static final String SYNC_SERVICE_WIFI_ONLY = "sync_service_wifi_only";
	@BackupPersist
	public static final String SYNC_SERVICE_MANUALLY_ONLY = "sync_service_manually_only";
	@BackupPersist
	public static final String SYNC_SERVICE_DOMAIN_PWD = "syncServiceDomainPwd";
	/**
	 * The last sync timestamp, full sync required and auto mode suspended keys are not annotated,
	 * and neither is SYNC_SERVICE_DIFF_DETECTED_AT_LAST_SYNC further down.
	 */
	public static final String SYNC_SERVICE_LAST_SYNC_TS = "syncServicelastSyncTs";
	
	public static final String SYNC_SERVICE_FULL_SYNC_REQUIRED = "syncServiceFullSyncRequired";
	public static final String SYNC_SERVICE_AUTO_MODE_SUSPENDED_ON_ERROR = "syncServiceAutoModeSuspendedOnError";

	/**
	 * The three sync content keys here are annotated.
	 */
	@BackupPersist
	public static final String SYNC_RECORDING_ENTRIES = "sync_recording_entries";
	@BackupPersist
	public static final String SYNC_ELEMENT_ACTIVE_STATE = "sync_element_active_state";
	@BackupPersist
	public static final String SYNC_COLORS = "sync_colors";
	
	/**
	 * Filter selection keys come in sets of level, active only, invisible and visible for export,
	 * delete and report, all annotated, but their values follow no single pattern: the export and
	 * delete values omit "checked", while the report invisible and visible values keep it and its
	 * active only value does not, so each value must be copied exactly.
	 */
	@BackupPersist
	public static final String FILTER_SELECTION_LEVEL_EXPOT_ENTRIES = "filter_selection_level_expot_entries";
	@BackupPersist
	public static final String FILTER_SELECTION_ACTIVEONLY_CHECKED_EXPORT_ENTRIES = "filter_selection_activeonly_export_entries";
	@BackupPersist
	public static final String FILTER_SELECTION_INVISIBLE_CHECKED_EXPORT_ENTRIES = "filter_selection_invisible_export_entries";
	@BackupPersist
	public static final String FILTER_SELECTION_VISIBLE_CHECKED_EXPORT_ENTRIES = "filter_selection_visible_export_entries";
	/**
	 * The two export file keys are not annotated, and their values equal the constant names.
	 */
	public static final String EXPORT_FILE_PATH = "EXPORT_FILE_PATH";
	public static final String EXPORT_FILE_ENCODING = "EXPORT_FILE_ENCODING";

	@BackupPersist
	public static final String FILTER_SELECTION_LEVEL_DELETE_ENTRIES = "filter_selection_level_delete_entries";
	@BackupPersist
	public static final String FILTER_SELECTION_ACTIVEONLY_CHECKED_DELETE_ENTRIES = "filter_selection_activeonly_delete_entries";
	@BackupPersist
	public static final String FILTER_SELECTION_INVISIBLE_CHECKED_DELETE_ENTRIES = "filter_selection_invisible_delete_entries";
	@BackupPersist
	public static final String FILTER_SELECTION_VISIBLE_CHECKED_DELETE_ENTRIES = "filter_selection_visible_delete_entries";

	@BackupPersist
	public static final String FILTER_SELECTION_LEVEL_REPORT = "filter_selection_level_report";
	@BackupPersist
	public static final String FILTER_SELECTION_ACTIVEONLY_CHECKED_REPORT = "filter_selection_activeonly_report";
	@BackupPersist
	public static final String FILTER_SELECTION_INVISIBLE_CHECKED_REPORT = "filter_selection_invisible_checked_report";
	@BackupPersist
	public static final String FILTER_SELECTION_VISIBLE_CHECKED_REPORT = "filter_selection_visible_checked_report";

	/**
	 * The timeline has only a level key and the task list edit set has only the three checkbox
	 * keys, so neither set has all four parts the way the export, delete and report sets do.
	 */
	@BackupPersist
	public static final String FILTER_SELECTION_LEVEL_TIMELINE = "filter_selection_level_timeline";

	@BackupPersist
	public static final String FILTER_SELECTION_ACTIVEONLY_CHECKED_TASKLIST_EDIT_ENTRIES = "filter_selection_activeonly_tasklist_edit_entries";
	@BackupPersist
	public static final String FILTER_SELECTION_INVISIBLE_CHECKED_TASKLIST_EDIT_ENTRIES = "filter_selection_invisible_tasklist_edit_entries";
	@BackupPersist
	public static final String FILTER_SELECTION_VISIBLE_CHECKED_TASKLIST_EDIT_ENTRIES = "filter_selection_visible_tasklist_edit_entries";

	/**
	 * TIMELINE_FILTER_MODE has a camelCase value, while the three timeline selection values are
	 * snake_case.
	 */
	@BackupPersist
	public static final String TIMELINE_FILTER_MODE = "timelineFilterMode";
	@BackupPersist
	public static final String TIMELINE_FILTER_SELECTED_DOMAINS = "timeline_filter_selected_domains";
	@BackupPersist
	public static final String TIMELINE_FILTER_SELECTED_PROJECTS = "timeline_filter_selected_projects";
	@BackupPersist
	public static final String TIMELINE_FILTER_SELECTED_TASKS = "timeline_filter_selected_tasks";
	
	/**
	 * Both first day keys are annotated, one for weeks and one for months.
	 */
	@BackupPersist
	public static final String FIRST_DAY_OF_WEEK = "first_day_of_week";
	@BackupPersist
	public static final String FIRST_DAY_OF_MONTH = "first_day_of_month";

	@BackupPersist	
	public static final String NEW_PROJECTS_PARALLEL_OPTION_ENABLED = "new_projects_parallel_option_enabled";

	/**
	 * Every SUPPRESS_USER_GUIDANCE_TIP__ key through SWITCH_RECORD_SMALL is annotated; the
	 * constants use a double underscore, while the values use the "SuppressUserGuidanceTip_"
	 * prefix with a single one.
	 */
	@BackupPersist
	public static final String SUPPRESS_USER_GUIDANCE_TIP__MAINMENU = "SuppressUserGuidanceTip_MainMenu";
	@BackupPersist
	public static final String SUPPRESS_USER_GUIDANCE_TIP__CURRENT_ENTRY_VIEW_MODE = "SuppressUserGuidanceTip_CurrentEntryViewMode";

	@BackupPersist
	public static final String SUPPRESS_USER_GUIDANCE_TIP__TIMELINE_VIEW = "SuppressUserGuidanceTip_TimeLineView";
	@BackupPersist
	public static final String SUPPRESS_USER_GUIDANCE_TIP__TIMELINE_NAVIGATE_DAY = "SuppressUserGuidanceTip_TimelineNavigateDay";
	@BackupPersist
	public static final String SUPPRESS_USER_GUIDANCE_TIP__TIMELINE_NAVIGATE_ENTRY = "SuppressUserGuidanceTip_TimelineNavigateEntry";
	@BackupPersist
	public static final String SUPPRESS_USER_GUIDANCE_TIP__TIMELINE_NAVIGATE_GOTO_DATE = "SuppressUserGuidanceTip_TimelineNavigateGotoDate";
	@BackupPersist
	public static final String SUPPRESS_USER_GUIDANCE_TIP__REPORT_VIEW = "SuppressUserGuidanceTip_ReportView";
	@BackupPersist
	public static final String SUPPRESS_USER_GUIDANCE_TIP__SUMMARY_REPORT_VIEW_SUM_MODE = "SuppressUserGuidanceTip_SummaryReportViewSumMode";
	@BackupPersist
	public static final String SUPPRESS_USER_GUIDANCE_TIP__RECORD_VIEW = "SuppressUserGuidanceTip_RecordView";
	@BackupPersist
	public static final String SUPPRESS_USER_GUIDANCE_TIP__START_RECORDING = "SuppressUserGuidanceTip_StartRecording";
	@BackupPersist
	public static final String SUPPRESS_USER_GUIDANCE_TIP__PAUSE = "SuppressUserGuidanceTip_Pause";
	@BackupPersist
	public static final String SUPPRESS_USER_GUIDANCE_TIP__TASK_OPTIONS = "SuppressUserGuidanceTip_TaskOptions";
	/**
	 * The value ends in "Importdata" with a lower-case d, unlike the IMPORT_DATA in the constant
	 * name.
	 */
	@BackupPersist
	public static final String SUPPRESS_USER_GUIDANCE_TIP__IMPORT_DATA = "SuppressUserGuidanceTip_Importdata";
	@BackupPersist
	public static final String SUPPRESS_USER_GUIDANCE_TIP__MOVE_TASK = "SuppressUserGuidanceTip_MoveTask";
	@BackupPersist
	public static final String SUPPRESS_USER_GUIDANCE_TIP__ADD_PROJECT = "SuppressUserGuidanceTip_AddProject";
	@BackupPersist
	public static final String SUPPRESS_USER_GUIDANCE_TIP__MOVE_PROJECT = "SuppressUserGuidanceTip_MoveProject";
	@BackupPersist
	public static final String SUPPRESS_USER_GUIDANCE_TIP__UNHIDE_PROJECT = "SuppressUserGuidanceTip_UnhideProject";
	@BackupPersist
	public static final String SUPPRESS_USER_GUIDANCE_TIP__EDIT_DOMAINS = "SuppressUserGuidanceTip_EditDomains";
	@BackupPersist
	public static final String SUPPRESS_USER_GUIDANCE_TIP__EDIT_DOMAIN_PWDS = "SuppressUserGuidanceTip_EditDomainPwds";
	@BackupPersist
	public static final String SUPPRESS_USER_GUIDANCE_TIP__EDIT_RECORD_SMALL = "SuppressUserGuidanceTip_EditRecordSmall";
	@BackupPersist
	public static final String SUPPRESS_USER_GUIDANCE_TIP__SWITCH_RECORD_SMALL = "SuppressUserGuidanceTip_SwitchRecordSmall";
	
	/**
	 * Both existing-tasks flag keys are annotated, and each value is the lower-case constant name.
	 */
	@BackupPersist
	public static final String SOPWTOLUD_FLAG_VALUE_FOR_EXISTING_TASKS = "sopwtolud_flag_value_for_existing_tasks";
	@BackupPersist
	public static final String TOLUD_FLAG_VALUE_FOR_EXISTING_TASKS = "tolud_flag_value_for_existing_tasks";

	public static final String SYNC_SERVICE_DIFF_DETECTED_AT_LAST_SYNC = "syncServiceDiffDetectedAtLastSync";

	/**
	 * Annotated, unlike the sync key just above.
	 */
	@BackupPersist
	public static final String SHOW_PARALLEL_RECORDS_COLUMN = "show_parallel_records_column";

    /**
     * TIMEZONE_OFFSET and SAVE_INSTANCE_TIME are not annotated.
     */
    public static final String TIMEZONE_OFFSET = "timeZoneOffset";

    public static final String SAVE_INSTANCE_TIME = "save_instance_time";

	/**
	 * The five recording notification keys share the "recording_notifications" value prefix and
	 * are all annotated.
	 */
	@BackupPersist
	public static final String RECORDING_NOTIFICATIONS = "recording_notifications";
	@BackupPersist
	public static final String RECORDING_NOTIFICATIONS_ON_LOCKSCREEN = "recording_notifications_on_lockscreen";
	@BackupPersist
	public static final String RECORDING_NOTIFICATIONS_SHOW_WHEN_NOT_RECORDING = "recording_notifications_show_when_not_recording";
	@BackupPersist
	public static final String RECORDING_NOTIFICATIONS_DETAILS_VISIBLE_ON_LOCKSCREEN = "recording_notifications_details_visible_on_lockscreen";
	@BackupPersist
	public static final String RECORDING_NOTIFICATIONS_FIXED = "recording_notifications_fixed";

	/**
	 * The record line visibility, zoom factor and collapsed projects keys are annotated; two of
	 * their values are camelCase and one is snake_case.
	 */
	@BackupPersist	
	public static final String OVERALL_RECORDLINE_VISIBILITY = "overallRecordlineVisibility";

	@BackupPersist	
	public static final String ZOOM_FACTOR = "zoom_factor";
	
	@BackupPersist
	public static final String PROJECTS_WITH_COLLAPSED_TASKS = "projectsWithCollapsedTasks";

	/**
	 * The three sorting keys are annotated.
	 */
	@BackupPersist
	public static final String SORT_PROJECTS_IN_REVERSE_ALPHABETICAL_ORDER = "sort_projects_in_reverse_alphabetical_order";
	@BackupPersist
	public static final String SORT_TASKS_IN_REVERSE_ALPHABETICAL_ORDER = "sort_tasks_in_reverse_alphabetical_order";
	@BackupPersist
	public static final String CONSIDER_NUMBERS_IN_NAMES_WHEN_SORTING = "consider_numbers_in_names_when_sorting";
	
	/**
	 * The three internal backup settings are annotated, but the uploaded files key below is not;
	 * the Google Drive values keep "Google_Drive" capitalised.
	 */
	@BackupPersist
	public static final String INTERNAL_BACKUP_ENABLED = "internal_backup_enabled";	
	@BackupPersist	
	public static final String INTERNAL_BACKUP_GOOGLE_DRIVE_UPLOAD_ENABLED = "internal_backup_Google_Drive_upload_enabled";	
	@BackupPersist	
	public static final String INTERNAL_BACKUP_GOOGLE_DRIVE_UPLOAD_STARRED = "internal_backup_Google_Drive_upload_starred";

	public static final String INTERNAL_BACKUP_GOOGLE_DRIVE_UPLOADED_FILES = "internal_backup_Google_Drive_uploaded_files";

	/**
	 * The CSV_ keys use the "csv_" value prefix, whereas the group after them is named CVS_ with
	 * "cvs_" values, so a search for one prefix misses the other.
	 */
	@BackupPersist
	public static final String CSV_COLUMN_DELIMITER = "csv_column_delimiter";
	@BackupPersist
	public static final String CSV_ENCODING = "csv_encoding";
	@BackupPersist
	public static final String CSV_EXPORT_MIMETYPE = "csv_export_mimetype";
	@BackupPersist
	public static final String CSV_TIME_24H_FORMAT = "csv_time_24h_format";

	@BackupPersist
	public static final String CVS_INCLUDE_PROJECT_EXTRA_1 = "cvs_include_project_extra_1";
	@BackupPersist
	public static final String CVS_INCLUDE_PROJECT_EXTRA_2 = "cvs_include_project_extra_2";
	@BackupPersist
	public static final String CVS_INCLUDE_TASK_EXTRA_1 = "cvs_include_task_extra_1";
	@BackupPersist
	public static final String CVS_INCLUDE_TASK_EXTRA_2 = "cvs_include_task_extra_2";

	@BackupPersist
	public static final String CVS_UNRAVEL_DATE_AND_TIME = "cvs_unravel_date_and_time";

	/**
	 * The two task detail checkbox keys are not annotated.
	 */
	public static final String EDIT_TASKDETAILS_ALL_FAVOR_CHECKED = "edit_taskdetails_all_favor_checked";
	public static final String EDIT_TASKDETAILS_ALL_NOFAVOR_CHECKED = "edit_taskdetails_all_nofavor_checked";

	/**
	 * The last selected project and task for entry editing are annotated, unlike
	 * LAST_SELECTED_DOMAIN.
	 */
	@BackupPersist
	public static final String LAST_SELECTED_PROJECT_ON_ENTRY_EDIT = "last_selected_project_on_entry_edit";
	@BackupPersist
	public static final String LAST_SELECTED_TASK_ON_ENTRY_EDIT = "last_selected_task_on_entry_edit";
	
}
