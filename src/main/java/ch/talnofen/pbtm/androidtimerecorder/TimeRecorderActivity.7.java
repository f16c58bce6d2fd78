package ch.talnofen.pbtm.androidtimerecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import ch.talnofen.pbtm.androidtimerecorder.errorreporting.ErrorReportExceptionHandler;
import ch.talnofen.pbtm.androidtimerecorder.model.Entry;
import ch.talnofen.pbtm.androidtimerecorder.model.PredefinedEntry;
import ch.talnofen.pbtm.androidtimerecorder.model.Project;
import ch.talnofen.pbtm.androidtimerecorder.util.DateUtil;
import ch.talnofen.pbtm.androidtimerecorder.util.EntryContainerList;
import ch.talnofen.pbtm.androidtimerecorder.util.Logger;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimeRecorderActivity extends Activity {
	private ErrorReportExceptionHandler errorReportExceptionHandler;

	@NotNull
	private ViewAnimator viewSwitcher;

	@NotNull
	private TranslateAnimation nextTimelineInAnimation;
	@NotNull
	private TranslateAnimation nextTimelineOutAnimation;

	@NotNull
	private TranslateAnimation previousTimelineInAnimation;
	@NotNull
	private TranslateAnimation previousTimelineOutAnimation;

	@NotNull
	private TranslateAnimation recordToTimelineInAnimation;
	@NotNull
	private TranslateAnimation recordToTimelineOutAnimation;

	@NotNull
	private TranslateAnimation timelineToRecordInAnimation;
	@NotNull
	private TranslateAnimation timelineToRecordOutAnimation;

	@NotNull
	private EntryTimelineControl entryTimelineControl;

	@NotNull
	private RecordLineGroup recordLineGroup;

	public void showPreviousTimeline() {
		EntryTimeline focusedTimeline = entryTimelineControl.getFocusedTimeline();
		int index = entryTimelineControl.getVisibleTimelines().indexOf(focusedTimeline);
		// Adding the size before the modulo keeps the result non-negative. For example, index 0
		// with 3 timelines gives (0 - 1 + 3) % 3 = 2, which wraps to the last one. At least one
		// visible timeline is required, since a size of 0 divides by zero.
		int nextIndex =
				(index - 1 + entryTimelineControl.getVisibleTimelines().size()) % entryTimelineControl.getVisibleTimelines().size();

		EntryTimeline previousTimeline = entryTimelineControl.getVisibleTimelines().get(nextIndex);
		long currentSelectedDayMillis = entryTimelineControl.getCurrentTime();
		Entry selectedEntry = previousTimeline.getSelectedEntry();
		// A selection from a day other than the one shown is dropped, so the target timeline never
		// highlights an entry that is off screen.
		if (selectedEntry != null) {
			if (!DateUtil.isSameDay(selectedEntry.getEntryStart(), currentSelectedDayMillis)) {
				previousTimeline.setSelectedEntry(null);
			}
		}
		entryTimelineControl.setFocusedTimeline(entryTimelineControl.getVisibleTimelines().get(nextIndex));
		entryTimelineControl.notifyContentChanged();

		viewSwitcher.setInAnimation(previousTimelineInAnimation);
		viewSwitcher.setOutAnimation(previousTimelineOutAnimation);
		// The child index must equal the timeline's position in the visible list, so the children
		// of viewSwitcher have to be kept in the same order as that list.
		viewSwitcher.setDisplayedChild(entryTimelineControl.getVisibleTimelines().indexOf(entryTimelineControl.getFocusedTimeline()));
	}

	public void showNextTimeline() {
		EntryTimeline focusedTimeline = entryTimelineControl.getFocusedTimeline();
		int index = entryTimelineControl.getVisibleTimelines().indexOf(focusedTimeline);
		// Wraps from the last timeline back to the first. For example, index 2 of 3 gives 0.
		int nextIndex = (index + 1) % entryTimelineControl.getVisibleTimelines().size();

		EntryTimeline nextTimeline = entryTimelineControl.getVisibleTimelines().get(nextIndex);
		long currentSelectedDayMillis = entryTimelineControl.getCurrentTime();
		Entry selectedEntry = nextTimeline.getSelectedEntry();
		if (selectedEntry != null) {
			if (!DateUtil.isSameDay(selectedEntry.getEntryStart(), currentSelectedDayMillis)) {
				nextTimeline.setSelectedEntry(null);
			}
		}
		entryTimelineControl.setFocusedTimeline(nextTimeline);
		entryTimelineControl.notifyContentChanged();

		viewSwitcher.setInAnimation(nextTimelineInAnimation);
		viewSwitcher.setOutAnimation(nextTimelineOutAnimation);
		viewSwitcher.setDisplayedChild(entryTimelineControl.getVisibleTimelines().indexOf(entryTimelineControl.getFocusedTimeline()));
	}

	public void editEntry(@NotNull Entry entry, boolean recording, boolean showToast) {
		Logger.info("TimeRecorderActivity", "editEntry entry = " + entry);

		// The entry is handed over through DataMediator as well as through the extras below.
		DataMediator.INSTANCE.setEditingEntry(entry);

		Intent intent = new Intent(this, TimeRecorderEditEntryActivity.class);

		intent.putExtra("title", entry.getProject().getTitle());
		intent.putExtra("_id", entry.getProject().getProjectID());
		intent.putExtra("entry_start", entry.getEntryStart());
		intent.putExtra("entry_end", entry.getEntryEnd());
		intent.putExtra("task", entry.getTask());
		intent.putExtra("task_detail", entry.getTaskdetail());
		intent.putExtra("recording", recording);
		intent.putExtra("show_toast", showToast);

		// Request code 124 marks an edit while recording and 123 a plain edit, so the two results
		// can be told apart.
		if (recording) {
			startActivityForResult(intent, 124);
		} else {
			startActivityForResult(intent, 123);
		}
	}

	/**
	 * If no visible timeline belongs to the project, the displayed view stays the same, but the
	 * button bar is still removed.
	 */
	public void showHistoryTimeline(@NotNull Project project) {
		ArrayList<EntryTimeline> timelines = entryTimelineControl.getVisibleTimelines();
		for (int i = 0, timelinesSize = timelines.size(); i < timelinesSize; i++) {
			EntryTimeline entryTimeline = timelines.get(i);
			if (entryTimeline.getProject().equals(project)) {
				viewSwitcher.setInAnimation(recordToTimelineInAnimation);
				viewSwitcher.setOutAnimation(recordToTimelineOutAnimation);
				entryTimelineControl.setFocusedTimeline(entryTimeline);
				entryTimelineControl.notifyContentChanged();
				viewSwitcher.setDisplayedChild(i);
				break;
			}
		}
		recordLineGroup.getOverallRecordLine().removeButtonBar();
	}

	public void showRecordLine(@NotNull Project project) {
		// The record line is the child right after all timelines, at index size(). The animation
		// runs only when that child is not already on screen.
		if (viewSwitcher.getDisplayedChild() != entryTimelineControl.getVisibleTimelines().size()) {
			viewSwitcher.setInAnimation(timelineToRecordInAnimation);
			viewSwitcher.setOutAnimation(timelineToRecordOutAnimation);
			viewSwitcher.setDisplayedChild(entryTimelineControl.getVisibleTimelines().size());
		}
		recordLineGroup.ensureProjectVisible(project.getProjectID());
	}

	/**
	 * A timeline that is not in the list gives index -1. hasTimelineAbove then returns false,
	 * while hasTimelineBelow returns true whenever the list is non-empty.
	 */
	public boolean hasTimelineAbove(EntryTimeline entryTimeline) {
		ArrayList<EntryTimeline> timelines = entryTimelineControl.getVisibleTimelines();
		return timelines.indexOf(entryTimeline) > 0;
	}

	public boolean hasTimelineBelow(EntryTimeline entryTimeline) {
		ArrayList<EntryTimeline> timelines = entryTimelineControl.getVisibleTimelines();
		return timelines.indexOf(entryTimeline) < timelines.size() - 1;
	}

	@NotNull private EntryTimeline overallEntryTimeline;

	private GregorianCalendar summaryCalendar;
	private ArrayList<Long> summaryDayStartList;
	@NotNull
	private String summaryProjectText;
	@NotNull
	private String summaryOverallText;
	@NotNull
	private DateFormat summaryDateFormat;
	@NotNull
	private DateFormat summaryMonthDateFormat;
	private Drawable barChartDrawable;

	/**
	 * Returns null when no timeline has focus. All totals are whole seconds: daySec and monthSec
	 * cover only the focused project, while the total values cover every normal timeline.
	 */
	@Nullable
	public Summary calcSummary(long currentTime, boolean includeRecordingEntry) {
		int daySec;
		int dayTotalSec = daySec =
		0;

		long dayStart = DateUtil.getDateFast(currentTime, 0, 0, 0);

		EntryTimeline focusedTimeline = entryTimelineControl.getFocusedTimeline();

		if (focusedTimeline == null) {
			return null;
		}

		ArrayList<EntryTimeline> timelines = entryTimelineControl.getNormalTimelines();

		for (int i = 0, timelinesSize = timelines.size(); i < timelinesSize; i++) {
			EntryTimeline entryTimeline = timelines.get(i);
			EntryContainer entryContainer = entryTimeline.getEntryContainers().getAtMillis(dayStart, true);
			if (entryContainer != null) {
				// Projects are matched by ID, not by equals.
				if (entryTimeline.getProject().getProjectID() == focusedTimeline.getProject().getProjectID()) {
					daySec += entryContainer.getTotalTime().getDuration();
				}
				dayTotalSec += entryContainer.getTotalTime().getDuration();
			}
		}

		// Running recordings are added to the day totals only when includeRecordingEntry is set.
		// They are never added to the month totals.
		for (Entry recordingEntry : entryTimelineControl.getRecordingEntries()) {
			if (includeRecordingEntry && recordingEntry != null) {
				if (recordingEntry.getProject().getProjectID() == focusedTimeline.getProject().getProjectID()) {
					daySec += recordingEntry.getDurationTruncatedMillis() / 1000;
				}
				dayTotalSec += recordingEntry.getDurationTruncatedMillis() / 1000;
			}
		}

		int monthSec = 0;
		int monthTotalSec = 0;
		// The time of day is zeroed and the day set to 1, giving local midnight on the first of
		// the month.
		summaryCalendar.setTimeInMillis(currentTime);
		summaryCalendar.set(Calendar.HOUR_OF_DAY, 0);
		summaryCalendar.set(Calendar.MINUTE, 0);
		summaryCalendar.set(Calendar.SECOND, 0);
		summaryCalendar.set(Calendar.MILLISECOND, 0);
		summaryCalendar.set(Calendar.DAY_OF_MONTH, 1);

		int month = summaryCalendar.get(Calendar.MONTH);
		// Collects one start time per day until the month changes. For example, a 30-day month
		// adds 30 values.
		while (summaryCalendar.get(Calendar.MONTH) == month) {
			summaryDayStartList.add(summaryCalendar.getTimeInMillis());
			summaryCalendar.add(Calendar.DATE, 1);
		}

		for (int i = 0, timelinesSize = timelines.size(); i < timelinesSize; i++) {
			EntryTimeline entryTimeline = timelines.get(i);
			EntryContainerList entryContainers = entryTimeline.getEntryContainers();

			for (int j = 0, summaryDayStartListSize = summaryDayStartList.size(); j < summaryDayStartListSize; j++) {
				Long dayStart2 = summaryDayStartList.get(j);
				EntryContainer entryContainer = entryContainers.getAtMillis(dayStart2, true);
				if (entryContainer != null) {
					int totalTimeSeconds = entryContainer.getTotalTimeSeconds();
					monthTotalSec += totalTimeSeconds;
					if (entryTimeline.getProject().getProjectID() == focusedTimeline.getProject().getProjectID()) {
						monthSec += totalTimeSeconds;
					}
				}
			}
		}
		// summaryDayStartList is a shared field. It must be empty before the month loop, so it is
		// cleared after each use.
		summaryDayStartList.clear();

		return new Summary(barChartDrawable, summaryDateFormat, summaryMonthDateFormat, focusedTimeline.isSummaryTimeline(),
						   summaryProjectText, summaryOverallText,
						   currentTime, daySec, dayTotalSec, monthSec, monthTotalSec);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.info("TimeRecorderActivity", "onDestroy ");

		// Cleanup runs only when recordLineGroup is set; otherwise none of the other fields are
		// touched.
		if (recordLineGroup != null) {
			recordLineGroup.dispose();
			entryTimelineControl.dispose();
			viewSwitcher.removeAllViews();
			errorReportExceptionHandler.dispose();

			errorReportExceptionHandler = null;
			overallEntryTimeline = null;

			// Removes every handler from the "ch.talnofen" logger and from the root logger, so
			// none stays attached to these process-wide loggers after this activity is gone.
			java.util.logging.Handler[] talnoFenHandlers = java.util.logging.Logger.getLogger("ch.talnofen").getHandlers();
			for (java.util.logging.Handler handler : talnoFenHandlers) {
				java.util.logging.Logger.getLogger("ch.talnofen").removeHandler(handler);
			}
			talnoFenHandlers = java.util.logging.Logger.getLogger("").getHandlers();
			for (java.util.logging.Handler handler : talnoFenHandlers) {
				java.util.logging.Logger.getLogger("").removeHandler(handler);
			}
		}
	}

	private void showAbout() {

		ScrollView scrollView = new ScrollView(this);
		scrollView.setPadding(5, 0, 5, 0);
		scrollView.setBackgroundColor(Color.WHITE);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(linearLayout);

		// The two arrays are parallel and must have the same length. A drawable ID of -1 means
		// that tip has no image.
		int[] tipTextIds = {R.string.tip1, R.string.tip2, R.string.tip3};
		int[] tipDrawableIds = {R.drawable.tip1, -1, -1};
		for (int i = 0; i < tipTextIds.length; i++) {
			int tipTextId = tipTextIds[i];
			String tipText = getResources().getString(tipTextId);
			TextView tipView = new TextView(this);
			tipView.setTextColor(Color.BLACK);
			tipView.setPadding(0, 10, 0, 20);
			tipView.setText(tipText);
			linearLayout.addView(tipView);
			if (tipDrawableIds[i] != -1) {
				ImageView imageView = new ImageView(this);
				imageView.setAdjustViewBounds(true);
				imageView.setImageDrawable(getResources().getDrawable(tipDrawableIds[i]));
				linearLayout.addView(imageView);
			}
		}

		addContent(linearLayout, false, R.string.about_content1, Color.BLACK);
		addContent(linearLayout, true, R.string.about_content2, Color.BLACK);
		addContent(linearLayout, true, R.string.about_content3, Color.BLACK);

		AlertDialog.Builder builder =
				new AlertDialog.Builder(this).setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
					// The button only needs to close the dialog, which AlertDialog does by itself
					// after the click.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setTitle(R.string.about_title).setView(scrollView);
		AlertDialog alertDialog = builder.create();
		alertDialog.setInverseBackgroundForced(true);
		alertDialog.show();
	}

	/**
	 * When addLine is set, a separator 1 pixel high is drawn first in the text colour. The content
	 * is parsed as HTML so its links can be clicked. The view is returned so callers can attach
	 * listeners to it.
	 */
	private TextView addContent(LinearLayout linearLayout, boolean addLine, int content, int textColor) {
		TextView textViewLine;
		if (addLine) {
			textViewLine = new TextView(this);
			textViewLine.setBackgroundColor(textColor);
			linearLayout.addView(textViewLine, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
		}
		String aboutText = getResources().getString(content);
		TextView textView = new TextView(this);
		textView.setPadding(0, 10, 0, 0);
		textView.setText(Html.fromHtml(aboutText));
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setTextColor(textColor);
		linearLayout.addView(textView);
		return textView;
	}

	private void showSplashscreen() {
		Logger.info("TimeRecorderActivity", "showing splashscreen");
		ScrollView scrollView = new ScrollView(this);
		scrollView.setPadding(5, 0, 5, 0);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(linearLayout);

		// The "{0}" placeholder in the title is replaced with the version text.
		String splashscreenTitle = getResources().getString(R.string.splashscreen_title).replace("{0}",
																								"2.1.7");

		TextView textView1 = addContent(linearLayout, false, R.string.splashscreen_content, Color.WHITE);
		TextView textView2 = addContent(linearLayout, false, R.string.splashscreen_content2, Color.WHITE);
		TextView textView3 = addContent(linearLayout, true, R.string.about_content2, Color.WHITE);
		TextView textView4 = addContent(linearLayout, true, R.string.about_content3, Color.WHITE);
		TextView textView5 = addContent(linearLayout, true, R.string.close, Color.WHITE);
		textView5.setGravity(Gravity.CENTER);
		textView5.setPadding(0, 10, 0, 10);

		final Dialog dialog = new Dialog(this);
		// A window feature has to be requested before setContentView is called.
		dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialog.setTitle(splashscreenTitle);
		dialog.setContentView(scrollView);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Logger.info("TimeRecorderActivity", "splashscreen dismissed cancel");
			}
		});
		// A touch outside the dialog cancels it, which is logged by the cancel listener.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.clock);

		final View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger.info("TimeRecorderActivity", "splashscreen dismissed by user");
				dialog.dismiss();
			}
		};

		textView1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// startActivity throws when no installed app handles a market: URI. A toast is
				// shown instead of crashing.
				try {
					startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ch.talnofen.pgam.androidautomagic")));
				} catch (Exception e) {
					Toast.makeText(TimeRecorderActivity.this, R.string.opening_link_failed, Toast.LENGTH_SHORT).show();
				}
			}
		});
		textView2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ch.talnofen.ppam.androidautomagic")));
				} catch (Exception e) {
					Toast.makeText(TimeRecorderActivity.this, R.string.opening_link_failed, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// The remaining texts, including the close label, all dismiss the dialog.
		textView3.setOnClickListener(onClickListener);
		textView4.setOnClickListener(onClickListener);
		textView5.setOnClickListener(onClickListener);
	}

	public void showSummaryReportDialog(Project project) {
		SummaryReportDialog dialog = new SummaryReportDialog(this, project);
		dialog.show();
	}

	@NotNull
	public RecordLineGroup getRecordLineGroup() {
		return recordLineGroup;
	}

	@NotNull
	public EntryTimelineControl getEntryTimelineControl() {
		return entryTimelineControl;
	}

	/**
	 * Nothing changes until the user confirms the warning; Cancel leaves all entries untouched.
	 */
	public void addPause(final long refMillis, final PredefinedEntry predefinedEntry) {
		Logger.info("TimeRecorderActivity", "addPause predefinedEntry = " + predefinedEntry);
		new AlertDialog.Builder(TimeRecorderActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.add_pause_warning_title).setMessage(R.string.add_pause_warning_text).setPositiveButton(
				R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Predefined start and end are offsets from local midnight of the
						// reference day. For example, offsets 43,200,000 and 46,800,000 ms give a
						// pause from 12:00 to 13:00 that day.
						long refDayStart = DateUtil.getDateFast(refMillis, 0, 0, 0);
						long start = refDayStart + predefinedEntry.getPredefinedEntryStart();
						long end = refDayStart + predefinedEntry.getPredefinedEntryEnd();
						ArrayList<EntryTimeline> timelines = entryTimelineControl.getNormalTimelines();
						for (EntryTimeline timeline : timelines) {
							EntryContainer entryContainer = timeline.getEntryContainers().getAtMillis(refDayStart, true);
							if (entryContainer != null) {
								// Iterates over a copy because addPause may delete entries from
								// this container or add new ones while the loop runs.
								for (Entry entry : new ArrayList<>(entryContainer.getEntries())) {
									addPause(timeline, entry, start, end);
								}
							}
						}
						// Iterates over a copy for the same reason: recording entries may be
						// changed while the loop runs.
						for (Entry recordingEntry : new LinkedList<>(entryTimelineControl.getRecordingEntries())) {
							EntryTimeline timeline = entryTimelineControl.getTimeline(recordingEntry.getProject());
							if (timeline != null) {
								addPauseToRecordingEntry(timeline, recordingEntry, start, end);
							}
						}
						// Listeners are notified once, after every timeline and recording entry
						// has been adjusted.
						entryTimelineControl.notifyEntriesChanged();
						entryTimelineControl.notifyContentChanged();
						entryTimelineControl.firePropertyChange("recordingEntries", null, entryTimelineControl.getRecordingEntries());
						entryTimelineControl.updateRecordingNotification();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Splits an entry around a pause. The comparisons are strict, so a pause that only touches an
	 * entry, with pauseEnd equal to entryStart or pauseStart equal to entryEnd, leaves it
	 * unchanged. For example, entry 09:00–17:00 with pause 12:00–13:00 becomes 09:00–12:00 plus a
	 * new entry 13:00–17:00.
	 */
	private void addPause(@NotNull EntryTimeline entryTimeline, @NotNull Entry entry, long pauseStart, long pauseEnd) {

		final long entryStart = entry.getEntryStart();
		final long entryEnd = entry.getEntryEnd();

		if (pauseEnd <= entryStart || pauseStart >= entryEnd) {
			// not in range -> unchanged
			return;
		} else if (pauseStart <= entryStart && pauseEnd >= entryEnd) {
			// completely overlapping -> delete entry
			deleteEntry(entry);
		} else if (pauseStart <= entryStart && pauseEnd < entryEnd) {
			// overlapping left side -> move start to pause end
			entry.setEntryStartEnd(pauseEnd, entryEnd);
			entry.truncateSeconds();
			updateEntry(entry);
		} else if (pauseStart > entryStart && pauseEnd < entryEnd) {
			// in-between -> adjust end and create new entry
			entry.setEntryStartEnd(entryStart, pauseStart);
			entry.truncateSeconds();
			updateEntry(entry);
			Entry newEntry = entry.clone();
			// The clone keeps the original's fields, so its ID is reset to -1 before createEntry;
			// otherwise it would carry the ID of the entry it was split from.
			newEntry.setEntryID(-1);
			newEntry.setEntryStartEnd(pauseEnd, entryEnd);
			newEntry.truncateSeconds();
			createEntry(newEntry);
			// The new part has to be added to both the project timeline and the overall timeline,
			// or one of them would be missing the second half of the split.
			entryTimeline.addEntry(newEntry, false);
			overallEntryTimeline.addEntry(newEntry, false);
		} else if (pauseStart < entryEnd && pauseEnd >= entryEnd) {
			// overlapping right side -> adjust end
			entry.setEntryStartEnd(entryStart, pauseStart);
			entry.truncateSeconds();
			updateEntry(entry);
		}
	}
}
