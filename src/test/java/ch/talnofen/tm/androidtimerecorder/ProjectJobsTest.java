/*
 * Robolectric tests drive the launcher activity through its buttons, popups and dialogs as a user
 * would, then check the outcome in two ways: rows read back through the content provider, and the
 * views in the record line group. Many checks are repeated after restart(), which shows that the
 * state comes back in a newly built activity. The @Before and @After methods reset process-wide
 * statics and end the screen, so nothing carries over between tests. Interaction helpers act on
 * the latest dialog or popup and then call AppStart.idle(), so posted work runs before the next
 * assertion. awaitWrites joins the program's worker threads, so their database writes land before
 * any query.
 */
package ch.talnofen.tm.androidtimerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;
import ch.talnofen.tm.androidtimerecorder.RecordLineGroup.LinearLayoutRecordLineContainer;
import ch.talnofen.tm.androidtimerecorder.model.Project;
import ch.talnofen.tm.androidtimerecorder.model.Task;
import ch.talnofen.tm.androidtimerecorder.util.DisplayUtils;
import ch.talnofen.tm.androidtimerecorder.util.sectionlist.Item;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Projects, tasks in record lines, the record view's options, and the domain filter and info, run
 * from the launcher activity as a user drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectJobsTest {

  /**
   * Set by start() and cleared by stop(). leaveTheApp uses null to tell whether a screen is still
   * running.
   */
  private ActivityController<TimeRecorderActivity> controller;
  /**
   * Replaced on every start(). Views taken before a restart belong to the old screen, which is why
   * helpers such as line() and slot() always look them up again from this field.
   */
  private TimeRecorderActivity activity;

  @Before
  public void freshProcess() {
    // a test starts as a new process would: without the static cache of the last stored entry
    TimeRecorderActivity.lastStoredEntry = null;
    // The zoom factor is held by the process (see the zoom test), so it is reset here; min-height
    // checks then start at factor 1.
    DisplayUtils.setZoomFactor(1f);
  }

  @After
  public void leaveTheApp() {
    // This is null when no screen was started, or after stop() with no later start(); in that case
    // there is nothing to pause or stop.
    if (controller != null) {
      // The screen is paused first, so the timer thread is joined and its last posted tick runs
      // before the stop.
      pause();
      controller.stop();
      // Waits for threads started by pausing or stopping, so their writes cannot reach into the
      // next test.
      awaitWrites();
    }
    // destroyed, so that no screen of this test goes on running in the tests after it
    AppStart.closeAll();
  }

  // ---------------------------------------------------------------- create a project

  @Test
  public void createProjectFromAddButtonWithChosenTask() {
    start();
    // The "+" button opens a popup menu; clickPopupItem chooses an entry by its shown title, not
    // by its position.
    activity.findViewById(R.id.imageButtonEntryBarAdd).performClick();
    clickPopupItem(R.string.new_project);
    typeInto(latestAlert(), "Garden");
    // Confirming the name does not finish the job: a second list dialog follows, offering task
    // names to take into the new project.
    clickButton(AlertDialog.BUTTON_POSITIVE);
    // the task names of all projects are offered; the sample project's ones are there
    clickItem("Planning");
    // This confirms the task choice; Planning is the only ticked row.
    clickButton(AlertDialog.BUTTON_POSITIVE);

    // row() asserts that exactly one project has this name.
    ContentValues project = row(TimeRecorderProvider.Project.CONTENT_URI, "name=?", "Garden");
    // State 0 is a shown project; the hide test checks state 1 after hiding.
    assertEquals(0, (int) project.getAsInteger("state"));
    assertEquals("Planning", row(TimeRecorderProvider.Task.CONTENT_URI, "project_id=?", project.getAsString("_id")).getAsString("name"));
    assertEquals(list("Planning"), slots("Garden"));

    // After the restart, the record line is rebuilt from the database and must show the same
    // single slot.
    restart();
    assertEquals(list("Planning"), slots("Garden"));
  }

  @Test
  public void blankNamesCreateNeitherProjectNorTaskNorRecording() {
    start();
    activity.findViewById(R.id.imageButtonEntryBarAdd).performClick();
    clickPopupItem(R.string.new_project);
    // A name of spaces only counts as blank, so no project row is written.
    typeInto(latestAlert(), "  ");
    clickButton(AlertDialog.BUTTON_POSITIVE);
    // The single row is the sample project that the first launch creates.
    assertEquals(1, rows(TimeRecorderProvider.Project.CONTENT_URI, null).size());

    // createProject confirms the task choice with nothing ticked, so Garden gets one empty slot.
    createProject("Garden");
    // The record button of the empty slot asks for a task name before it records anything.
    slot("Garden", "").getRecordButton().performClick();
    AppStart.idle();
    typeInto(latestAlert(), "  ");
    clickButton(AlertDialog.BUTTON_POSITIVE);
    String projectId = row(TimeRecorderProvider.Project.CONTENT_URI, "name=?", "Garden").getAsString("_id");
    // The blank name leaves no task row, no running entry and no change to the slot, which is
    // still empty ("").
    assertTrue(rows(TimeRecorderProvider.Task.CONTENT_URI, "project_id=?", projectId).isEmpty());
    assertTrue(EntryTimeline.getRecordingEntries().isEmpty());
    assertEquals(list(""), slots("Garden"));
  }

  // ---------------------------------------------------------------- edit, hide, delete, reorder

  @Test
  public void editProjectNameColourAndParallelRecording() {
    start();
    // Tapping the project name opens a list dialog of project actions.
    line("Sample project").getTextViewProjectName().performClick();
    clickItem(str(R.string.m_project_settings));
    AlertDialog edit = latestAlert();
    typeInto(edit, "Customer A");
    // The colour button opens its own list dialog. clickItem(3) picks its fourth row, and the
    // assertion below checks that this differs from the default colour.
    edit.findViewById(R.id.edit_color_button).performClick();
    AppStart.idle();
    clickItem(3);
    edit.findViewById(R.id.parallel_recording_check_box).performClick();
    // The edit dialog is passed explicitly because latestAlert() would now return the colour
    // dialog opened after it.
    clickButton(edit, AlertDialog.BUTTON_POSITIVE);

    ContentValues project = row(TimeRecorderProvider.Project.CONTENT_URI, "name=?", "Customer A");
    // A flags value of 1 is the parallel recording bit alone; the reloaded project reports it
    // through isFlagSet(1).
    assertEquals(1, (int) project.getAsInteger("flags"));
    int colour = project.getAsInteger("color");
    assertTrue(colour != TimeRecorderColors.PROJECT_DEFAULT_COLOR);
    // line() gives null because no shown line still carries the old name.
    assertNull(line("Sample project"));

    restart();
    assertEquals(colour, line("Customer A").getRecordLine().getProject().getColor());
    assertTrue(line("Customer A").getRecordLine().getProject().isFlagSet(1));
  }

  @Test
  public void hideProjectStopsItsRecordingAndTheEntryEditorShowsItAgain() {
    start();
    // record() starts Meeting's recording and asserts that the slot's recording state flipped.
    record("Sample project", "Meeting");
    line("Sample project").getTextViewProjectName().performClick();
    clickItem(str(R.string.m_project_hide));

    ContentValues project = row(TimeRecorderProvider.Project.CONTENT_URI, "name=?", "Sample project");
    // State 1 marks the project as hidden.
    assertEquals(1, (int) project.getAsInteger("state"));
    assertTrue(EntryTimeline.getRecordingEntries().isEmpty());
    // Hiding must also end the entry in the database, so no row is still marked recording=1.
    assertTrue(rows(TimeRecorderProvider.Entry.CONTENT_URI, "recording=1").isEmpty());
    assertNull(line("Sample project"));
    // With the only project hidden, the record view shows the all-hidden hint instead of lines.
    assertEquals(str(R.string.all_projects_are_hidden), noProjectsHint());

    restart();
    assertNull(line("Sample project"));
    // a new entry is proposed; in its editor the hidden project is picked
    activity.findViewById(R.id.imageButtonEntryBarAdd).performClick();
    clickPopupItem(R.string.add_entry_menu);
    // The intent the activity tried to start is taken from its shadow and used to build the
    // editor, since Robolectric records started activities rather than running them.
    TimeRecorderEditEntryActivity editor = org.robolectric.Robolectric
        .buildActivity(TimeRecorderEditEntryActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    AppStart.idle();
    // The project picker opens an element selection dialog that also lists hidden projects;
    // checkElement ticks one of them.
    editor.findViewById(R.id.projectpicker).performClick();
    AppStart.idle();
    checkElement("Sample project");

    // Picking the project in the editor makes it shown again (state 0), and its line returns in
    // the launcher screen.
    assertEquals(0, (int) row(TimeRecorderProvider.Project.CONTENT_URI, "name=?", "Sample project").getAsInteger("state"));
    assertNotNull(line("Sample project"));
  }

  @Test
  public void deleteProjectWithTasksAndEntriesAfterConfirmation() {
    start();
    // The sample project comes with stored entries, so the delete below must remove them as well.
    String projectId = row(TimeRecorderProvider.Project.CONTENT_URI, "name=?", "Sample project").getAsString("_id");
    assertFalse(rows(TimeRecorderProvider.Entry.CONTENT_URI, "project_id=?", projectId).isEmpty());
    record("Sample project", "Meeting");
    line("Sample project").getTextViewProjectName().performClick();
    clickItem(str(R.string.m_project_delete));
    // The confirmation text is the resource template with {0} replaced by the project's name.
    assertEquals(str(R.string.really_delete_project).replace("{0}", "Sample project"), message(latestAlert()));
    clickButton(AlertDialog.BUTTON_POSITIVE);

    // Deleting the only project leaves the project, task and entry tables all empty.
    assertTrue(rows(TimeRecorderProvider.Project.CONTENT_URI, null).isEmpty());
    assertTrue(rows(TimeRecorderProvider.Task.CONTENT_URI, null).isEmpty());
    assertTrue(rows(TimeRecorderProvider.Entry.CONTENT_URI, null).isEmpty());
    assertTrue(EntryTimeline.getRecordingEntries().isEmpty());
    // the empty record view offers a new project
    assertEquals(str(R.string.no_projects_found), noProjectsHint());
    ViewGroup addButton = activity.getRecordLineGroup().findViewById(R.id.linearLayoutAddButton);
    // The last child of the add-button area is the control that starts a new project.
    addButton.getChildAt(addButton.getChildCount() - 1).performClick();
    AppStart.idle();
    assertEquals(str(R.string.create_project), shadowOf(latestAlert()).getTitle().toString());
  }

  @Test
  public void reorderProjectsByDragAndDropKeepsTheOrderAfterRestart() {
    start();
    // The new project is appended after the sample project.
    createProject("Zoo");
    assertEquals(list("Sample project", "Zoo"), projectLines());

    LinearLayoutRecordLineContainer zoo = line("Zoo");
    // A long click on Zoo's name starts the drag. The events below reach the sample project's line
    // with Zoo's container as local state.
    zoo.getTextViewProjectName().performLongClick();
    // ENTERED moves Zoo in front of the line it enters, and ENDED stores the new order. The store
    // happens on a worker thread, hence the call to awaitWrites.
    drag(line("Sample project"), android.view.DragEvent.ACTION_DRAG_ENTERED, zoo);
    drag(line("Sample project"), android.view.DragEvent.ACTION_DRAG_ENDED, zoo);
    awaitWrites();
    assertEquals(list("Zoo", "Sample project"), projectLines());

    restart();
    assertEquals(list("Zoo", "Sample project"), projectLines());
  }

  // ---------------------------------------------------------------- tasks in a record line

  @Test
  public void newTaskForTheEmptySlotThenHideItAndPickItAgain() {
    start();
    createProject("Garden");
    // A project without tasks shows exactly one empty slot.
    assertEquals(list(""), slots("Garden"));

    // With no hidden task in this project, tapping the empty slot goes straight to the new-task
    // dialog.
    tapSlot("Garden", "");
    // no hidden task to pick: the new-task dialog comes at once
    assertEquals(str(R.string.new_task_title), shadowOf(latestAlert()).getTitle().toString());
    typeInto(latestAlert(), "Digging");
    clickButton(AlertDialog.BUTTON_POSITIVE);
    String projectId = row(TimeRecorderProvider.Project.CONTENT_URI, "name=?", "Garden").getAsString("_id");
    // The new task is stored as shown, with state 0.
    assertEquals(0, (int) row(TimeRecorderProvider.Task.CONTENT_URI, "project_id=? AND name=?", projectId, "Digging").getAsInteger("state"));
    assertEquals(list("Digging"), slots("Garden"));

    tapSlot("Garden", "Digging");
    // Hiding sets the task's state to 1 and turns its slot back into the empty one.
    clickItem(str(R.string.m_task_hide));
    assertEquals(1, (int) row(TimeRecorderProvider.Task.CONTENT_URI, "name=?", "Digging").getAsInteger("state"));
    assertEquals(list(""), slots("Garden"));

    // A hidden task now exists, so the same tap opens a selection of hidden tasks instead of the
    // new-task dialog.
    tapSlot("Garden", "");
    checkElement("Digging");
    assertEquals(0, (int) row(TimeRecorderProvider.Task.CONTENT_URI, "name=?", "Digging").getAsInteger("state"));
    assertEquals(list("Digging"), slots("Garden"));

    restart();
    assertEquals(list("Digging"), slots("Garden"));
  }

  @Test
  public void replaceRecordingTaskByNewTaskHidesItAndStopsItsRecording() {
    start();
    // The slot order before the change; Review must take Meeting's place in it.
    List<String> before = slots("Sample project");
    record("Sample project", "Meeting");
    tapSlot("Sample project", "Meeting");
    clickItem(str(R.string.m_task_replace));
    typeInto(latestAlert(), "Review");
    clickButton(AlertDialog.BUTTON_POSITIVE);

    // Meeting is hidden, not deleted, so its row is still found, now with state 1.
    assertEquals(1, (int) row(TimeRecorderProvider.Task.CONTENT_URI, "name=?", "Meeting").getAsInteger("state"));
    List<String> expected = new ArrayList<>(before);
    expected.set(before.indexOf("Meeting"), "Review");
    // For example, [Meeting, Development, Planning] becomes [Review, Development, Planning].
    assertEquals(expected, slots("Sample project"));
    // the recording goes on with the new task
    assertEquals(1, EntryTimeline.getRecordingEntries().size());
    assertEquals("Review", EntryTimeline.getRecordingEntries().getFirst().getTask());
    String meetingId = row(TimeRecorderProvider.Task.CONTENT_URI, "name=?", "Meeting").getAsString("_id");
    // The running entry moved to Review, so none of Meeting's entries is still marked as
    // recording.
    assertTrue(rows(TimeRecorderProvider.Entry.CONTENT_URI, "task_id=? AND recording=1", meetingId).isEmpty());

    restart();
    assertTrue(slots("Sample project").contains("Review"));
    assertFalse(slots("Sample project").contains("Meeting"));
    assertEquals("Review", EntryTimeline.getRecordingEntries().getFirst().getTask());
  }

  @Test
  public void editTaskSettingsRenamesItAndStoresItsExtras() {
    start();
    tapSlot("Sample project", "Meeting");
    clickItem(str(R.string.m_task_settings));
    // The settings dialog holds several text fields, found in view-tree order. The assertions
    // below show that field 0 is the name, field 1 goes to extra_1 and field 3 to
    // include_location; field 2 is left as it was.
    List<EditText> fields = findAll(latestAlert().getWindow().getDecorView(), EditText.class);
    fields.get(0).setText("Standup");
    fields.get(1).setText("Room 4");
    fields.get(3).setText("15");
    clickButton(AlertDialog.BUTTON_POSITIVE);

    ContentValues task = row(TimeRecorderProvider.Task.CONTENT_URI, "name=?", "Standup");
    assertEquals("Room 4", task.getAsString("extra_1"));
    assertEquals(15, (int) task.getAsInteger("include_location"));
    // The task is renamed in place, so no row with the old name remains.
    assertTrue(rows(TimeRecorderProvider.Task.CONTENT_URI, "name=?", "Meeting").isEmpty());
    assertTrue(slots("Sample project").contains("Standup"));

    restart();
    assertTrue(slots("Sample project").contains("Standup"));
  }

  @Test
  public void favourTaskShowsItInTheFavouritesLineAndUnfavourRemovesIt() {
    start();
    tapSlot("Sample project", "Development");
    clickItem(str(R.string.m_task_add_to_favorites));
    // The restart means the favourites line is checked in a newly built screen.
    restart();
    // From the all-projects view, the line type button goes first to the favourites line.
    activity.findViewById(R.id.imageButtonRecordLineType).performClick();
    AppStart.idle();
    // slots(null) reads the line without a project, here the favourites.
    assertEquals(list("Development"), slots(null));

    tapSlot(null, "Development");
    clickItem(str(R.string.m_task_remove_from_favorites));
    assertEquals(list(), slots(null));
  }

  @Test
  public void cancellingTheManageFavouritesDialogKeepsTheFavourites() {
    start();
    tapSlot("Sample project", "Development");
    clickItem(str(R.string.m_task_add_to_favorites));
    activity.findViewById(R.id.imageButtonRecordLineType).performClick();
    AppStart.idle();
    assertEquals(list("Development"), slots(null));

    // In the favourites line, the name view opens the dialog for managing favourites; its negative
    // button cancels it.
    line(null).getTextViewProjectName().performClick();
    AppStart.idle();
    clickButton(AlertDialog.BUTTON_NEGATIVE);
    restart();
    assertEquals(list("Development"), slots(null));
  }

  @Test
  public void deactivatedTaskAsksBeforeRecordingAndCanBeActivatedAgain() {
    start();
    tapSlot("Sample project", "Planning");
    // Deactivating sets the task's active column to 0, but its slot is still shown.
    clickItem(str(R.string.m_task_deactivate));
    assertEquals(0, (int) row(TimeRecorderProvider.Task.CONTENT_URI, "name=?", "Planning").getAsInteger("active"));

    restart();
    slot("Sample project", "Planning").getRecordButton().performClick();
    AppStart.idle();
    // Recording an inactive task asks first, and nothing runs until the question is confirmed.
    assertEquals(str(R.string.record_with_inactive_task), message(latestAlert()));
    assertTrue(EntryTimeline.getRecordingEntries().isEmpty());
    clickButton(AlertDialog.BUTTON_POSITIVE);
    assertEquals("Planning", EntryTimeline.getRecordingEntries().getFirst().getTask());

    tapSlot("Sample project", "Planning");
    clickItem(str(R.string.m_task_activate));
    assertEquals(1, (int) row(TimeRecorderProvider.Task.CONTENT_URI, "name=?", "Planning").getAsInteger("active"));
  }

  @Test
  public void deleteTaskWithItsEntriesStopsItsRecording() {
    start();
    String taskId = row(TimeRecorderProvider.Task.CONTENT_URI, "name=?", "Meeting").getAsString("_id");
    record("Sample project", "Meeting");
    // The count is taken after recording, so it includes the entry just started; the message below
    // must show this same number.
    int entries = rows(TimeRecorderProvider.Entry.CONTENT_URI, "task_id=?", taskId).size();
    assertTrue(entries > 1);
    tapSlot("Sample project", "Meeting");
    clickItem(str(R.string.m_task_delete));
    // The question names the number of entries that the delete will remove along with the task.
    assertEquals(str(R.string.delete_entries_of_task).replace("{0}", String.valueOf(entries)), message(latestAlert()));
    clickButton(AlertDialog.BUTTON_POSITIVE);

    assertTrue(rows(TimeRecorderProvider.Task.CONTENT_URI, "_id=?", taskId).isEmpty());
    assertTrue(rows(TimeRecorderProvider.Entry.CONTENT_URI, "task_id=?", taskId).isEmpty());
    assertTrue(EntryTimeline.getRecordingEntries().isEmpty());
    assertFalse(slots("Sample project").contains("Meeting"));

    restart();
    assertFalse(slots("Sample project").contains("Meeting"));
  }

  @Test
  public void reorderTasksByDragAndDropKeepsTheOrderAfterRestart() {
    start();
    List<String> order = new ArrayList<>(slots("Sample project"));
    String last = order.get(order.size() - 1);
    // The last slot is dragged onto the first one.
    View dragged = slot("Sample project", last).getTextViewTaskSlot();
    View target = slot("Sample project", order.get(0)).getTextViewTaskSlot();
    dragged.performLongClick();
    drag(target, android.view.DragEvent.ACTION_DRAG_ENTERED, dragged);
    drag(target, android.view.DragEvent.ACTION_DRAG_ENDED, dragged);
    awaitWrites();
    // The expected order has the last slot moved to the front and the others shifted back by one,
    // e.g. [A, B, C] becomes [C, A, B].
    order.remove(last);
    order.add(0, last);
    assertEquals(order, slots("Sample project"));

    restart();
    assertEquals(order, slots("Sample project"));
  }

  // ---------------------------------------------------------------- record view options

  @Test
  public void lineTypeButtonSwitchesBetweenAllFavouritesAndRecentlyUsed() {
    start();
    record("Sample project", "Meeting");
    // The second tap stops the recording, and a stopped task counts as recently used.
    record("Sample project", "Meeting"); // stopped: now recently used
    View lineType = activity.findViewById(R.id.imageButtonRecordLineType);

    // The first click leads to favourites: no project lines, and no favourite slots yet. The
    // second click leads to the recently used line.
    lineType.performClick();
    AppStart.idle();
    assertEquals(list(), projectLines());
    assertEquals(list(), slots(null)); // no favourites yet
    lineType.performClick();
    AppStart.idle();
    assertEquals(list("Meeting"), slots(null));

    // The chosen line type is kept, so the new screen opens on the recently used tasks again.
    restart();
    assertEquals(list("Meeting"), slots(null));
    // From recently used, the next click returns to all projects.
    activity.findViewById(R.id.imageButtonRecordLineType).performClick();
    AppStart.idle();
    assertEquals(list("Sample project"), projectLines());

    // without the favourites line the button goes to the recently used tasks at once
    android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("recordview_show_favorite_tasks", false).commit();
    activity.findViewById(R.id.imageButtonRecordLineType).performClick();
    AppStart.idle();
    assertEquals(list("Meeting"), slots(null));
  }

  @Test
  public void switchingTheLineTypeLeavesNoListenersOfTheDroppedLinesOnTheTimeline() {
    start();
    record("Sample project", "Meeting");
    record("Sample project", "Meeting");
    // The listener count in the all-projects view, taken before the cycle.
    int listeners = timelineListeners();
    View lineType = activity.findViewById(R.id.imageButtonRecordLineType);

    // Three clicks make a full cycle back to all projects: all, then favourites, then recently
    // used, then all. Lines dropped on the way must have removed their listeners, or the count
    // would grow.
    for (int click = 0; click < 3; click++) { // all, favourites, recently used, all
      lineType.performClick();
      AppStart.idle();
    }
    assertEquals(list("Sample project"), projectLines());
    assertEquals(listeners, timelineListeners());
  }

  @Test
  public void recentlyUsedCountIsStoredAndANonNumberIsRefused() {
    start();
    for (String task : list("Meeting", "Development", "Planning")) {
      // Each task is started in turn, and each start must flip that slot's state (see record()).
      record("Sample project", task);
    }
    // Stopping Planning makes it the newest entry, so the recently used order is newest first:
    // Planning, Development, Meeting.
    record("Sample project", "Planning");
    View lineType = activity.findViewById(R.id.imageButtonRecordLineType);
    // Two long clicks lead to the recently used line, as the slots read below show.
    lineType.performLongClick();
    lineType.performLongClick();
    AppStart.idle();
    assertEquals(list("Planning", "Development", "Meeting"), slots(null));

    line(null).getTextViewProjectName().performClick();
    // The name view of the recent line opens a plain Dialog, not an AlertDialog, holding the
    // maximum count.
    Dialog dialog = ShadowDialog.getLatestDialog();
    ((TextView) dialog.findViewById(R.id.max_task_count_value)).setText("2");
    // A valid number closes the dialog and cuts the list to the two most recent tasks.
    dialog.findViewById(R.id.ok_button).performClick();
    AppStart.idle();
    assertFalse(dialog.isShowing());
    assertEquals(list("Planning", "Development"), slots(null));

    line(null).getTextViewProjectName().performClick();
    Dialog again = ShadowDialog.getLatestDialog();
    ((TextView) again.findViewById(R.id.max_task_count_value)).setText("two");
    // Text that is not a number is refused: the dialog stays open, and the stored count is left at
    // 2.
    again.findViewById(R.id.ok_button).performClick();
    assertTrue(again.isShowing());
    restart();
    // The count lives in the activity's own preferences; 5 is only the fallback used when it is
    // absent.
    assertEquals(2, activity.getPreferences(0).getInt("recent_used_tasks_max_number", 5));
    assertEquals(list("Planning", "Development"), slots(null));
  }

  @Test
  public void searchShowsOnlyMatchingTaskSlotsUntilCleared() {
    start();
    // The search icon shows the search field.
    activity.findViewById(R.id.image_view_search).performClick();
    AppStart.idle();
    EditText search = activity.findViewById(R.id.editTextSearch);
    assertTrue(search.isShown());
    search.requestFocus();
    // The filter "PLAN" matches "Planning", so the match ignores case.
    search.setText("PLAN");
    AppStart.idle();
    assertEquals(list("Planning"), slots("Sample project"));

    activity.findViewById(R.id.imageViewClearSearch).performClick();
    AppStart.idle();
    assertFalse(search.isShown());
    // Clearing hides the field again and brings all three slots back.
    assertEquals(3, slots("Sample project").size());
  }

  @Test
  public void collapsedTaskSlotsStayCollapsedAfterRestartUntilExpanded() {
    start();
    // Tapping the project line collapses its task slots, and this state is stored.
    line("Sample project").getTextViewProjectLine().performClick();
    assertFalse(line("Sample project").getRecordLine().isShown());

    restart();
    assertFalse(line("Sample project").getRecordLine().isShown());
    line("Sample project").getTextViewProjectLine().performClick();
    assertTrue(line("Sample project").getRecordLine().isShown());
    restart();
    assertTrue(line("Sample project").getRecordLine().isShown());
  }

  @Test
  public void overallRecordLineSizeAndZoomAreKeptAfterRestart() {
    start();
    RecordLineGroup group = activity.getRecordLineGroup();
    assertTrue(group.getOverallRecordLine().isShown());
    View viewMode = activity.findViewById(R.id.imageButtonEntryBarViewMode);
    // The view mode button cycles the layout. Large shows the overall record line with no project
    // lines; the next click gives small.
    viewMode.performClick(); // large: the overall record line without the record lines
    assertTrue(group.getOverallRecordLine().isShown());
    assertNull(line("Sample project"));
    viewMode.performClick(); // small
    assertTrue(group.getOverallRecordLineSmall().isShown());
    assertFalse(group.getOverallRecordLine().isShown());
    assertTrue(line("Sample project").isShown());

    activity.findViewById(R.id.imageButtonManageView).performClick();
    AppStart.idle();
    // The zoom entry of the manage-view list shows a seek bar in the record line group.
    clickItem(str(R.string.tra_zoom));
    int height = slot("Sample project", "Meeting").getRecordButton().getMinHeight();
    // Progress 20 means zoom 2, so a slot's minimum height doubles, e.g. from h to 2h.
    find(group, android.widget.SeekBar.class).setProgress(20); // zoom 2
    AppStart.idle();
    assertEquals(2 * height, slot("Sample project", "Meeting").getRecordButton().getMinHeight());

    // The zoom is reset between stop and start, so the doubled height after starting must have
    // been read back from storage, not from the static.
    stop();
    DisplayUtils.setZoomFactor(1f); // the zoom is held by the process, which may end with the app
    start();
    assertTrue(activity.getRecordLineGroup().getOverallRecordLineSmall().isShown());
    assertFalse(activity.getRecordLineGroup().getOverallRecordLine().isShown());
    assertEquals(2 * height, slot("Sample project", "Meeting").getRecordButton().getMinHeight());
  }

  // ---------------------------------------------------------------- domains and admin rights

  @Test
  public void domainFilterLimitsRecordLinesTimelineAndReport() {
    // The data is inserted before the first launch, so the screen opens on the two domains'
    // projects only.
    String teamId = teamData();
    start();
    assertEquals(list("Home project", "Team project"), projectLines());

    // The filter dialog lists the domains with ticks; Home is unticked and the choice is
    // confirmed.
    activity.findViewById(R.id.imageButtonToggleDomiansFilter).performClick();
    AppStart.idle();
    clickItem("Home"); // untick
    clickButton(AlertDialog.BUTTON_POSITIVE);
    assertEquals(list("Team project"), projectLines());
    // The filter also limits the timeline and the report, whose categories read "domain - project
    // - task".
    assertEquals(list("Support"), timelineTasks());
    assertEquals(java.util.Collections.singleton("Team - Team project - Support"), reportTasks());

    restart();
    assertEquals(list("Team project"), projectLines());
    assertEquals(list("Support"), timelineTasks());
    // a new project goes into the domain shown
    createProject("Team sub");
    // A project created while the filter is set is given the team domain's domain_id.
    assertEquals(teamId, row(TimeRecorderProvider.Project.CONTENT_URI, "name=?", "Team sub").getAsString("domain_id"));

    activity.findViewById(R.id.imageButtonToggleDomiansFilter).performClick();
    AppStart.idle();
    // The neutral button shows all domains again: three projects and both domains' entries.
    clickButton(AlertDialog.BUTTON_NEUTRAL); // all
    assertEquals(3, projectLines().size());
    assertEquals(2, timelineTasks().size());
  }

  @Test
  public void domainInfoShowsNameAdminsAndSyncNote() {
    teamData();
    start();
    activity.findViewById(R.id.imageButtonToggleDomiansFilter).performClick();
    AppStart.idle();
    android.widget.ListView domains = latestAlert().getListView();
    // The long click on row 1 (Team, given sort_order 1 in teamData) opens the domain's actions.
    domains.getOnItemLongClickListener().onItemLongClick(domains, null, 1, 1); // "Team"
    AppStart.idle();
    clickItem(str(R.string.tra_domain_info));

    Dialog info = ShadowDialog.getLatestDialog();
    assertEquals("Team", ((TextView) info.findViewById(R.id.domain_name_value)).getText().toString());
    // The stored semicolon-separated admin_info is shown with one admin per line.
    assertEquals("boss@example.com\nlead@example.com", ((TextView) info.findViewById(R.id.domain_admin_value)).getText().toString().trim());
    // The team domain was stored with sync_state 2, which shows the active sync note.
    assertEquals(str(R.string.domain_sync_note_value_active), ((TextView) info.findViewById(R.id.domain_note_value)).getText().toString());
  }

  @Test
  public void onlyAdminsOfASyncedDomainAddAndDeleteItsTasksAndProjects() {
    teamData();
    // This sets the current user's sync account, which is not among the team domain's admins; the
    // team's tasks and projects then refuse deletes and additions.
    AppStart.context().getSharedPreferences("TimeRecorderActivity", 0).edit().putString("syncServiceSyncEmailAccount", "me@example.com").commit();
    start();

    tapSlot("Team project", "Support");
    clickItem(str(R.string.m_task_delete));
    assertEquals(str(R.string.not_owner__not_able_to_delete_task), message(latestAlert()));
    line("Team project").getTextViewProjectName().performClick();
    clickItem(str(R.string.m_project_delete));
    assertEquals(str(R.string.not_owner__not_able_to_delete_project), message(latestAlert()));
    line("Team project").getTextViewProjectName().performClick();
    clickItem(str(R.string.m_project_add_task));
    assertEquals(str(R.string.not_owner__not_able_to_add_task), message(latestAlert()));
    // The refused actions leave the team project and its single slot unchanged.
    assertEquals(1, rows(TimeRecorderProvider.Project.CONTENT_URI, "name=?", "Team project").size());
    assertEquals(list("Support"), slots("Team project"));

    // the own domain, which is not synced, stays the user's
    tapSlot("Home project", "Chores");
    clickItem(str(R.string.m_task_delete));
    assertEquals(str(R.string.delete_entries_of_task_title), shadowOf(latestAlert()).getTitle().toString());
  }

  // ---------------------------------------------------------------- helpers

  private TimeRecorderActivity start() {
    // Threads started by the launch, such as the sample import, are joined first; idle then runs
    // what they posted, so the first assertions see the stored data.
    controller = AppStart.launch();
    awaitWrites();
    AppStart.idle();
    activity = controller.get();
    return activity;
  }

  private TimeRecorderActivity restart() {
    // The new screen loads everything again from the database, which is what the tests' checks
    // after restart depend on.
    stop();
    return start();
  }

  /**
   * Ends the screen as Android does: what was posted before the pause still runs while the screen
   * exists; after onDestroy nothing is run, as no screen is left to take it.
   */
  private void stop() {
    pause();
    // The screen is destroyed and the controller dropped, so leaveTheApp does not pause it a
    // second time.
    controller.stop().destroy();
    controller = null;
    // Writes started while stopping are joined before the next start or query.
    awaitWrites();
  }

  private void pause() {
    // The timer thread is read before pausing because the pause ends it; idle afterwards runs a
    // tick it may have posted.
    Thread timer = timerThread(controller.get());
    controller.pause();
    join(timer); // its last tick may still be posted
    AppStart.idle();
  }

  /** Waits for the program's own worker threads (sample import, order writes). */
  private static void awaitWrites() {
    // getAllStackTraces gives every live thread. Only non-daemon threads with Java's default
    // names, "Thread-" followed by a number, are joined; differently named threads are left alone.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (!thread.isDaemon() && thread.getName().matches("Thread-\\d+")) {
        join(thread);
      }
    }
  }

  private static void join(Thread thread) {
    try {
      if (thread != null) {
        // Waits at most 5 seconds; a thread still running after that does not fail the test here.
        thread.join(5000);
      }
    } catch (InterruptedException e) {
      // An interrupted wait becomes a test failure.
      throw new AssertionError(e);
    }
  }

  /** How many listeners the timeline holds, for all its properties. */
  private int timelineListeners() {
    try {
      // The private PropertyChangeSupport of the timeline is read by reflection.
      // getPropertyChangeListeners also returns listeners registered for named properties, so
      // every listener is counted.
      java.lang.reflect.Field support = EntryTimeline.class.getDeclaredField("propertyChangeSupport");
      support.setAccessible(true);
      return ((java.beans.PropertyChangeSupport) support.get(activity.getOverallEntryTimeline())).getPropertyChangeListeners().length;
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** The thread of the screen's update timer, which ends after onPause. */
  private static Thread timerThread(TimeRecorderActivity activity) {
    try {
      // The private thread field of the timeline's Timer is read; a null value is accepted by
      // join().
      java.lang.reflect.Field thread = ch.talnofen.tm.androidtimerecorder.util.Timer.class.getDeclaredField("thread");
      thread.setAccessible(true);
      return (Thread) thread.get(activity.getOverallEntryTimeline().getTimer());
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private String str(int id) {
    // Strings come from the app context, so they match the texts that the screens show.
    return AppStart.context().getString(id);
  }

  private static List<String> list(String... values) {
    // Arrays.asList gives a fixed-size list; List.equals still compares it element by element with
    // the helpers' ArrayLists.
    return java.util.Arrays.asList(values);
  }

  private static AlertDialog latestAlert() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static void clickButton(int which) {
    clickButton(latestAlert(), which);
  }

  private static void clickButton(AlertDialog dialog, int which) {
    // The dialog must still be showing, so a button on a closed dialog fails the test instead of
    // passing quietly.
    assertTrue(dialog.isShowing());
    dialog.getButton(which).performClick();
    AppStart.idle();
  }

  private void clickPopupItem(int titleId) {
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    for (int i = 0; i < popup.getMenu().size(); i++) {
      // Items are matched by shown title, so their order in the popup does not matter.
      if (popup.getMenu().getItem(i).getTitle().toString().equals(str(titleId))) {
        // The popup's own listener, read from its shadow, is called with the item, as a tap on
        // that item would do.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
        AppStart.idle();
        return;
      }
    }
    throw new AssertionError("no popup item " + str(titleId));
  }

  /** Taps the row of the latest list dialog whose text is the given one. */
  private static void clickItem(String text) {
    AlertDialog dialog = latestAlert();
    ListAdapter adapter = dialog.getListView().getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      Object item = adapter.getItem(i);
      // Section list adapters hold Item objects, which are compared by title; other rows are
      // compared by their string form.
      String itemText = item instanceof Item ? ((Item) item).getTitle() : String.valueOf(item);
      if (itemText.equals(text)) {
        // The first matching row is clicked through the dialog's shadow, which runs the dialog's
        // item click handling.
        shadowOf(dialog).clickOnItem(i);
        AppStart.idle();
        return;
      }
    }
    throw new AssertionError("no item " + text);
  }

  private static void clickItem(int position) {
    shadowOf(latestAlert()).clickOnItem(position);
    AppStart.idle();
  }

  private static void typeInto(Dialog dialog, String text) {
    // This is the first text field in a depth-first walk of the dialog's window.
    EditText editText = find(dialog.getWindow().getDecorView(), EditText.class);
    editText.setText(text);
  }

  private static <T extends View> T find(View root, Class<T> type) {
    List<T> found = findAll(root, type);
    // Gives null when no view of the type exists under the root.
    return found.isEmpty() ? null : found.get(0);
  }

  /**
   * The walk is depth-first pre-order: a parent comes before its children, and children come in
   * index order. The results therefore follow the layout's top-to-bottom order. A null root gives
   * an empty list.
   */
  private static <T extends View> List<T> findAll(View root, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(root)) {
      found.add(type.cast(root));
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
      }
    }
    return found;
  }

  /**
   * A domain of one's own with a project "Home project" (task "Chores") and a team domain as a sync
   * stores it, with admins, a project "Team project" (task "Support"); each task has an entry today.
   * Returns the team domain's id.
   */
  private static String teamData() {
    // A last_change value for now in the database's date format.
    String now = ch.talnofen.tm.androidtimerecorder.util.DateUtil.getDatabaseFormatDateString(new java.util.Date());
    long hour = 3600000L;
    // The entries lie in the past hours: Home's runs from 3 to 2 hours ago, and Team's from 2 to 1
    // hour ago.
    long start = System.currentTimeMillis() - 3 * hour;
    // Each row holds a name, an admin_info list (none for Home) and a sync_state: 0 for Home, 2
    // for Team.
    String[][] domains = {{"Home", null, "0"}, {"Team", "boss@example.com;lead@example.com", "2"}};
    String teamId = null;
    for (int i = 0; i < domains.length; i++) {
      String domainId = java.util.UUID.randomUUID().toString();
      ContentValues domain = new ContentValues();
      domain.put("_id", domainId);
      domain.put("name", domains[i][0]);
      domain.put("pwd_check", "");
      domain.put("admin_info", domains[i][1]);
      domain.put("sync_state", Integer.parseInt(domains[i][2]));
      // sort_order i puts Home before Team, both in the record lines and as rows 0 and 1 of the
      // domain dialog.
      domain.put("sort_order", i);
      domain.put("last_change", now);
      insert(TimeRecorderProvider.Domain.CONTENT_URI, domain);
      ContentValues project = new ContentValues();
      String projectId = java.util.UUID.randomUUID().toString();
      project.put("_id", projectId);
      project.put("domain_id", domainId);
      // This gives the project names "Home project" and "Team project".
      project.put("name", domains[i][0] + " project");
      project.put("sort_order", i);
      project.put("sync_state", Integer.parseInt(domains[i][2]));
      project.put("last_change", now);
      insert(TimeRecorderProvider.Project.CONTENT_URI, project);
      ContentValues task = new ContentValues();
      String taskId = java.util.UUID.randomUUID().toString();
      task.put("_id", taskId);
      task.put("project_id", projectId);
      task.put("name", i == 0 ? "Chores" : "Support");
      task.put("sync_state", Integer.parseInt(domains[i][2]));
      task.put("last_change", now);
      insert(TimeRecorderProvider.Task.CONTENT_URI, task);
      ContentValues entry = new ContentValues();
      entry.put("_id", java.util.UUID.randomUUID().toString());
      entry.put("project_id", projectId);
      entry.put("task_id", taskId);
      entry.put("entry_start", start + i * hour);
      entry.put("entry_end", start + (i + 1) * hour);
      // The time zone offset in milliseconds at the entry's start, from the default time zone.
      entry.put("timezone_offset", java.util.TimeZone.getDefault().getOffset(start));
      entry.put("task_detail", "");
      entry.put("last_change", now);
      insert(TimeRecorderProvider.Entry.CONTENT_URI, entry);
      // Overwritten on each pass, so after the loop this holds the last domain's id, that of Team.
      teamId = domainId;
    }
    return teamId;
  }

  private static void insert(Uri uri, ContentValues values) {
    // ContentResolver.insert returns null when no row was made, which fails the test here.
    assertNotNull(AppStart.context().getContentResolver().insert(uri, values));
  }

  /** The task names of the entries the timeline draws. */
  private List<String> timelineTasks() {
    EntryTimeline timeline = activity.getOverallEntryTimeline();
    List<String> tasks = new ArrayList<>();
    // The timeline's entries are copied into a list and sorted by project before their task names
    // are read.
    for (ch.talnofen.tm.androidtimerecorder.model.Entry entry : timeline.getEntriesSortedByProject(new ArrayList<>(timeline.getEntries(0)), true)) {
      tasks.add(entry.getTask());
    }
    return tasks;
  }

  /** The tasks the report's chart shows, as "domain - project - task". */
  private java.util.Set<String> reportTasks() {
    // This is the chart of the first ChartView found in the summary report view.
    return find(activity.getSummaryReportView(), ch.talnofen.tm.androidtimerecorder.chart.ChartView.class).getDataset().getCategories();
  }

  /** Creates a project without tasks through the "+" button. */
  private void createProject(String name) {
    activity.findViewById(R.id.imageButtonEntryBarAdd).performClick();
    clickPopupItem(R.string.new_project);
    typeInto(latestAlert(), name);
    clickButton(AlertDialog.BUTTON_POSITIVE);
    // This confirms the task choice dialog with nothing ticked.
    clickButton(AlertDialog.BUTTON_POSITIVE);
  }

  /** The slot of the task in the project's record line (null: the favourites or recent line). */
  private RecordLine.RecordButtonLinearLayout slot(String projectName, String taskName) {
    // A missing line gives findAll a null root and so no slots, which ends in the "no slot"
    // failure.
    for (RecordLine.RecordButtonLinearLayout slot : findAll(line(projectName), RecordLine.RecordButtonLinearLayout.class)) {
      // An empty slot's name is "", so slot(project, "") finds the empty slot.
      if (taskName.equals(taskName(slot))) {
        return slot;
      }
    }
    throw new AssertionError("no slot " + taskName);
  }

  /** Taps the record button of the task's slot: starts or stops its recording. */
  private void record(String projectName, String taskName) {
    RecordLine.RecordButtonLinearLayout slot = slot(projectName, taskName);
    // The state is read before the tap, so the assertion can check that the tap flipped it.
    boolean recording = slot.isRecording();
    slot.getRecordButton().performClick();
    AppStart.idle();
    assertEquals(!recording, slot.isRecording());
  }

  /** Taps the task slot itself. */
  private void tapSlot(String projectName, String taskName) {
    View slotView = slot(projectName, taskName).getTextViewTaskSlot();
    slotView.performClick();
    AppStart.idle();
  }

  /** The project names of the record lines shown, top to bottom. */
  private List<String> projectLines() {
    List<String> names = new ArrayList<>();
    for (LinearLayoutRecordLineContainer line : findAll(activity.getRecordLineGroup(), LinearLayoutRecordLineContainer.class)) {
      // Lines without a project, such as the favourites or recent line, are skipped.
      if (line.getRecordLine().getProject() != null) {
        names.add(line.getRecordLine().getProject().getName());
      }
    }
    return names;
  }

  /** The text of the record view's no-projects hint, or null when it is not shown. */
  private String noProjectsHint() {
    TextView hint = activity.getRecordLineGroup().findViewById(R.id.textViewNoProjects);
    // findViewById gives null when the hint is not in the group.
    return hint == null ? null : hint.getText().toString();
  }

  private static String message(AlertDialog dialog) {
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }

  /** Ticks the row with the given name in the latest element selection dialog. */
  private static void checkElement(String name) {
    AlertDialog dialog = latestAlert();
    ListAdapter adapter = dialog.getListView().getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      // Each row view is built by the adapter with no recycled view, and its check box is then
      // clicked.
      View row = adapter.getView(i, null, dialog.getListView());
      TextView text = row.findViewById(R.id.text1);
      if (text != null && name.equals(text.getText().toString())) {
        row.findViewById(R.id.checkbox_select_item).performClick();
        AppStart.idle();
        return;
      }
    }
    throw new AssertionError("no element " + name);
  }

  /** Hands a drag event to the view's drag handler, as the window does while the user drags. */
  private static void drag(View target, int action, Object localState) {
    try {
      java.lang.reflect.Method obtain = null;
      for (java.lang.reflect.Method method : android.view.DragEvent.class.getDeclaredMethods()) {
        // Of the obtain overloads, the one with the most parameters is taken; its arguments are
        // then filled by type alone.
        if (method.getName().equals("obtain") && (obtain == null || method.getParameterCount() > obtain.getParameterCount())) {
          obtain = method;
        }
      }
      Object[] args = new Object[obtain.getParameterCount()];
      boolean actionSet = false;
      for (int i = 0; i < args.length; i++) {
        Class<?> type = obtain.getParameterTypes()[i];
        if (type == int.class) {
          // The first int parameter takes the action, and any later int parameters take 0.
          args[i] = actionSet ? 0 : action;
          actionSet = true;
        } else if (type == float.class) {
          args[i] = 0f;
        } else if (type == boolean.class) {
          args[i] = false;
        } else if (type == Object.class) {
          // Object parameters take the local state the handler reads back; parameters of other
          // reference types stay null.
          args[i] = localState;
        }
      }
      obtain.setAccessible(true);
      Object event = obtain.invoke(null, args);
      // View's hidden callDragEventHandler delivers the event to the view's drag handling without
      // a real drag.
      java.lang.reflect.Method handler = View.class.getDeclaredMethod("callDragEventHandler", android.view.DragEvent.class);
      handler.setAccessible(true);
      handler.invoke(target, event);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    AppStart.idle();
  }

  /** The record line shown for the project (null: the favourites or recent line), or null. */
  private LinearLayoutRecordLineContainer line(String projectName) {
    for (LinearLayoutRecordLineContainer line : findAll(activity.getRecordLineGroup(), LinearLayoutRecordLineContainer.class)) {
      Project project = line.getRecordLine().getProject();
      // A null name matches the line with no project; otherwise the project names must be equal.
      if (projectName == null ? project == null : project != null && project.getName().equals(projectName)) {
        return line;
      }
    }
    return null;
  }

  /** The task slots shown in the project's record line, in order; an empty slot gives "". */
  private List<String> slots(String projectName) {
    List<String> names = new ArrayList<>();
    for (RecordLine.RecordButtonLinearLayout slot : findAll(line(projectName), RecordLine.RecordButtonLinearLayout.class)) {
      // Only visible slots are listed, so slots hidden by a search filter are left out.
      if (slot.getVisibility() == View.VISIBLE) {
        names.add(taskName(slot));
      }
    }
    return names;
  }

  /** The task a slot shows (the slot view class is private to RecordLine). */
  private static Task task(RecordLine.RecordButtonLinearLayout slot) {
    try {
      View slotView = slot.getTextViewTaskSlot();
      // The slot view's class and its superclasses are searched for the first field of type Task;
      // a null value there means an empty slot.
      for (Class<?> c = slotView.getClass(); c != null; c = c.getSuperclass()) {
        for (java.lang.reflect.Field field : c.getDeclaredFields()) {
          if (field.getType() == Task.class) {
            field.setAccessible(true);
            return (Task) field.get(slotView);
          }
        }
      }
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
    throw new AssertionError("no task field");
  }

  private static String taskName(RecordLine.RecordButtonLinearLayout slot) {
    // Each of the two calls does the reflective lookup again.
    return task(slot) == null ? "" : task(slot).getTask();
  }

  private static List<ContentValues> rows(Uri uri, String selection, String... args) {
    List<ContentValues> rows = new ArrayList<>();
    // try-with-resources closes the cursor; a null selection returns every row.
    try (Cursor cursor = AppStart.context().getContentResolver().query(uri, null, selection, args, null)) {
      while (cursor.moveToNext()) {
        ContentValues values = new ContentValues();
        // DatabaseUtils stores each column as a string (blobs as bytes); getAsInteger converts
        // back when read.
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        rows.add(values);
      }
    }
    return rows;
  }

  private static ContentValues row(Uri uri, String selection, String... args) {
    List<ContentValues> rows = rows(uri, selection, args);
    // Exactly one match is required, so both no match and duplicates fail.
    assertEquals(1, rows.size());
    return rows.get(0);
  }
}
