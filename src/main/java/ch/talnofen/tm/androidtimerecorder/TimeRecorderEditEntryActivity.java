/*
 * Edits one time entry's project, task, detail text, date, start and end time and UTC offset, and
 * returns them to the caller as a result Intent. onCreate reads the values from the launching
 * Intent and shifts the times by the difference between the entry's offset and the device offset.
 * It then wires the pickers, which all write into the shared fields startMillis, endMillis and
 * timeZoneOffset and call updateTextFields to redraw the buttons. Domain, project and task choices
 * go through dialogs of TimeRecorderActivity, reached through DataMediator. The detail dialog
 * gathers earlier detail texts from the entry timeline on a worker thread and groups equal texts
 * into DetailItem rows, which can be picked, renamed or starred. On OK the times are shifted back
 * and returned, or, when the end lies before the start, an error is shown while recording and a
 * split confirmation otherwise.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import ch.talnofen.tm.androidtimerecorder.model.Domain;
import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.model.PredefinedEntry;
import ch.talnofen.tm.androidtimerecorder.model.PredefinedEntryType;
import ch.talnofen.tm.androidtimerecorder.model.Project;
import ch.talnofen.tm.androidtimerecorder.model.ProjectState;
import ch.talnofen.tm.androidtimerecorder.model.SyncState;
import ch.talnofen.tm.androidtimerecorder.model.Task;
import ch.talnofen.tm.androidtimerecorder.sync.SyncUtil;
import ch.talnofen.tm.androidtimerecorder.util.AndroidComponentPimper;
import ch.talnofen.tm.androidtimerecorder.util.CallbackDomainList;
import ch.talnofen.tm.androidtimerecorder.util.CallbackProjectList;
import ch.talnofen.tm.androidtimerecorder.util.DateUtil;
import ch.talnofen.tm.androidtimerecorder.util.DisplayUtils;
import ch.talnofen.tm.androidtimerecorder.util.NewElementCallback;
import ch.talnofen.tm.androidtimerecorder.util.SelectElementDialogHelper;
import ch.talnofen.tm.androidtimerecorder.util.SelectElementsCallback;
import ch.talnofen.tm.androidtimerecorder.util.SelectedElementsResult;
import ch.talnofen.tm.androidtimerecorder.util.SharedPreferencesUtil;
import ch.talnofen.tm.androidtimerecorder.util.TaskCreatedCallback;
import ch.talnofen.tm.androidtimerecorder.util.TextWatcherAdapter;
import ch.talnofen.tm.androidtimerecorder.util.ZoneTimeDialog;

import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listens for shared preference changes only while resumed, because onResume registers the
 * listener and onPause removes it, so that changing preventLandscapeMode re-applies the
 * orientation lock here. Most fields below are used only on the UI thread. The detail-loading
 * worker thread also writes level and reads detailItemNoTaskDetailsFound.
 */
public class TimeRecorderEditEntryActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final int DETAILS_TO_SHOW = 10;

  private static final String TAG = "TimeRecorderEditEntryActivity";
	/**
	 * projectID is required on entry, and onCreate throws without it. It becomes null again when
	 * the project selection is cleared. In that case projectSelected is cleared as well, so the OK
	 * handler stops at its missing-project check.
	 */
	private String projectName;
	private String projectID;
	/**
	 * Both times are held in shifted form. onCreate adds the gap between the entry's offset and
	 * the device offset, so that formatting them with the device's Calendar and DateFormat shows
	 * the entry's own wall-clock time. The OK handler takes the gap off again.
	 */
	private long startMillis;
	private long endMillis;
	/**
	 * UTC offset of the entry in milliseconds, the unit TimeZone.getOffset uses and that
	 * setNewDate compares it against. It is shown on the time zone button and returned in the
	 * result Intent.
	 */
	private int timeZoneOffset;
	private String task;
	private String taskdetail;
	/**
	 * Initial star state of the detail, read only from the launching Intent. The result reports
	 * the radio button state instead.
	 */
	private boolean taskdetailFavor = true;
	private AutoCompleteTextView editTextTask;
  private EditText editTextTaskDetail;
  /**
   * Copied unchanged from the launching Intent into both result Intents.
   */
  private boolean showToast;
  private Button editDomainButton;
  private Button editProjectButton;
  /**
   * Placeholder row shown when a list would otherwise be empty. DetailItem does not override
   * equals, so rows are compared with it by identity. showSelectDetailsDialog creates a new one on
   * every call, and the rows it builds must be compared against that current instance.
   */
  private DetailItem detailItemNoTaskDetailsFound;
  RadioButton radioButtonFavor;
  RadioButton radioButtonNoFavor;
  View viewFavor;
  /**
   * Level of the detail dialog. The worker thread sets it from the preferences, and the level
   * spinner changes it later.
   */
  DataMediator.LevelExt level = DataMediator.LevelExt.TASK;
  /**
   * Mirrors of the two check boxes in the detail dialog header. applyTextFilter drops starred rows
   * when allFavorChecked is false and unstarred rows when allNoFavorChecked is false.
   */
  private boolean allFavorChecked;
  private boolean allNoFavorChecked;
  /**
   * Created once and reused, so that handleTaskEditTextField can remove exactly the instance it
   * added earlier.
   */
  private TextWatcherAdapter textWatcherAdapterTaskTextField;
  private Button selectTaskButton;
  /**
   * detailSelected stays true while the detail field holds the initial text or a text picked in
   * the detail dialog. Typing sets it false, and then the clear button asks before wiping. Picking
   * a row sets both flags true before its setText. The resulting text change only clears
   * detailSelectedFirstTextChangeEvent, so detailSelected survives that one programmatic change.
   */
  private boolean detailSelected = true;
  private boolean detailSelectedFirstTextChangeEvent;
  
	private static final Logger LOG = Logger.getLogger(TimeRecorderEditEntryActivity.class.getName());

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Stores the creation time in a static field of TimeRecorderActivity. onStop resets it to 0,
    // so a non-zero value marks this screen as created and not yet stopped.
    TimeRecorderActivity.tsOnCreateTimeRecorderEditEntryActivity = System.currentTimeMillis();
    LOG.log(Level.INFO, "[STPRZ] - onCreate(): TimeRecorderActivity.tsOnCreateTimeRecorderEditEntryActivity = " + TimeRecorderActivity.tsOnCreateTimeRecorderEditEntryActivity); 	    
    // The theme has to be chosen before setContentView inflates the layout, or the views would use
    // the default theme.
    if (TimeRecorderColors.isLightThemeEnabled()) {
      setTheme(R.style.AppTheme_Light);
    }

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

    // Same rule as onSharedPreferenceChanged. It is applied once here because the listener is only
    // registered from onResume.
    setRequestedOrientation(prefs.getBoolean("preventLandscapeMode", false) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    projectName = getIntent().getStringExtra("name");
    projectID = getIntent().getStringExtra("_id");
    // Values saved before a re-creation win over the Intent, so a project changed in this screen
    // survives a rotation. The remaining saved fields come back in onRestoreInstanceState.
    if (savedInstanceState != null) {
      projectID = savedInstanceState.getString("projectID", projectID);
      projectName = savedInstanceState.getString("projectTitle", projectName);
    }
    if (projectID == null) {
      throw new RuntimeException("Can not edit an entry without projectID");
    }
   
		// Missing times default to now. A missing offset defaults to DateUtil.getTimeZoneOffset at
		// the start, which makes the shift below zero.
		startMillis = getIntent().getLongExtra("entry_start", System.currentTimeMillis());
		endMillis = getIntent().getLongExtra("entry_end", System.currentTimeMillis());
		timeZoneOffset = getIntent().getIntExtra("timezone_offset", DateUtil.getTimeZoneOffset(startMillis));
		int actualTimeZoneOffset = DateUtil.getTimeZoneOffset(startMillis);
		// Example: the entry offset is +3600000 and the device reports +7200000 at the start. The
		// difference is -3600000, so both times move one hour earlier. The device then formats the
		// entry's UTC+1 wall-clock time.
		int timeZoneOffsetDiff = timeZoneOffset - actualTimeZoneOffset;
		startMillis = startMillis + timeZoneOffsetDiff;
    endMillis = endMillis + timeZoneOffsetDiff;
    // Pull the end back onto the day of the start
    while (DateUtil.getDateFast(startMillis, 0, 0, 0) < DateUtil.getDateFast(endMillis - 1, 0, 0, 0)) {
      // Example: start 22:00 on day D, end 01:00 on D+1. The day start of end - 1 is D+1, which is
      // later than D, so one day is taken off and the end becomes 01:00 on D, before the start. OK
      // then offers a split entry. An end of exactly D+1 00:00 is left alone, because end - 1
      // still falls on D.
      endMillis -= DateUtil.MILLIS_PER_DAY;
    }
    
    task = getIntent().getStringExtra("task");
    // One-element arrays let the anonymous listeners below replace the selected project and domain
    // while the local variables stay effectively final. The project is null if projectID is not in
    // the project map.
    final Project[] projectSelected = { DataMediator.INSTANCE.getMapProjectsById().get(projectID) };
    final Domain[] domainSelected = { projectSelected[0] != null ? projectSelected[0].getDomain() : null };

    ArrayList<Task> projectTasks = DataMediator.INSTANCE.getProjectTasks(projectID);

    // A project with exactly one task gets that task filled in when the Intent brings none.
    if ((task == null || task.isEmpty()) && projectTasks != null && projectTasks.size() == 1) {
      task = projectTasks.get(0).getTask();
    }
    taskdetail = getIntent().getStringExtra("task_detail");
    
    taskdetailFavor = getIntent().getBooleanExtra("task_detail_favor", true);

    showToast = getIntent().getBooleanExtra("show_toast", false);

    // While recording, the date, end time, time zone, preset, domain, project and task controls
    // are disabled. The start time and the detail stay editable.
    boolean isRecording = getIntent().getBooleanExtra("recording", false);

    setContentView(R.layout.edit_entry);

    ActionBar actionBar = getActionBar();
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayUseLogoEnabled(false);
    actionBar.setDisplayShowHomeEnabled(false);
    actionBar.setDisplayShowCustomEnabled(true);
    // The custom action bar layout holds the OK and cancel areas wired up further down.
    actionBar.setCustomView(R.layout.buttonbar);

    // Clearing the project also clears the task and detail text and both ids. Choosing a different
    // project resets task and detail but keeps the domain. Re-choosing the same project object
    // changes nothing, so typed task text stays.
    final CallbackProjectList callbackProjectList = new CallbackProjectList() {
      @Override
      public void setProjectsSelected(List<Project> selection) {
        if (selection == null || selection.isEmpty()) {
          projectSelected[0] = null;
          editProjectButton.setText("");
          task = null;
          editTextTask.setText(null);

          taskdetail = null;
          editTextTaskDetail.setText("");

          projectID = null;
          projectName = null;
        } else {
          // Reference comparison, so only the identical Project instance counts as unchanged.
          if (selection.get(0) != projectSelected[0]) {
            projectSelected[0] = selection.get(0);
            editProjectButton.setText(projectSelected[0].getName());
            projectName = projectSelected[0].getName();

            task = null;
            editTextTask.setText(null);

            taskdetail = null;
            editTextTaskDetail.setText("");

            projectID = selection.get(0).getProjectID();
          }
        }
      }
    };

    View viewDomains = findViewById(R.id.view_domains);
    // With exactly one domain the domain row is hidden and editDomainButton stays null. The row is
    // also skipped if the layout has no such view but several domains exist.
    if (viewDomains != null && DataMediator.INSTANCE.getDomains().size() == 1) {
      viewDomains.setVisibility(View.GONE);
    } else {
      editDomainButton = findViewById(R.id.domainpicker);
      editDomainButton.setEnabled(!isRecording);
      if (domainSelected[0] != null) {
        editDomainButton.setText(domainSelected[0].getName());
      }
      final CallbackDomainList callbackDomainList = new CallbackDomainList() {
        @Override
        public void setDomainSelected(Domain domain) {
          // A null or different domain first drops the project selection, because a project
          // belongs to one domain. Then handleTaskEditTextField switches the task input for the
          // rights in the new domain.
          if (domain == null || !domain.equals(domainSelected[0])) {
            callbackProjectList.setProjectsSelected(null);
          }
          domainSelected[0] = domain;
          if (domainSelected[0] != null) {
            editDomainButton.setText(domainSelected[0].getName());
          } else {
            editDomainButton.setText("");
          }
          handleTaskEditTextField(domainSelected[0]);
        }
        
        // This screen only works with a single domain selection, so the other callback methods do
        // nothing.
        @Override
        public void performSync() {
        }

        @Override
        public void addDomainSelected(Domain domain) {
        }
        
        @Override
        public void setDomainsSelected(List<Domain> domains) {
        } 
      };
      editDomainButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          TimeRecorderActivity timeRecorderActivity = DataMediator.INSTANCE.getTimeRecorderActivity();
          // The domain dialog is owned by TimeRecorderActivity. Without that instance only an
          // error is logged and no dialog opens.
          if (timeRecorderActivity == null) {
            ch.talnofen.tm.androidtimerecorder.util.Logger.error(TAG, "DataMediator.INSTANCE.getTimeRecorderActivity() liefert null! SelectDomainDialog kann nicht geöffnet werden!");
          } else {
            timeRecorderActivity.showSelectDomainDialog(
              TimeRecorderEditEntryActivity.this, 
              domainSelected[0], 
              true, 
              false, 
              false,
              false,
              false,
              false,
              true, 
              R.string.cancel, 
              R.string.select_domain, 
              callbackDomainList);
          } 
        }
      });
    }

    editProjectButton = findViewById(R.id.projectpicker);
    editProjectButton.setEnabled(!isRecording);

    editProjectButton.setText(projectName);
    editProjectButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The current project's sort order, or 0 without a project, is handed to
        // makeProjectVisible and to the new-project dialog.
        final int finalIndexProjectSelectionOrigin = projectSelected[0] != null ? projectSelected[0].getSortOrder() : 0;
        SelectElementDialogHelper.getInstance().showElementSelectionList(
          TimeRecorderEditEntryActivity.this, 
          R.string.select_project, 
          DataMediator.Level.PROJECT, 
          true, 
          true, 
          false,
          domainSelected[0], 
          null, 
          new ArrayList<>(), 
          new ArrayList<>(), 
          new ArrayList<>(), 
          true, 
          true, 
          true,
          new SelectElementsCallback() {
            @Override
            public void update(SelectedElementsResult result) {
              // For each selected project, a hidden one is made visible. If its domain is outside
              // the main screen's domain filter, that domain is collected so the user can be asked
              // to show it. A null filter counts as showing every domain, so nothing is collected
              // then.
              if (result.getSelectedProjects().size() >= 1) {
                final List<Domain> domainsInvisible = new ArrayList<Domain>();
                final TimeRecorderActivity timeRecorderActivity = DataMediator.INSTANCE.getTimeRecorderActivity();
                if (timeRecorderActivity != null) {
                  for (Project project : result.getSelectedProjects()) {
                    if (project.getProjectState() == ProjectState.HIDDEN) {
                      timeRecorderActivity.makeProjectVisible(project, finalIndexProjectSelectionOrigin);
                    }
                    if (timeRecorderActivity.getDomainsFilter() == null || timeRecorderActivity.getDomainsFilter().contains(project.getDomain())) {
                      // Nothing to do
                    } else {
                      domainsInvisible.add(project.getDomain());
                    }
                  }
                  
                  final List<Domain> domainsFilter = timeRecorderActivity.getDomainsFilter();
                  if (!domainsInvisible.isEmpty()) {
                    // Yes appends the collected domains to the current filter list and sets it
                    // again. No leaves the filter as it is. The project is applied below either
                    // way.
                    new AlertDialog.Builder(TimeRecorderEditEntryActivity.this)
                      .setTitle(R.string.show_hidden_domain_title)
                      .setIcon(R.drawable.ic_help_outline_40dp)
                      .setMessage(R.string.show_hidden_domain_message)
                      .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                          for (Domain domain : domainsInvisible) {
                            domainsFilter.add(domain);
                          }
                          timeRecorderActivity.setDomainsFilter(domainsFilter);
                        }
                      })
                      .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                      }).create().show();
                  }                  
                }
                
                if (callbackProjectList != null) {
                  // Only the first selected project is used by the callback.
                  callbackProjectList.setProjectsSelected(result.getSelectedProjects());
                }
              }
            }
          }, 
          null, 
          new NewElementCallback() {
            @Override
            public void update() {
              // Creating a project goes through TimeRecorderActivity's dialog. The new project
              // comes back through the same callback as a selection from the list.
              TimeRecorderActivity timeRecorderActivityForNew = DataMediator.INSTANCE.getTimeRecorderActivity();
              if (timeRecorderActivityForNew != null) {
                timeRecorderActivityForNew.showEditProjectDialog(
                  TimeRecorderEditEntryActivity.this, 
                  domainSelected[0], 
                  false, 
                  null, 
                  finalIndexProjectSelectionOrigin, 
                  false, 
                  false,
                  callbackProjectList);
              }
            }});
      }
    });

    Button datePickerButton = findViewById(R.id.datepicker);
    // pickDate and pickTime only install click listeners. The button texts are filled by
    // updateTextFields at the end of onCreate.
    pickDate(datePickerButton);
    datePickerButton.setEnabled(!isRecording);

    Button startTimePickerButton = findViewById(R.id.starttimepicker);
    pickTime(startTimePickerButton, true);
    // The start time is the one time control left enabled while recording.
    startTimePickerButton.setEnabled(true);

    Button endTimePickerButton = findViewById(R.id.endtimepicker);
    pickTime(endTimePickerButton, false);
    endTimePickerButton.setEnabled(!isRecording);
    
    final Button timeZoneButton = findViewById(R.id.timeZone);
    // Html.fromHtml renders the label as two lines, "UTC" above the offset text.
    timeZoneButton.setText(Html.fromHtml("<font size=\"small\">UTC<br/>" + DateUtil.getTimeZoneText(timeZoneOffset, false) + "</font>"));
    timeZoneButton.setEnabled(!isRecording);
    timeZoneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showTimeZonesMenu(timeZoneButton);
      }
    });

    final Button presetPickerButton = findViewById(R.id.presetpicker);
    presetPickerButton.setEnabled(!isRecording);
    presetPickerButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        new PredefinedEntryDialog(
                TimeRecorderEditEntryActivity.this,
                getResources().getString(R.string.select_preset_title),
                PredefinedEntryType.ENTRY,
                new PredefinedEntryDialog.PredefinedEntryCallback() {

                  @Override
                  public void commit(PredefinedEntry entry) {
                    // A preset keeps the current day and replaces both times. Its start and end
                    // are added as offsets to the day start of startMillis. Example: offsets of 8
                    // and 12 hours in milliseconds give 08:00 to 12:00 on that day. The time zone
                    // is left unchanged.
                    long date = DateUtil.getDateFast(startMillis, 0, 0, 0);
                    startMillis = date + entry.getPredefinedEntryStart();
                    endMillis = date + entry.getPredefinedEntryEnd();

                    updateTextFields();
                  }
                }
        ).show();
      }
    });

    editTextTask = findViewById(R.id.taskfield);
    // The Intent task, or the single task of the project, is shown as the initial text.
    editTextTask.setText(task);
    editTextTask.setEnabled(!isRecording);

    selectTaskButton = findViewById(R.id.selecttaskbutton);
    selectTaskButton.setEnabled(!isRecording);
    selectTaskButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The task list needs both a domain and a project. Without either, the click does nothing.
        if (domainSelected[0] != null && projectSelected[0] != null) {
          showSelectTaskDialog(domainSelected[0], projectSelected[0]);
        } 
      }
    });
    
    // Has to run after editTextTask and selectTaskButton are looked up, because it changes both.
    handleTaskEditTextField(domainSelected[0]);
   
    // Autocomplete suggestions are the task names of the project given at start. They are not
    // rebuilt when another project is chosen.
    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
    if (projectTasks != null) {
      for (Task rowTask : projectTasks) {
        arrayAdapter.add(rowTask.getTask());
      }
    }
    editTextTask.setAdapter(arrayAdapter);

    editTextTaskDetail = findViewById(R.id.taskdetailfield);
    editTextTaskDetail.setText(taskdetail);
    editTextTaskDetail.setEnabled(true);
    
    viewFavor = findViewById(R.id.details_favor_view);
    radioButtonFavor = findViewById(R.id.radioButton_favor);
    TextView textFavor = findViewById(R.id.textView_favor);
    ImageView imageFavor = findViewById(R.id.imageView_favor);
    radioButtonNoFavor = findViewById(R.id.radioButton_no_favor);
    TextView textNoFavor = findViewById(R.id.textView_no_favor);
    ImageView imageNoFavor = findViewById(R.id.imageView_no_favor);

    
    // Touching the label or icon of an option checks its radio button. The listeners return false
    // so the touch is still passed on.
    textFavor.setOnTouchListener (new View.OnTouchListener(){
      public boolean onTouch(View arg0, MotionEvent arg1) {
        radioButtonFavor.setChecked(true);
        return false;
      }
     });
    
    imageFavor.setOnTouchListener (new View.OnTouchListener(){
      public boolean onTouch(View arg0, MotionEvent arg1) {
        radioButtonFavor.setChecked(true);
        return false;
      }
     });

    textNoFavor.setOnTouchListener (new View.OnTouchListener(){
      public boolean onTouch(View arg0, MotionEvent arg1) {
        radioButtonNoFavor.setChecked(true);
        return false;
      }
     });

    imageNoFavor.setOnTouchListener (new View.OnTouchListener(){
      public boolean onTouch(View arg0, MotionEvent arg1) {
        radioButtonNoFavor.setChecked(true);
        return false;
      }
     });
    
    // The star choice only makes sense for a non-empty detail. The text watcher shows it again as
    // soon as text is entered.
    if (taskdetail == null || taskdetail.isEmpty()) {
      viewFavor.setVisibility(View.GONE);
    }

    // Exactly one of the two radio buttons is checked at start.
    if (taskdetailFavor) {
      radioButtonFavor.setChecked(true);
    } else {
      radioButtonNoFavor.setChecked(true);      
    }

    final ImageButton buttonClear = findViewById(R.id.button_clear_details);
    buttonClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only text the user typed, which leaves detailSelected false, is confirmed before
				// clearing. A picked or initial text is cleared at once.
				if (detailSelected == false) {
					new AlertDialog.Builder(TimeRecorderEditEntryActivity.this)
					.setIcon(R.drawable.ic_help_outline_40dp)
					.setTitle(R.string.remove_manually_edited_taskdetail_title)
					.setMessage(R.string.remove_manually_edited_taskdetail_value)
					.setNeutralButton(R.string.no, null)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							editTextTaskDetail.setText("");
						}
					})
					.show();					
				} else {
					editTextTaskDetail.setText("");
				}
				
			}
		});
    
    TimeRecorderColors.setDrawableToView(this, buttonClear, R.drawable.ic_action_content_clear, true);
    
    // An alpha of 50 out of 255 greys out the clear icon while there is nothing to clear. The text
    // watcher keeps this state up to date.
    if ((taskdetail == null) || (taskdetail.isEmpty())) {
      buttonClear.setEnabled(false);
      buttonClear.getDrawable().setAlpha(50);
    } else {
      buttonClear.setEnabled(true);
      buttonClear.getDrawable().setAlpha(255);
    }
    
    // Each change, typed or set by code, updates the clear button and the star row. A non-empty
    // text always checks the star. When a row is picked, the row's own star state is set right
    // after its setText, so it wins over this default.
    editTextTaskDetail.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Swallows the one change caused by setText after a pick. Every other change marks
				// the detail as edited by hand.
				if (detailSelectedFirstTextChangeEvent) {
					detailSelectedFirstTextChangeEvent = false;
				} else {
					detailSelected = false;
				}
				View viewDetailsFavor = findViewById(R.id.details_favor_view);
				
				if ((editTextTaskDetail.getText() == null) || (editTextTaskDetail.getText().length()<=0)) {
					buttonClear.setEnabled(false);
					buttonClear.getDrawable().setAlpha(50);	
					viewDetailsFavor.setVisibility(View.GONE);
				} else {
					buttonClear.setEnabled(true);
					buttonClear.getDrawable().setAlpha(255);
					viewDetailsFavor.setVisibility(View.VISIBLE);
					
					radioButtonFavor.setChecked(true);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

    final Button buttonSelectDetails = findViewById(R.id.button_select_details);
    buttonSelectDetails.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Looks up the typed task name among the project's tasks. If several match, the last one
        // wins. taskID stays null when nothing matches, and then the dialog starts at project
        // level.
        String taskID = null;
        if (editTextTask.getText() != null) {
          ArrayList<Task> list = DataMediator.INSTANCE.getProjectTasks(projectID);     
          for (Task element : list) {
            if (element.getTask().equals(editTextTask.getText().toString())) {
              taskID = element.getTaskID();
            }
          }            
        }        
        // Set just before the picked text is written, so that the text watcher treats that write
        // as a selection and not as typing.
        SelectDetailsCallback selectDetailsCallback = new SelectDetailsCallback() {
					
					@Override
					public void detailSelected() {
						detailSelected = true;
						detailSelectedFirstTextChangeEvent  = true;
					}
				}; 
        
        // The dialog writes the chosen text and star state straight into the passed views.
        showSelectDetailsDialog(taskID, projectID, editTextTaskDetail, radioButtonFavor, radioButtonNoFavor, selectDetailsCallback);
      }
    });
    
    TimeRecorderColors.setDrawableToView(this, (ImageView) findViewById(R.id.imageViewOkButton), R.drawable.ic_action_accept);
    TimeRecorderColors.setDrawableToView(this, (ImageView) findViewById(R.id.imageViewCancelButton), R.drawable.ic_action_content_clear);
    
    LinearLayout linearLayoutOk = findViewById(R.id.okbutton);
    linearLayoutOk.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The detail is trimmed once here, and this trimmed value goes into either result Intent.
        final String trimmedTaskDetails = editTextTaskDetail.getText().toString().trim();
        // Checks run in order: a project must be chosen, then the task must be non-blank after
        // trimming. Only then are the times checked.
        if (projectSelected[0] == null) {
          new AlertDialog.Builder(TimeRecorderEditEntryActivity.this)
            .setIcon(R.drawable.ic_error_outline_40dp)
            .setTitle(R.string.validation_error_title)
            .setMessage(R.string.a_project_must_be_selected)
            .setNeutralButton(R.string.ok, null)
            .show();
          
        } else if ("".equals(editTextTask.getText().toString().trim())) {
          new AlertDialog.Builder(TimeRecorderEditEntryActivity.this)
            .setIcon(R.drawable.ic_error_outline_40dp)
            .setTitle(R.string.validation_error_title)
            .setMessage(R.string.a_task_must_be_entered)
            .setNeutralButton(R.string.ok, null)
            .show();
          
        } else {
          // If the device zone's daylight saving state now differs from the one at the start, both
          // times move by one hour. They move forward when the start lies in daylight time and
          // back otherwise.
          boolean isDaylightTimeNow = TimeZone.getDefault().inDaylightTime(new Date());
          boolean isDaylightTimeAtStartMillis = TimeZone.getDefault().inDaylightTime(new Date(startMillis));
          
          long shiftedStartMillis = startMillis;
          long shiftedEndMillis = endMillis;
          if (isDaylightTimeNow != isDaylightTimeAtStartMillis) {
            if (isDaylightTimeAtStartMillis) {
              shiftedStartMillis += 3600000L;
              shiftedEndMillis += 3600000L;
            } else {
              shiftedStartMillis -= 3600000L;
              shiftedEndMillis -= 3600000L;              
            }
          }
          
	        // Undoes the onCreate shift, but measured against the offset for now instead of at the
	        // start. Example: DateUtil.getTimeZoneOffset gives +2h at the start and +1h now, and
	        // the entry offset is +2h. onCreate shifted by 0. The daylight step above adds one
	        // hour, and timeZoneDiff = 7200000 - 3600000 = 3600000 takes it off again, so an
	        // unchanged entry comes back with its original times.
	        int timeZoneDiff = timeZoneOffset - DateUtil.getTimeZoneOffset(new Date().getTime());
	        final long entryStartMillis = shiftedStartMillis - timeZoneDiff;
	        final long entryEndMillis = shiftedEndMillis - timeZoneDiff;

          // An end before the start cannot be saved while recording. Otherwise the user may
          // confirm returning the times as they are, with the end before the start, as a split
          // entry.
          if (entryEndMillis < entryStartMillis) {
  					ch.talnofen.tm.androidtimerecorder.util.Logger.error(TAG, "endMillis - startMillis = " + (entryEndMillis - entryStartMillis));
            if (isRecording) {
              new AlertDialog.Builder(TimeRecorderEditEntryActivity.this)
                .setIcon(R.drawable.ic_error_outline_40dp)
                .setTitle(R.string.validation_error_title)
                .setMessage(R.string.startmillis_must_be_before_endmillis)
                .setNeutralButton(R.string.ok, null)
                .show();
            } else {
              new AlertDialog.Builder(TimeRecorderEditEntryActivity.this)
                .setIcon(R.drawable.ic_help_outline_40dp)
                .setTitle(R.string.create_split_entry_title)
                .setMessage(R.string.end_millis_on_next_day_create_split_entry)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.putExtra("project_id", projectID);
                    intent.putExtra("entry_start", entryStartMillis);
                    intent.putExtra("entry_end", entryEndMillis);
		                intent.putExtra("timezone_offset", timeZoneOffset);
                    intent.putExtra("task", editTextTask.getText().toString().trim());
                    intent.putExtra("task_detail", trimmedTaskDetails);
                    // An empty detail is always returned as starred, whatever the radio buttons
                    // show.
                    if (trimmedTaskDetails.isEmpty()) {
                      intent.putExtra("task_detail_favor", true);
                    } else {
                      if (radioButtonFavor.isChecked()) {
                        intent.putExtra("task_detail_favor", true);
                      } else {
                        intent.putExtra("task_detail_favor", false);
                      }
                    }
                    
                    intent.putExtra("show_toast", showToast);
                    // This path does not call setLastSelectedProjectID, unlike the direct save
                    // below.
                    setResult(RESULT_OK, intent);
                    finish();
                  }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                  }
                })
                .show();
            }
            
          } else {
            // Same extras as the split path: project id, unshifted start and end, offset, trimmed
            // task and detail, star state and the show_toast flag.
            Intent intent = new Intent();

              ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "TIMEZONE linearLayoutSave() - timeZoneDiff = " + timeZoneDiff);
              ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "TIMEZONE linearLayoutSave() - startMillis = " + new Date(entryStartMillis));
              
            intent.putExtra("project_id", projectID);
            intent.putExtra("entry_start", entryStartMillis);
            intent.putExtra("entry_end", entryEndMillis);
	          intent.putExtra("timezone_offset", timeZoneOffset);
            intent.putExtra("task", editTextTask.getText().toString().trim());
            intent.putExtra("task_detail", trimmedTaskDetails);
            if (trimmedTaskDetails.isEmpty()) {
              intent.putExtra("task_detail_favor", true);
            } else {
              if (radioButtonFavor.isChecked()) {
                intent.putExtra("task_detail_favor", true);
              } else {
                intent.putExtra("task_detail_favor", false);
              }
            }

            intent.putExtra("show_toast", showToast);
            setResult(RESULT_OK, intent);
            // Recorded only on a direct save, after the result is set and before the screen
            // closes.
            DataMediator.INSTANCE.setLastSelectedProjectID(projectID);
            finish();
          }              
        }

      }
    });

    LinearLayout linearLayoutCancel = findViewById(R.id.cancelbutton);
 
    linearLayoutCancel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // RESULT_CANCELED carries no Intent, so the caller gets no values back.
        setResult(RESULT_CANCELED);
        finish();
      }

    });

    // Fills the date, time and zone buttons from the shifted fields set above.
    updateTextFields();
  }

  /**
   * Changing the zone only replaces timeZoneOffset and the button label. startMillis and endMillis
   * keep their values, so the displayed wall-clock times stay the same and only the conversion on
   * OK changes.
   */
  public void showTimeZonesMenu(final Button buttonTimeZone) {
    new ZoneTimeDialog().show(this, new Date(startMillis), null, new ZoneTimeDialog.SelectionCallback() {
      @Override
      public void setSelectedTimeZoneOffset(int timeZoneOffset) {
        TimeRecorderEditEntryActivity.this.timeZoneOffset = timeZoneOffset;
        buttonTimeZone.setText(Html.fromHtml("<font size=\"small\">UTC<br/>" + DateUtil.getTimeZoneText(TimeRecorderEditEntryActivity.this.timeZoneOffset, false) + "</font>"));
      }
    });
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    // Back to 0 whenever the screen leaves the foreground, matching the timestamp set in onCreate.
    TimeRecorderActivity.tsOnCreateTimeRecorderEditEntryActivity = 0;
    LOG.log(Level.INFO, "[STPRZ] - onStop(): TimeRecorderActivity.tsOnCreateTimeRecorderEditEntryActivity = " + TimeRecorderActivity.tsOnCreateTimeRecorderEditEntryActivity);    
  }

	/**
	 * Users with admin rights in the domain, or any user with no domain chosen, get the free-text
	 * task field and a narrow 60sp "…" button. Everyone else gets a full-width button that shows
	 * the task name and only the task list to change it. The watcher copies later text changes
	 * onto the button in that mode.
	 */
	private void handleTaskEditTextField(Domain domainSelected) {
		if (textWatcherAdapterTaskTextField == null) {
			textWatcherAdapterTaskTextField = new TextWatcherAdapter() {
				@Override
				public void afterTextChanged(Editable editable) {
					super.afterTextChanged(editable);
					selectTaskButton.setText(editable.toString());
				}
			};
		}
		
		// Removing the watcher here undoes an earlier non-admin call, so the button stops copying
		// the text once the field is visible.
		if (domainSelected == null || SyncUtil.getInstance().isAdmin(TimeRecorderEditEntryActivity.this, domainSelected)) {
			editTextTask.removeTextChangedListener(textWatcherAdapterTaskTextField);
			editTextTask.setVisibility(View.VISIBLE);
			selectTaskButton.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtils.convertSPtoPixel(TimeRecorderEditEntryActivity.this, 60), ViewGroup.LayoutParams.MATCH_PARENT, 0));
			selectTaskButton.setText(getResources().getString(R.string.ellipsis));
		} else {
			editTextTask.setVisibility(View.GONE);
			// Copies the current text once, because the watcher added below only reacts to later
			// changes.
			selectTaskButton.setText(editTextTask.getText());
			selectTaskButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			editTextTask.addTextChangedListener(textWatcherAdapterTaskTextField);
		}
	}

  /**
   * Lets the detail dialog tell the screen that a text was picked from the list and not typed.
   */
  private interface SelectDetailsCallback {
  	void detailSelected();
  }

  /**
   * Loads detail texts on a worker thread behind a progress dialog, then builds the selection
   * dialog on the UI thread. The level starts from the saved preference, or project level without
   * a task. The header offers a level spinner, a search bar and two star filters. Rows can be
   * picked, renamed through showEditDetailDialog, or starred. Star and rename changes are written
   * to every entry that carries the text.
   */
  private void showSelectDetailsDialog(
  		String taskID, 
  		final String projectID,
  		final EditText editTextTaskDetail, 
  		final RadioButton radioButtonFavor, 
  		RadioButton radioButtonNoFavor, 
  		final SelectDetailsCallback selectDetailCallback) {
  	// Recreated on each call so that loadTaskdetails and applyTextFilter share this exact instance
  	// with the row adapter.
  	detailItemNoTaskDetailsFound = new DetailItem(getResources().getString(R.string.no_details_found), true);
		// Holds the path counts of the last load. The level spinner replaces it, and the edit icon
		// passes the current one to showEditDetailDialog.
		final ParentElements[] parent = new ParentElements[] { null };
  	final Project selectedProject = DataMediator.INSTANCE.getMapProjectsById().get(projectID);
  	
  	if (selectedProject == null) {
			ch.talnofen.tm.androidtimerecorder.util.Logger.error(TAG, "showSelectDetailsDialog project must not be null");
  		return;
  	} else {
    // Created on the UI thread, so the Runnables posted to it from the worker thread run on the UI
    // thread.
    final Handler progressHandler = new Handler();
    final ProgressDialog progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.load_task_details), true);
    progressDialog.show();
    
    // Scanning the whole entry timeline can take time, so it runs off the UI thread. Only list
    // building happens here, and all view work is posted back.
    Thread selectDetailsThread = new Thread() {
      @Override
      public void run() {
        try {
          final ArrayList<DetailItem> detailItemsUnfiltered = new ArrayList<DetailItem>();
          final ArrayList<DetailItem> detailItemsFiltered = new ArrayList<DetailItem>();

          TimeRecorderActivity timeRecorderActivity = DataMediator.INSTANCE.getTimeRecorderActivity();
          // The level and the two star filters are stored in TimeRecorderActivity's private
          // preferences, not in this screen's.
          final SharedPreferences prefs = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);
          int defaultLevelCode = DataMediator.LevelExt.TASK.getCode();
          int levelCode = prefs.getInt("detailsdialog_element_level", defaultLevelCode);
          level = DataMediator.LevelExt.valueOf(levelCode);
          // Without a selected task the task level falls back to the project level
          if (level == DataMediator.LevelExt.TASK && taskID == null) {
            level = DataMediator.LevelExt.PROJECT;
          }

          // Task level filters by taskID, and every other level starts from the project. A DOMAIN
          // or ALL level saved in the preferences is also loaded with the project id at first.
          if (level == DataMediator.LevelExt.TASK) {
          	parent[0] = loadTaskdetails(taskID, level, detailItemsUnfiltered);
          } else {
          	parent[0] = loadTaskdetails(projectID, level, detailItemsUnfiltered);
          }
           
          // Natural String order, so the sort is case-sensitive and uppercase texts come before
          // lowercase ones.
          Collections.sort(detailItemsUnfiltered, new Comparator<DetailItem>() {
            @Override
            public int compare(DetailItem d1, DetailItem d2) {
              return d1.getText().compareTo(d2.getText());
            }
          });
            
          detailItemsFiltered.clear();
          // The filtered list starts as a full copy, and the adapter is backed by it.
          detailItemsFiltered.addAll(detailItemsUnfiltered);

          progressHandler.post(new Runnable() {
            public void run() {
              try {
                // If the progress dialog can no longer be dismissed, for example because the
                // screen is gone, the detail dialog is not built at all.
                progressDialog.dismiss();
              } catch(Throwable t) {
                t.printStackTrace();
                return;
              }
                  
              final AlertDialog.Builder builder = new AlertDialog.Builder( TimeRecorderEditEntryActivity.this)
              .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                }
              })
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                  dialog.dismiss();
                }
              });

              builder.setTitle(R.string.select_detail);

              LayoutInflater inflater = (LayoutInflater) TimeRecorderEditEntryActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
              View titleView = inflater.inflate(R.layout.details_list_header, null);
              builder.setCustomTitle(titleView);

              final LinearLayout linearLayoutSearch = titleView.findViewById(R.id.linearLayoutSearch);
              final EditText editTextSearch = linearLayoutSearch.findViewById(R.id.editTextSearch);

              // The level spinner offers different entries with and without a task. Spinner
              // positions are turned into levels with LevelExt.valueOf and back with getCode, so
              // the array order must match the level codes.
              final ArrayAdapter<CharSequence> adapterLevel;
              if (taskID != null) {
                adapterLevel = ArrayAdapter.createFromResource(TimeRecorderEditEntryActivity.this, R.array.element_selection_levels_leaf_task, R.layout.spinner);
              } else {
                adapterLevel = ArrayAdapter.createFromResource(TimeRecorderEditEntryActivity.this, R.array.element_selection_levels_leaf_project, R.layout.spinner);
              }

              // Each row is inflated anew and bound to its position in detailItemsFiltered.
              // Filtering replaces that list's contents, followed by notifyDataSetChanged.
              final ArrayAdapter<DetailItem> adapter = new ArrayAdapter<DetailItem>(TimeRecorderEditEntryActivity.this, R.layout.details_list_item, detailItemsFiltered) {
                LinearLayout linearLayout;
                @Override
                public View getView(int position, View convertView, ViewGroup viewGroup) {
									final DetailItem detailItem = detailItemsFiltered.get(position);
									
                  linearLayout = new LinearLayout(getContext());
                  inflater.inflate(R.layout.details_list_item, linearLayout, true);                   
                  
                  final TextView textViewItem = linearLayout.findViewById(R.id.itemText);
                  textViewItem.setText(detailItemsFiltered.get(position).getText());
                  // Touching a row's text picks it. The flags are set first so that the text
                  // watcher keeps the pick marked as selected, and then the row's star state is
                  // copied into the radio buttons. The touch is not consumed.
                  if (!detailItem.equals(detailItemNoTaskDetailsFound)) {
                    textViewItem.setOnTouchListener(new View.OnTouchListener(){
                      public boolean onTouch(View arg0, MotionEvent arg1) {
                        selectDetailCallback.detailSelected();
	                      String detail = detailItemsFiltered.get(position).getText();
	                      editTextTaskDetail.setText(detail);
	                      
		                    radioButtonFavor.setChecked(detailItemsFiltered.get(position).isFavor());
		                    radioButtonNoFavor.setChecked(!detailItemsFiltered.get(position).isFavor());
                        return false;
                      }
                     });
                  }

                  ImageView imageViewEdit = linearLayout.findViewById(R.id.imageViewEdit);
                  TimeRecorderColors.setDrawableToView(TimeRecorderEditEntryActivity.this, imageViewEdit, R.drawable.ic_action_content_edit);
                  
                  ImageView imageViewFavor = linearLayout.findViewById(R.id.imageViewFavor);
                  
                  // The placeholder row gets no edit or star icon, is shown in italics, and its
                  // text ignores clicks.
                  if (detailItem.equals(detailItemNoTaskDetailsFound)) {
										imageViewEdit.setVisibility(View.GONE);
										imageViewFavor.setVisibility(View.GONE);
										textViewItem.setOnClickListener(new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
											}
										});
										textViewItem.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
									} else {
	                  // Renaming writes the new text into every entry grouped under this row and
	                  // persists each with SyncState.NORMAL. The row then takes the new text, and
	                  // the list redraws.
	                  final EditDetailCallback editDetailCallback = new EditDetailCallback(position) {
											@Override
											public void update(String newTaskDetail) {
												for (Entry entry : detailItem.getEntries()) {
                          final TimeRecorderActivity timeRecorderActivity = DataMediator.INSTANCE.getTimeRecorderActivity();
													entry.setTaskdetail(newTaskDetail);
													timeRecorderActivity.updateEntry(entry, SyncState.NORMAL, false, false);
													detailItem.setText(entry.getTaskdetail());
												}
												notifyDataSetChanged();
											}
										};
	                  
	                  imageViewEdit.setOnClickListener(new View.OnClickListener() {
	                    public void onClick(View v) {
	                      String selectedDetailText = textViewItem.getText().toString();
	                      // The current path counts give the hint listing where the old text is
	                      // used.
	                      showEditDetailDialog(parent[0], selectedDetailText, editDetailCallback);
	                    }
	                  });                  
	
	                  if (detailItemsFiltered.get(position).isFavor()) {
                      TimeRecorderColors.setDrawableToView(getContext(), imageViewFavor, R.drawable.ic_action_toggle_star, R.color.holo_blue_light_alphaFF);
	                  } else {
                      TimeRecorderColors.setDrawableToView(getContext(), imageViewFavor, R.drawable.ic_action_toggle_star_outline, R.color.holo_blue_light_alphaFF);
	                  }
	                  
	                  // Toggling inverts the star of the row's first entry and applies that value
	                  // to all of its entries. Example: entries starred true and false become
	                  // false and false. A row without entries becomes starred. The filter is then
	                  // applied again, so the row may leave the list if its star group is hidden.
	                  imageViewFavor.setOnClickListener(new View.OnClickListener() {
	                    public void onClick(View v) {
                        TimeRecorderActivity timeRecorderActivity = DataMediator.INSTANCE.getTimeRecorderActivity();

                        DetailItem detailItem = detailItemsFiltered.get(position);
	                      if (detailItem != null && detailItem.getEntries() != null) {
	                        boolean isFavor;
                          if ((!(detailItem.getEntries().size() > 0))) {
	                          isFavor = true;
                          } else {
	                          Entry entry = detailItem.getEntries().get(0);
	                          isFavor = !entry.isTaskdetailFavor();
	                          entry.setTaskdetailFavor(isFavor);                                          
	                          TimeRecorderActivity.updateEntry(timeRecorderActivity, entry, entry.getSyncState(), false, false, false);
                        }                          
	                        for (Entry detailEntry : detailItem.getEntries()) {
                            detailEntry.setTaskdetailFavor(isFavor);
                            TimeRecorderActivity.updateEntry(timeRecorderActivity, detailEntry, detailEntry.getSyncState(), false, false, false);
                            detailItem.setFavor(isFavor);
	                        }
	
	                        applyTextFilter(editTextSearch, detailItemsUnfiltered, detailItemsFiltered);
	                        notifyDataSetChanged();
	                      }
	                    }
	                  });               
										
									}
                  return linearLayout;
                }
              };

              if (TimeRecorderColors.isLightThemeEnabled()) {
                adapterLevel.setDropDownViewResource(R.layout.spinner_item_holo_light);
              } else {
                adapterLevel.setDropDownViewResource(R.layout.spinner_item);
              }

              ((Spinner) titleView.findViewById(R.id.elementSelectionLevel)).setAdapter(adapterLevel);
              ((Spinner) titleView.findViewById(R.id.elementSelectionLevel)).setSelection(level.getCode());
              ((Spinner) titleView.findViewById(R.id.elementSelectionLevel)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Reloads the unfiltered list for the chosen level, sorts it, resets the search
                // and hides the search bar, re-applies the star filters, and stores the level as
                // the new default.
                public void onItemSelected(AdapterView<?> adapterView, View view,
                    int position, long id) {
                  
                  DataMediator.LevelExt newLevel = DataMediator.LevelExt.valueOf(position);
                  
                  if (newLevel == DataMediator.LevelExt.TASK) {
                    level = DataMediator.LevelExt.TASK;
                    // If task level is chosen while taskID is null, no entry matches and only the
                    // placeholder row is shown.
                    parent[0] = loadTaskdetails(taskID, level, detailItemsUnfiltered);
                  } else if (newLevel == DataMediator.LevelExt.PROJECT) {
                    level = DataMediator.LevelExt.PROJECT;
                    parent[0] = loadTaskdetails(projectID, level, detailItemsUnfiltered);
                  } else if (newLevel == DataMediator.LevelExt.DOMAIN) {
                    level = DataMediator.LevelExt.DOMAIN;
                    Project project = DataMediator.INSTANCE.getMapProjectsById().get(projectID);
                    // Domain level uses the domain of the project given to this dialog.
                    parent[0] = loadTaskdetails(project.getDomain().getDomainID(), level, detailItemsUnfiltered);
                  } else if (newLevel == DataMediator.LevelExt.ALL) {
                    level = DataMediator.LevelExt.ALL;
                    Project project = DataMediator.INSTANCE.getMapProjectsById().get(projectID);
                    // All level ignores any id and takes every entry with a non-empty detail.
                    parent[0] = loadTaskdetails(null, level, detailItemsUnfiltered);
                  }
                   
                  Collections.sort(detailItemsUnfiltered, new Comparator<DetailItem>() {
                    @Override
                    public int compare(DetailItem d1, DetailItem d2) {
                      return d1.getText().compareTo(d2.getText());
                    }
                  });
                    
                  detailItemsFiltered.clear();
                  detailItemsFiltered.addAll(detailItemsUnfiltered);

                  editTextSearch.setText("");
                  applyTextFilter(editTextSearch, detailItemsUnfiltered, detailItemsFiltered);
                  adapter.notifyDataSetChanged();
                  linearLayoutSearch.setVisibility(View.GONE);
                  
                  SharedPreferences.Editor editor = prefs.edit();
                  editor.putInt("detailsdialog_element_level", level.getCode());
                  // Saved with every change, so the next dialog opens at this level unless there
                  // is no task.
                  SharedPreferencesUtil.applyOrCommit(editor);
                }
                
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
              });               
            
              ImageView imageViewClearSearch = linearLayoutSearch.findViewById(R.id.imageViewClearSearch);
              TimeRecorderColors.setDrawableToView(TimeRecorderEditEntryActivity.this, imageViewClearSearch, R.drawable.ic_action_content_clear);
              imageViewClearSearch.setOnClickListener(new View.OnClickListener() {
                // Clearing the search shows all rows the star filters allow, hides the search bar
                // and closes the keyboard.
                public void onClick(View v) {
                  editTextSearch.setText("");                  
                  applyTextFilter(editTextSearch, detailItemsUnfiltered, detailItemsFiltered);
                  adapter.notifyDataSetChanged();
                  linearLayoutSearch.setVisibility(View.GONE);
                  
                  InputMethodManager imm = (InputMethodManager) TimeRecorderEditEntryActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                  imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);                  
                }
              });
              
              ImageView imageViewSearch = titleView.findViewById(R.id.image_view_search);
              TimeRecorderColors.setDrawableToView(TimeRecorderEditEntryActivity.this, imageViewSearch, R.drawable.ic_action_search);
              imageViewSearch.setOnClickListener(new View.OnClickListener() {
                // The search bar is hidden until this icon is tapped. Then it gets focus and the
                // keyboard.
                public void onClick(View v) {
                  linearLayoutSearch.setVisibility(View.VISIBLE);
                  editTextSearch.requestFocus();
                  showSoftKeyBoard();
                }
              });                 
              
              final CheckBox checkBoxFavor = titleView.findViewById(R.id.checkbox_show_all_favor);
              // Both filters default to on, so every row shows until the user unchecks one. Each
              // change is stored again for the next dialog.
              allFavorChecked = prefs.getBoolean("edit_taskdetails_all_favor_checked", true);
              checkBoxFavor.setChecked(allFavorChecked);
              checkBoxFavor.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                  allFavorChecked = checkBoxFavor.isChecked(); 
                  applyTextFilter(editTextSearch, detailItemsUnfiltered, detailItemsFiltered);
                  adapter.notifyDataSetChanged();
                                 
                  SharedPreferences.Editor editor = DataMediator.INSTANCE.getTimeRecorderActivity().getPreferences(MODE_PRIVATE).edit();
                  editor.putBoolean("edit_taskdetails_all_favor_checked", allFavorChecked);
                  SharedPreferencesUtil.applyOrCommit(editor);
                }
              });
              
              final CheckBox checkBoxNoFavor = titleView.findViewById(R.id.checkbox_show_all_nofavor);
              allNoFavorChecked = prefs.getBoolean("edit_taskdetails_all_nofavor_checked", true);
              checkBoxNoFavor.setChecked(allNoFavorChecked);
              checkBoxNoFavor.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                  allNoFavorChecked = checkBoxNoFavor.isChecked(); 
                  applyTextFilter(editTextSearch, detailItemsUnfiltered, detailItemsFiltered);
                  adapter.notifyDataSetChanged();
                                 
                  SharedPreferences.Editor editor = DataMediator.INSTANCE.getTimeRecorderActivity().getPreferences(MODE_PRIVATE).edit();
                  editor.putBoolean("edit_taskdetails_all_nofavor_checked", allNoFavorChecked);
                  SharedPreferencesUtil.applyOrCommit(editor);
                }
              });    
              
              ImageView imageViewShowAllFavor = titleView.findViewById(R.id.image_show_all_favor);
              TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageViewShowAllFavor, R.drawable.ic_action_toggle_star, R.color.holo_blue_light_alphaFF);

              ImageView imageViewShowAllNoFavor = titleView.findViewById(R.id.image_show_all_nofavor);
              TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageViewShowAllNoFavor, R.drawable.ic_action_toggle_star_outline, R.color.holo_blue_light_alphaFF);
              
              // Item clicks are handled by the touch listeners inside each row, so the dialog's
              // own click listener does nothing.
              builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
              });
              
              // Filters again on every keystroke.
              editTextSearch.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                  applyTextFilter(editTextSearch, detailItemsUnfiltered, detailItemsFiltered);
                  adapter.notifyDataSetChanged();                    
                }
                
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                  
                }
                
                public void afterTextChanged(Editable s) {
                  
                }
              });
              
              AlertDialog dialog = builder.create();
              dialog.show();
              
              // Remove line below title.
              View divider = dialog.findViewById(dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
              if (divider != null) {
                divider.setVisibility(View.GONE);
              }
                                
              // Clearing these flags lets the search field in the custom title receive focus and
              // soft keyboard input, although the dialog body is a list.
              dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
              dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
          });
        } catch (Exception e) {
          // The progress dialog is closed on the UI thread before the exception is rethrown, so
          // the failure ends the worker thread and is not swallowed.
          ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "import", e);
          progressHandler.post(new Runnable() {
            public void run() {
              progressDialog.dismiss();
            }
          });
          throw new RuntimeException(e); 
        } 
      }
      
      // A row passes if its star group is enabled and its lower-cased text contains every
      // space-separated key. Example: "fix bug" matches "Bug fix login" but not "fixing", which
      // lacks "bug". An empty search splits into one empty key, which every text contains, so all
      // allowed rows pass. If nothing passes, the placeholder row is shown.
      private void applyTextFilter(EditText editTextSearch, ArrayList<DetailItem> detailItemsUnfiltered, ArrayList<DetailItem> detailItemsFiltered) {
        if (editTextSearch.getText() != null) {
          List<DetailItem> matchingItems = new ArrayList<DetailItem>();
          for (DetailItem unfiltered : detailItemsUnfiltered) {
            if (unfiltered.isFavor() && !allFavorChecked) {
              continue;
            }

            if (!unfiltered.isFavor() && !allNoFavorChecked) {
              continue;
            }
            
            // Every space-separated search key must be contained
            String [] searchKeys = editTextSearch.getText().toString().split(" ");
            boolean allFound = true;
            for (String searchKey : searchKeys) {
              if (!unfiltered.getText().toLowerCase().contains(searchKey.toLowerCase())) {
                allFound = false;
                break;                
              }
            }
            if (allFound) {
              matchingItems.add(unfiltered);
            }
          }
          detailItemsFiltered.clear();            
          detailItemsFiltered.addAll(matchingItems);
        }

        if (detailItemsFiltered.isEmpty()) {
          detailItemsFiltered.add(detailItemNoTaskDetailsFound);
        }
      }
    };
    
    // The method returns right after starting the worker thread. The dialog appears later, when
    // the posted Runnable runs.
    selectDetailsThread.start();
  	}
  }
  
  /**
   * Rebuilds the given list from the main activity's timeline, one DetailItem per distinct exact
   * detail text, each holding all entries that carry it. Entries with null or empty details are
   * skipped. The level picks the match rule: task id for TASK, project id for PROJECT, domain id
   * for DOMAIN, and no check for ALL. The returned ParentElements counts each matching entry under
   * its domain, project, task and detail path.
   */
  private ParentElements loadTaskdetails(String levelElementID, DataMediator.LevelExt levelExt, List<DetailItem> detailItemsUnfiltered) {
  	ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "Loading taskdetails");
		ParentElements parent = new ParentElements();
  	detailItemsUnfiltered.clear();
		final HashMap<String, Task> taskMap = DataMediator.INSTANCE.getTaskMap();
		
		TimeRecorderActivity timeRecorderActivity = DataMediator.INSTANCE.getTimeRecorderActivity();
		
		for (Entry entry : timeRecorderActivity.getOverallEntryTimeline().getEntries(0)) {
      DetailItem newDetailItem = null;
      if (levelExt == DataMediator.LevelExt.TASK) {
        if (entry.getTaskID().equals(levelElementID)) {
          String taskdetail = entry.getTaskdetail();
          if ((taskdetail != null) && !taskdetail.isEmpty()) {
            boolean detailItemFound = false;
            // Linear search for a row with the same exact text, so matching is case-sensitive and
            // a duplicate text joins its existing row.
            for (DetailItem detailItem : detailItemsUnfiltered) {
              if (detailItem.getText().equals(taskdetail)) {
                detailItemFound = true;
                newDetailItem = detailItem;
                break;
              }
            }
            if (!detailItemFound) {
              // A new row takes its star state from the first entry found with that text.
              newDetailItem = new DetailItem(taskdetail, entry.isTaskdetailFavor());
              detailItemsUnfiltered.add(newDetailItem);
            }
            newDetailItem.getEntries().add(entry);
            
            Task task = taskMap.get(entry.getTaskID());
            ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "increaseTouchedEntriesCount: " + entry.getEntryID() + " - " + taskdetail);
            
            // Counts the entry under its full path, for the hint in the rename dialog.
            parent.increaseTouchedEntriesCount(entry.getProject().getDomain(), entry.getProject(), task, taskdetail);
          }
        }
      } else if (levelExt == DataMediator.LevelExt.PROJECT) {
        if (entry.getProject().getProjectID().equals(levelElementID)) {
          entry.getProject().getDomain();
          String taskdetail = entry.getTaskdetail();
          if ((taskdetail != null) && !taskdetail.isEmpty()) {
            boolean detailItemFound = false;
            for (DetailItem detailItem : detailItemsUnfiltered) {
              if (detailItem.getText().equals(taskdetail)) {
                detailItemFound = true;
                newDetailItem = detailItem;
                break;
              }
            }
            if (!detailItemFound) {
              newDetailItem = new DetailItem(taskdetail, entry.isTaskdetailFavor());
              detailItemsUnfiltered.add(newDetailItem);
            }
            newDetailItem.getEntries().add(entry);

            Task task = taskMap.get(entry.getTaskID());
            
            parent.increaseTouchedEntriesCount(entry.getProject().getDomain(), entry.getProject(), task, taskdetail);
          }          
        } 
      } else if (levelExt == DataMediator.LevelExt.DOMAIN) {     
        if (entry.getProject().getDomain().getDomainID().equals(levelElementID)) {
          String taskdetail = entry.getTaskdetail();
          if ((taskdetail != null) && !taskdetail.isEmpty()) {
            boolean detailItemFound = false;
            for (DetailItem detailItem : detailItemsUnfiltered) {
              if (detailItem.getText().equals(taskdetail)) {
                detailItemFound = true;
                newDetailItem = detailItem;
                break;
              }
            }
            if (!detailItemFound) {
              newDetailItem = new DetailItem(taskdetail, entry.isTaskdetailFavor());
              detailItemsUnfiltered.add(newDetailItem);
            }
            newDetailItem.getEntries().add(entry);
            
            Task task = taskMap.get(entry.getTaskID());
            
            parent.increaseTouchedEntriesCount(entry.getProject().getDomain(), entry.getProject(), task, taskdetail);
          }          
        }
      } else if (levelExt == DataMediator.LevelExt.ALL) {
        String taskdetail = entry.getTaskdetail();
        if ((taskdetail != null) && !taskdetail.isEmpty()) {
          boolean detailItemFound = false;
          for (DetailItem detailItem : detailItemsUnfiltered) {
            if (detailItem.getText().equals(taskdetail)) {
              detailItemFound = true;
              newDetailItem = detailItem;
              break;
            }
          }
          if (!detailItemFound) {
            newDetailItem = new DetailItem(taskdetail, entry.isTaskdetailFavor());
            detailItemsUnfiltered.add(newDetailItem);
          }
          newDetailItem.getEntries().add(entry);
          
          Task task = taskMap.get(entry.getTaskID());
          
          parent.increaseTouchedEntriesCount(entry.getProject().getDomain(), entry.getProject(), task, taskdetail);
        }                  
      }
    };

    if (detailItemsUnfiltered.isEmpty()) {
      // An empty result still gives the adapter one row, the placeholder.
      detailItemsUnfiltered.add(detailItemNoTaskDetailsFound);
    }
		
		return parent;
  }
  
  /**
   * Shows an input prefilled with the old text and above it a hint listing every counted path that
   * uses that text. The hint text's "{0}" is replaced with those lines, one per line, and rendered
   * as HTML. OK calls the callback with the trimmed new text, and cancel only hides the keyboard.
   */
  private void showEditDetailDialog(ParentElements parent, final String selectedDetailText, final EditDetailCallback editDetailCallback) {
    final AlertDialog.Builder editDetailDialogBuilder = new AlertDialog.Builder(this);
    editDetailDialogBuilder.setTitle(R.string.edit_taskdetail);
    final EditText taskDetailInput = new EditText(this);
    // Keeps the input inside the dialog, because the full-screen extract editor is not used in
    // landscape.
    taskDetailInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    taskDetailInput.setText(selectedDetailText);
    LinearLayout linearLayout = new LinearLayout(this);
    linearLayout.setOrientation(LinearLayout.VERTICAL);
    TextView textViewHint = new TextView(this);
    textViewHint.setPadding(15, 15, 15, 15);
    String hintPlaceHolder = getResources().getString(R.string.edit_taskdetail_hint);
    
    StringBuilder stringBuilder = new StringBuilder();
    for (String s : parent.getFormattedLines(selectedDetailText)) {
			stringBuilder.append(s).append("<br>");
		}

    // Example: a count of 3 for "Dom/Proj/Dev/Review" turns "{0}" into "- Dom/Proj/Dev (#3)<br>".
    String hint = hintPlaceHolder.replace("{0}", stringBuilder.toString());
    textViewHint.setText(Html.fromHtml(hint));
    
    linearLayout.addView(textViewHint);
    linearLayout.addView(taskDetailInput);
    editDetailDialogBuilder.setView(linearLayout);
    
    editDetailDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        String newTaskDetailText = taskDetailInput.getText().toString().trim();
        hideSoftKeyBoard(taskDetailInput);
        // The callback runs only when the text differs from the original. The comparison uses the
        // trimmed input.
        if (!newTaskDetailText.equals(selectedDetailText)) {
        	editDetailCallback.update(newTaskDetailText);
        }
        
      }
    });
    editDetailDialogBuilder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        hideSoftKeyBoard(taskDetailInput);
      }
    });
    editDetailDialogBuilder.create().show();             
  }  
  
  /**
   * toggleSoftInput flips the current keyboard state. SHOW_FORCED keeps it open until it is
   * explicitly hidden.
   */
  public void showSoftKeyBoard() {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);  
  } 
  
  /**
   * Needs a view that is attached to a window, because the keyboard is hidden by that view's
   * window token.
   */
  public void hideSoftKeyBoard(View view) {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);  
  }  
  
  @Override
  protected void onPause() {
    super.onPause();

    // Paired with the registration in onResume, so the listener is active only while this screen
    // is in front.
    PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
   }
  
  @Override
  protected void onResume() {
    super.onResume();

    PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // startMillis and endMillis are saved in shifted form, like the task and detail text.
    outState.putString("projectID", projectID);
    outState.putString("projectTitle", projectName);
    outState.putLong("startMillis", startMillis);
    outState.putLong("endMillis", endMillis);
    outState.putInt("timeZoneOffset", timeZoneOffset);
    outState.putString("task", task);
    outState.putString("taskdetail", taskdetail);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    // Runs after onCreate, so these saved, already shifted values replace the ones onCreate
    // derived from the Intent, and the time zone shift is not applied twice.
    projectID = savedInstanceState.getString("projectID", projectID);
    projectName = savedInstanceState.getString("projectTitle", projectName);
    startMillis = savedInstanceState.getLong("startMillis", startMillis);
    endMillis = savedInstanceState.getLong("endMillis", endMillis);
    timeZoneOffset = savedInstanceState.getInt("timeZoneOffset", timeZoneOffset);
    // No default here, so a missing key gives null.
    task = savedInstanceState.getString("task");
    taskdetail = savedInstanceState.getString("taskdetail");

    // The project button is refreshed because onCreate labelled it before this state was restored.
    editProjectButton.setText(projectName);

    updateTextFields();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy(); 	
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    setRequestedOrientation(prefs.getBoolean("preventLandscapeMode", false)
        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  private void showSelectTaskDialog(final Domain domainSelected, final Project projectSelected) {
    // The three list filters are kept in the "TimeRecorderActivity" preferences file and default
    // to on.
    SharedPreferences prefs = getSharedPreferences("TimeRecorderActivity", Context.MODE_PRIVATE);

    boolean isShowVisible = prefs.getBoolean("filter_selection_visible_tasklist_edit_entries", true);
    boolean isShowInvisible = prefs.getBoolean("filter_selection_invisible_tasklist_edit_entries", true);
    boolean isActiveOnly = prefs.getBoolean("filter_selection_activeonly_tasklist_edit_entries", true);

    SelectElementDialogHelper.getInstance().showElementSelectionList(
      TimeRecorderEditEntryActivity.this, 
      R.string.select_task, 
      DataMediator.Level.TASK, 
      true, 
      true, 
      false,
      domainSelected, 
      projectSelected, 
      new ArrayList<>(),
      new ArrayList<>(), 
      new ArrayList<>(), 
      isShowVisible, 
      isShowInvisible, 
      isActiveOnly,
  		new SelectElementsCallback() {
				
				@Override
				public void update(SelectedElementsResult result) {
		      SharedPreferences prefs = getSharedPreferences("TimeRecorderActivity", Context.MODE_PRIVATE);
		      SharedPreferences.Editor editor = prefs.edit();
		      // The filter choices are stored after every update, whether or not a task was
		      // chosen.
		      editor.putBoolean("filter_selection_visible_tasklist_edit_entries", result.isShowVisible());
		      editor.putBoolean("filter_selection_invisible_tasklist_edit_entries", result.isShowInvisible());
		      editor.putBoolean("filter_selection_activeonly_tasklist_edit_entries", result.isActiveOnly());
		      SharedPreferencesUtil.applyOrCommit(editor);
		      
					// The first chosen task's name replaces the text field. The cursor moves to
					// its end, and the autocomplete drop-down opened by setText is closed.
					if (result.getSelectedTasks().size() >= 1) {
					  final String taskName = result.getSelectedTasks().get(0).getTask();
					  editTextTask.setText(taskName);
					  editTextTask.setSelection(taskName.length());   
					  editTextTask.dismissDropDown();
					}
				}
			}, 
			null,
			new NewElementCallback() {
				@Override
				public void update() {
          final TimeRecorderActivity timeRecorderActivity = DataMediator.INSTANCE.getTimeRecorderActivity();
          if (timeRecorderActivity != null) {
					  // Only a domain admin may add a task. Everyone else gets an info dialog. A
					  // newly created task is filled in like a chosen one.
					  if (SyncUtil.getInstance().isAdmin(timeRecorderActivity, domainSelected)) {
			        timeRecorderActivity.showNewTaskDialog(
			          TimeRecorderEditEntryActivity.this, 
			          projectSelected.getProjectID(), 
			          null, 
			          false, 
			          new TaskCreatedCallback() {
			            @Override
			            public void update(Task task) {
			              if (task != null) {
		                  String taskName = task.getTask();
		                  editTextTask.setText(taskName);
		                  editTextTask.setSelection(taskName.length());   
		                  editTextTask.dismissDropDown();
	                  }
			            }
			          });					    
					  } else {
					  	new AlertDialog.Builder(TimeRecorderEditEntryActivity.this)
						    .setIcon(R.drawable.ic_info_outline_40dp)
						    .setTitle(R.string.validation_info_title)
						    .setMessage(R.string.not_owner__not_able_to_add_task)
						    .setNeutralButton(R.string.ok, null)
						    .show();
				    }
				  }
				}					
			});
  }

  /**
   * Moves both times to the picked day while keeping their time of day, and chooses the offset for
   * the new date. initialStartMillis must be the day start of startMillis when the picker opened.
   * The picker's zero-based month is incremented before DateUtil.getDate. If the candidate zones
   * disagree on the new offset, the dates are applied first and the zone dialog is shown
   * afterwards.
   */
  public void setNewDate(long initialStartMillis, int newYear, int newMonthOfYear, int newDayOfMonth) {
    Date newDate = DateUtil.getDate(newYear, newMonthOfYear + 1, newDayOfMonth);

    boolean askForTimeZone = false;
    List<String> newDateUtcTimeZoneIDs = null;
    // When the device offset at the start differs from the entry's, the entry is treated as
    // recorded elsewhere, and the zones that had its offset at the start are asked what offset
    // they have on the new date.
    if ((TimeZone.getDefault().getOffset(startMillis) != timeZoneOffset)) {
      newDateUtcTimeZoneIDs = lookupRelevantNewTimeZoneIDs(timeZoneOffset, startMillis, newDate.getTime());

      // Ask the user only if the candidate zones disagree on the offset at the new date
      int offset = -1;
      for (String ID : newDateUtcTimeZoneIDs) {
        TimeZone tz = TimeZone.getTimeZone(ID);
        int newOffset = tz.getOffset(newDate.getTime());

        // -1 ms marks "not set yet", because real zone offsets are whole minutes.
        if (offset == -1) {
          offset = newOffset;
        } else {
          if (offset != newOffset) {
            askForTimeZone = true;
            break;
          }
        }
      }
      if (!askForTimeZone) {
        timeZoneOffset = offset;
      }
    } else {
      // An entry in the device's own offset simply follows the device zone, for example to its
      // daylight time offset on a summer date.
      timeZoneOffset = TimeZone.getDefault().getOffset(newDate.getTime());
    }

    // Example: start at 09:00 on day M with initialStartMillis = M. Picking M+3 gives start - M +
    // (M+3) = 09:00 on M+3. The end moves by the same amount.
    startMillis = startMillis - initialStartMillis + newDate.getTime();
    endMillis = endMillis - initialStartMillis + newDate.getTime();

    updateTextFields();

    if (askForTimeZone) {
      new ZoneTimeDialog().show(this, newDate, newDateUtcTimeZoneIDs, new ZoneTimeDialog.SelectionCallback() {
        @Override
        public void setSelectedTimeZoneOffset(int timeZoneOffset) {
          TimeRecorderEditEntryActivity.this.timeZoneOffset = timeZoneOffset;
        }
      });
    }
  }

  /**
   * The picker opens on the day of startMillis. A preference chooses between the platform dialog
   * and the material one. Both call setNewDate with the day start captured at opening time.
   */
  private void pickDate(Button datepickerButton) {
    datepickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Calendar calendar = Calendar.getInstance();
				long initialStartMillis = DateUtil.getDateFast(startMillis, 0, 0, 0);
        calendar.setTimeInMillis(initialStartMillis);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TimeRecorderEditEntryActivity.this);
        if (prefs.getBoolean("show_old_datetime_picker", false)) {
          DatePickerDialog datePickerDialog = new DatePickerDialog(TimeRecorderEditEntryActivity.this, new DatePickerDialog.OnDateSetListener() {
          	boolean isInvoked = false;
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// isInvoked lets each dialog instance apply its date at most once.
							if (!isInvoked) {
								isInvoked = true;
		            setNewDate(initialStartMillis, year, monthOfYear, dayOfMonth);
							}
            }
          }, year, month, day);
          AndroidComponentPimper.pimpDatePickerDialog(datePickerDialog);
          datePickerDialog.show();
        } else {
          com.wdullaer.materialdatetimepicker.date.DatePickerDialog dpd = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(new com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener() {
            boolean isInvoked = false;
            @Override
            public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
              if (!isInvoked) {
                isInvoked = true;
                setNewDate(initialStartMillis, year, monthOfYear, dayOfMonth);
              }
            }
          }, year, month, day);
          dpd.setThemeDark(!TimeRecorderColors.isLightThemeEnabled());
          dpd.vibrate(false);
          dpd.show(getFragmentManager(), "Datepickerdialog");
        }
      }
    });
  }

  /**
   * Returns every available zone ID whose offset at startMillis equals the given one, in the order
   * TimeZone.getAvailableIDs returns them.
   */
  private List<String> lookupRelevantNewTimeZoneIDs(int timeZoneOffset, long startMillis, long newTimeMillis) {
    String[] ids = TimeZone.getAvailableIDs();
    List<String> relevantIDs = new ArrayList<String>();
    for (int i = 0; i < ids.length; i++) {
      String id = ids[i];
      TimeZone tz = TimeZone.getTimeZone(id);
      int offsetStart = tz.getOffset(startMillis);
      if (offsetStart == timeZoneOffset) {
        relevantIDs.add(id);
      }
    }

    return relevantIDs;
  }

  /**
   * Opens a time picker on the hour and minute of the start or end. The picked time is always
   * placed on the day of startMillis, so an end never moves to another day here. An end of 00:00
   * becomes hour 24, which marks the end of the start's day and matches the end - 1 check in
   * onCreate.
   */
  private void pickTime(Button timePickerButton, final boolean start) {
    timePickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        long time = start ? startMillis : endMillis;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TimeRecorderEditEntryActivity.this);
        if (prefs.getBoolean("show_old_datetime_picker", false)) {
          TimePickerDialog timePickerDialog = new TimePickerDialog(TimeRecorderEditEntryActivity.this, new TimePickerDialog.OnTimeSetListener() {
          	boolean isInvoked = false;
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							if (!isInvoked) {
								isInvoked = true;
		            if (start == false && hourOfDay == 0 && minute == 0) {
		              // "00:00" should be "24:00"
		              hourOfDay = 24;
		            }
	
		            // Built from the day of startMillis also when the end is edited, so both times
		            // stay on the start's day.
		            long timeMillis = DateUtil.getDateFast(startMillis, hourOfDay, minute, 0);
	
		            if (start) {
		              startMillis = timeMillis;
		            } else {
		              endMillis = timeMillis;
		            }
	
		            updateTextFields();
							}
            }
          }, hour, minute, DateFormat.is24HourFormat(TimeRecorderEditEntryActivity.this));
          AndroidComponentPimper.pimpTimePickerDialog(timePickerDialog);
          timePickerDialog.show();
        } else {
          com.wdullaer.materialdatetimepicker.time.TimePickerDialog tpd = com.wdullaer.materialdatetimepicker.time.TimePickerDialog.newInstance(new com.wdullaer.materialdatetimepicker.time.TimePickerDialog.OnTimeSetListener() {
            boolean isInvoked = false;

            @Override
            public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute) {
              if (!isInvoked) {
                isInvoked = true;
                if (start == false && hourOfDay == 0 && minute == 0) {
                  // "00:00" should be "24:00"
                  hourOfDay = 24;
                }

                long timeMillis = DateUtil.getDateFast(startMillis, hourOfDay, minute, 0);

                if (start) {
                  startMillis = timeMillis;
                } else {
                  endMillis = timeMillis;
                }

                updateTextFields();
              }
            }
          }, hour, minute, DateFormat.is24HourFormat(TimeRecorderEditEntryActivity.this));
          tpd.setThemeDark(!TimeRecorderColors.isLightThemeEnabled());
          tpd.vibrate(false);
          tpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
          });
          tpd.show(getFragmentManager(), "Timepickerdialog");
        }
      }
    });
  }

  /**
   * Redraws the date, both times and the zone label from the fields. The date comes from
   * startMillis only, and formats follow the device locale and its 12 or 24 hour setting.
   */
  private void updateTextFields() {
  	final Button datepickerButton = findViewById(R.id.datepicker);
		final Button starttimepickerButton = findViewById(R.id.starttimepicker);
		final Button endtimepickerButton = findViewById(R.id.endtimepicker);
    final Button timeZoneButton = findViewById(R.id.timeZone);
    
  	datepickerButton.setText(DateFormat.getMediumDateFormat(this).format(new Date(startMillis)));
  	java.text.DateFormat timeFormat = DateFormat.getTimeFormat(this);
		starttimepickerButton.setText(timeFormat.format(new Date(startMillis)));
		endtimepickerButton.setText(timeFormat.format(new Date(endMillis)));
    timeZoneButton.setText(Html.fromHtml("<font size=\"small\">UTC<br/>" + DateUtil.getTimeZoneText(timeZoneOffset, false) + "</font>"));
	}

  /**
   * Replaces the default exit animation with a shrink for every way this screen closes.
   */
  @Override
  public void finish() {
      super.finish();

    overridePendingTransition(0, R.anim.shrink_100_0);
  }

	/**
	 * Counts the entries from the last load per domain/project/task/detail path. Its lines are
	 * shown as the hint in the rename dialog.
	 */
	class ParentElements {
		// domain/project/task/taskdetail -> number of entries
		private Map<String, Integer> mapEntryCount = new HashMap<String, Integer>();
		
		public void increaseTouchedEntriesCount(Domain domain, Project project, Task task, String taskdetail) {
			// Names are joined with "/", so a name that contains "/" makes the path ambiguous.
			String path = domain.getName() + "/" + project.getName() + "/" + task.getTask() + "/" + taskdetail;
			
			Integer count = mapEntryCount.get(path);
			// The first hit stores 1, and later hits for the same path add one.
			mapEntryCount.put(path, count == null ? new Integer(1) : new Integer(count + 1));
		}
		
		public List<String> getFormattedLines(String taskdetail) {
			List<String> result = new ArrayList<String>();
			
			for (Map.Entry<String, Integer> entry : mapEntryCount.entrySet()) {
				String path = entry.getKey();
				
				// Matches keys ending with "/" and the detail text. The path before it loses its trailing
				// "/": "Dom/Proj/Dev/Review" with 3 entries becomes "- Dom/Proj/Dev (#3)".
				if (path.endsWith("/" + taskdetail)) {
					int lastIndexOfOccurance = path.lastIndexOf(taskdetail);
					if (lastIndexOfOccurance > 0) {
						result.add("- " + path.substring(0, lastIndexOfOccurance - 1) + " (" + "#" + entry.getValue() + ")");
					} else {
						result.add("- " + path + " (" + "#" + entry.getValue() + ")");
					}
				}
			}
			// All lines start with "- ", so sorting orders them by path.
			Collections.sort(result);
			return result;		
		}
	}
  
	/**
	 * One distinct detail text together with every entry that carries it. It has no equals
	 * override, so the placeholder row is recognised by identity.
	 */
	class DetailItem {
		private String text;
		/**
		 * Starts with the star state of the first entry found for the text. The star toggle later
		 * sets it for all entries together.
		 */
		private boolean favor = true;
		private List<Entry> entries = new ArrayList<Entry>();
		
		public DetailItem(String text, boolean favor) {
			this.text = text;
			this.favor = favor;
		}
		
	  public String getText() {
        return text;
    }
	  
    public void setText(String text) {
      this.text = text;
  }

	  public boolean isFavor() {
      return favor;
    }

    public void setFavor(boolean favor) {
      this.favor = favor;
    }
	
		public List<Entry> getEntries() {
      return entries;
    }
		
	}
	
}
