/*
 * When an entry's start or end has been edited, this finds the entries that touched its old
 * boundaries and asks the user, one dialog at a time, whether to move each neighbour's boundary to
 * a chosen time. adjustAdjacentEntries collects the candidates into a LinkedList and hands it to
 * processAdjacentEntries, which removes the first one and opens the end or start dialog depending
 * on which old boundary it touches. Each dialog's Yes and No handlers pass the same shrinking list
 * back to processAdjacentEntries, so the next dialog opens only after the current one is answered.
 * Every change goes through the activity's updateEntry or deleteEntry, followed by notifications
 * to the overall timeline.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.model.SyncState;
import ch.talnofen.tm.androidtimerecorder.util.AndroidComponentPimper;
import ch.talnofen.tm.androidtimerecorder.util.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

public class AdjacentEntriesHelper {

    /**
     * Supplies the dialog context, the overall timeline with its day containers, and the update
     * and delete operations.
     */
    private TimeRecorderActivity timeRecorderActivity;

    public AdjacentEntriesHelper(TimeRecorderActivity timeRecorderActivity) {
        this.timeRecorderActivity = timeRecorderActivity;
    }

    /**
     * Finds candidates only when the old start and the new end minus one millisecond fall on the
     * same day; the minus one lets an end at exactly midnight count as the previous day, e.g.
     * start 22:00 with an end at 00:00 of the next day still passes. Entries that end at the old
     * start are added first, then entries that start at the old end.
     */
    private LinkedList<Entry> collectAdjacentEntries(final Entry oldEntry, final Entry newEntry) {
        final LinkedList<Entry> adjacentEntries = new LinkedList<Entry>();

        if (DateUtil.isSameDay(oldEntry.getEntryStartTruncated(), newEntry.getEntryEndTruncated() - 1)) {

            // Neighbours ending at the old start are only relevant if the start actually moved.
            if (oldEntry.getEntryStartTruncated() != newEntry.getEntryStartTruncated()) {
                // The day container is looked up for the old start's day, with hour, minute and
                // second set to zero.
                final long dateEnd = DateUtil.getDateFast(oldEntry.getEntryStartTruncated(), 0, 0, 0);
                final EntryContainer entryContainer = timeRecorderActivity.getOverallEntryTimeline().getEntryContainers().getAtMillis(dateEnd, true);
                if (entryContainer != null) {
                    for (Entry adjacentEntry : entryContainer.getEntries()) {
                        // Skips the edited entry itself, entries without an ID or project, entries
                        // whose project has flag 1 set, and entries in a different time zone
                        // offset; the entry must end exactly where the old entry started.
                        if (adjacentEntry != null && adjacentEntry.getEntryID() != null && !adjacentEntry.getEntryID().equals(newEntry.getEntryID())
                                && adjacentEntry.getTimeZoneOffset() == oldEntry.getTimeZoneOffset() && adjacentEntry.getEntryEndTruncated() == oldEntry.getEntryStartTruncated()
                                && adjacentEntry.getProject() != null && !adjacentEntry.getProject().isFlagSet(1)) {
                            adjacentEntries.add(adjacentEntry);
                        }
                    }
                }
            }

            // Neighbours starting at the old end are only relevant if the end moved; they are
            // looked up in the same day container as above, and the time zone offset is not
            // compared here.
            if (oldEntry.getEntryEndTruncated() != newEntry.getEntryEndTruncated()) {
                final long dateEnd = DateUtil.getDateFast(oldEntry.getEntryStartTruncated(), 0, 0, 0);
                final EntryContainer entryContainer = timeRecorderActivity.getOverallEntryTimeline().getEntryContainers().getAtMillis(dateEnd, true);
                if (entryContainer != null) {
                    for (Entry adjacentEntry : entryContainer.getEntries()) {
                        if (adjacentEntry != null && adjacentEntry.getEntryID() != null && !adjacentEntry.getEntryID().equals(newEntry.getEntryID()) &&
                                adjacentEntry.getEntryStartTruncated() == oldEntry.getEntryEndTruncated() && adjacentEntry.getProject() != null
                                && !adjacentEntry.getProject().isFlagSet(1)) {
                            adjacentEntries.add(adjacentEntry);
                        }
                    }
                }
            }

        }

        // Empty when the day check fails, nothing moved, or no neighbour matched.
        return adjacentEntries;
    }

    public void adjustAdjacentEntries(final Entry oldEntry, final Entry newEntry) {

        final LinkedList<Entry> adjacentEntries = collectAdjacentEntries(oldEntry, newEntry);

        if (!adjacentEntries.isEmpty()) {

            processAdjacentEntries(adjacentEntries, oldEntry, newEntry);

        }

    }

    /**
     * Requires a non-empty list, because removeFirst throws on an empty one; every caller checks
     * this. If the removed entry touches neither old boundary, no dialog opens and the rest of the
     * list is not processed.
     */
    private void processAdjacentEntries(final LinkedList<Entry> adjacentEntries, final Entry oldEntry, final Entry newEntry) {

        final Entry adjacentEntry = adjacentEntries.removeFirst();
        if (adjacentEntry.getEntryEndTruncated() == oldEntry.getEntryStartTruncated()) {

            processAdjacentEntryEnd(adjacentEntries, oldEntry, newEntry, adjacentEntry);

        } else if (adjacentEntry.getEntryStartTruncated() == oldEntry.getEntryEndTruncated()) {

            processAdjacentEntryStart(adjacentEntries, oldEntry, newEntry, adjacentEntry);

        }

    }

    /**
     * Handles a neighbour that ended where the edited entry used to start: the picker is preset to
     * the edited entry's new start, and Yes moves the neighbour's end to the picked time.
     */
    private void processAdjacentEntryEnd(final LinkedList<Entry> adjacentEntries, final Entry oldEntry, final Entry newEntry, final Entry adjacentEntry) {

        final Calendar oldEntryStartTruncatedCal = Calendar.getInstance();
        // Shown in the current time zone so the preset matches what the user sees.
        oldEntryStartTruncatedCal.setTimeInMillis(newEntry.getEntryStartMovedToCurrentTimeZone());

        // Splits the time zone difference into whole hours and leftover minutes, e.g. 5400000 ms
        // gives 1 hour and 30 minutes; a negative difference gives negative parts, -1 hour and -30
        // minutes, because integer division truncates toward zero.
        final int timeZoneDiffMillis = (int) newEntry.getTimeZoneDiff();
        final int timeZoneDiffHours = timeZoneDiffMillis / 3600000;
        final int timeZoneDiffMinutes = (timeZoneDiffMillis - timeZoneDiffHours * 3600000) / 60000;

        final int hour = oldEntryStartTruncatedCal.get(Calendar.HOUR_OF_DAY);
        final int minute = oldEntryStartTruncatedCal.get(Calendar.MINUTE);

        final AlertDialog.Builder builder = new AlertDialog.Builder(timeRecorderActivity);
        final LayoutInflater inflater = (LayoutInflater) timeRecorderActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View adjustAdjacentEntriesDialogLayout = inflater.inflate(R.layout.adjust_adjacent_entries_dialog, null);
        builder.setView(adjustAdjacentEntriesDialogLayout);

        final TimePicker timePicker = adjustAdjacentEntriesDialogLayout.findViewById(R.id.time_picker);

        AndroidComponentPimper.pimpTimePicker(timePicker);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {

                // Clearing focus commits a value still being typed into the picker before it is
                // read.
                timePicker.clearFocus();

                // Subtracting the difference turns the displayed time back into the entry's own
                // time zone.
                int hour = timePicker.getCurrentHour() - timeZoneDiffHours;
                int minute = timePicker.getCurrentMinute() - timeZoneDiffMinutes;

                // A picked 00:00 means the end of the day, so hour 24 makes the end fall at the
                // following midnight instead of the start of the day.
                if (hour == 0 && minute == 0) {
                    hour = 24;
                }

                final long newEntryEnd = DateUtil.getDateFast(newEntry.getEntryStartTruncated(), hour, minute, 0);

                // An end at or before the neighbour's start would leave no time, so the neighbour
                // is deleted instead; e.g. for a neighbour 08:00–09:00, picking 08:00 deletes it.
                if (adjacentEntry.getEntryStartTruncated() >= newEntryEnd) {
                    timeRecorderActivity.deleteEntry(adjacentEntry, true);
                } else {
                    adjacentEntry.setEntryStartEnd(adjacentEntry.getEntryStartTruncated(), newEntryEnd);
                    timeRecorderActivity.updateEntry(adjacentEntry, SyncState.NORMAL, false, false);
                }

                // Notified after each single change, so the timeline is current before the next
                // dialog opens.
                timeRecorderActivity.getOverallEntryTimeline().notifyEntriesChanged();
                timeRecorderActivity.getOverallEntryTimeline().notifyContentChanged();


                // Continues the chain only from inside the click, which keeps the dialogs
                // sequential.
                if (!adjacentEntries.isEmpty()) {
                    processAdjacentEntries(adjacentEntries, oldEntry, newEntry);
                }

            }

        });

        // No leaves this neighbour unchanged but still moves on to the next one. Cancelling the
        // dialog without a button calls neither listener, so the chain stops there.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {

                if (!adjacentEntries.isEmpty()) {
                    processAdjacentEntries(adjacentEntries, oldEntry, newEntry);
                }

            }
        });

        builder.setTitle(R.string.modify_adjacent_entries_title);

        final AlertDialog adjacentEntryDialog = builder.create();
        final TextView adjustAdjacentEntryDialogLabel = adjustAdjacentEntriesDialogLayout.findViewById(R.id.text_label);
        // The template's placeholders {0} to {4} receive the project name, task, start, end and
        // duration, each HTML-encoded so the values cannot break the template's markup rendered by
        // Html.fromHtml.
        String labelText = timeRecorderActivity.getResources().getString(R.string.modify_adjacent_entries_end);

        final java.text.DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(timeRecorderActivity);


        labelText = labelText.replace("{0}", TextUtils.htmlEncode(adjacentEntry.getProject().getName()));
        labelText = labelText.replace("{1}", TextUtils.htmlEncode(adjacentEntry.getTask()));
        labelText = labelText.replace("{2}", TextUtils.htmlEncode(dateFormat.format(new Date(adjacentEntry.getEntryStartTruncated()))));
        labelText = labelText.replace("{3}", TextUtils.htmlEncode(dateFormat.format(new Date(adjacentEntry.getEntryEndTruncated()))));
        // The duration is passed in whole seconds, e.g. 5400000 ms becomes 5400.
        labelText = labelText.replace("{4}", TextUtils.htmlEncode(DataMediator.INSTANCE.getDurationFormat().format((int) (adjacentEntry.getDurationTruncatedMillis() / 1000), "?2")));

        adjustAdjacentEntryDialogLabel.setText(Html.fromHtml(labelText));

        // Follows the device's 12 or 24 hour setting.
        timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(timeRecorderActivity));

        // The preset values were computed from the new start before the dialog was built.
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);

        adjacentEntryDialog.show();


    }

    /**
     * Mirror of processAdjacentEntryEnd for a neighbour that started where the edited entry used
     * to end: the picker is preset to the new end, and Yes moves the neighbour's start. There is
     * no 00:00 to 24:00 conversion here, since a start at 00:00 is the beginning of the day.
     */
    private void processAdjacentEntryStart(final LinkedList<Entry> adjacentEntries, final Entry oldEntry, final Entry newEntry, final Entry adjacentEntry) {

        final Calendar oldEntryEndTruncatedCal = Calendar.getInstance();
        oldEntryEndTruncatedCal.setTimeInMillis(newEntry.getEntryEndMovedToCurrentTimeZone());

        final int timeZoneDiffMillis = (int) newEntry.getTimeZoneDiff();
        final int timeZoneDiffHours = timeZoneDiffMillis / 3600000;
        final int timeZoneDiffMinutes = (timeZoneDiffMillis - timeZoneDiffHours * 3600000) / 60000;

        final int hour = oldEntryEndTruncatedCal.get(Calendar.HOUR_OF_DAY);
        final int minute = oldEntryEndTruncatedCal.get(Calendar.MINUTE);

        final AlertDialog.Builder builder = new AlertDialog.Builder(timeRecorderActivity);
        final LayoutInflater inflater = (LayoutInflater) timeRecorderActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View adjustAdjacentEntriesDialogLayout = inflater.inflate(R.layout.adjust_adjacent_entries_dialog, null);
        builder.setView(adjustAdjacentEntriesDialogLayout);

        final TimePicker timePicker = adjustAdjacentEntriesDialogLayout.findViewById(R.id.time_picker);

        AndroidComponentPimper.pimpTimePicker(timePicker);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {

                timePicker.clearFocus();

                final int hour = timePicker.getCurrentHour() - timeZoneDiffHours;
                final int minute = timePicker.getCurrentMinute() - timeZoneDiffMinutes;

                // Built on the day of the edited entry's new end.
                final long newEntryStart = DateUtil.getDateFast(newEntry.getEntryEndTruncated(), hour, minute, 0);

                // A start at or after the neighbour's end would leave no time, so the neighbour is
                // deleted; e.g. for a neighbour 17:00–18:00, picking 18:30 deletes it.
                if (adjacentEntry.getEntryEndTruncated() <= newEntryStart) {
                    timeRecorderActivity.deleteEntry(adjacentEntry, true);
                } else {
                    // Only the start changes; the neighbour keeps its end.
                    adjacentEntry.setEntryStartEnd(newEntryStart, adjacentEntry.getEntryEndTruncated());
                    timeRecorderActivity.updateEntry(adjacentEntry, SyncState.NORMAL, false, false);
                }

                timeRecorderActivity.getOverallEntryTimeline().notifyEntriesChanged();
                timeRecorderActivity.getOverallEntryTimeline().notifyContentChanged();

                if (!adjacentEntries.isEmpty()) {
                    processAdjacentEntries(adjacentEntries, oldEntry, newEntry);
                }

            }

        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {

                if (!adjacentEntries.isEmpty()) {
                    processAdjacentEntries(adjacentEntries, oldEntry, newEntry);
                }

            }
        });

        builder.setTitle(R.string.modify_adjacent_entries_title);

        final AlertDialog adjacentEntryDialog = builder.create();
        final TextView adjustAdjacentEntryDialogLabel = adjustAdjacentEntriesDialogLayout.findViewById(R.id.text_label);
        String labelText = timeRecorderActivity.getResources().getString(R.string.modify_adjacent_entries_start);

        final java.text.DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(timeRecorderActivity);

        labelText = labelText.replace("{0}", TextUtils.htmlEncode(adjacentEntry.getProject().getName()));
        labelText = labelText.replace("{1}", TextUtils.htmlEncode(adjacentEntry.getTask()));
        labelText = labelText.replace("{2}", TextUtils.htmlEncode(dateFormat.format(new Date(adjacentEntry.getEntryStartTruncated()))));
        labelText = labelText.replace("{3}", TextUtils.htmlEncode(dateFormat.format(new Date(adjacentEntry.getEntryEndTruncated()))));
        // Same label filling as in the end dialog, but with the start template and a different
        // format argument for the duration.
        labelText = labelText.replace("{4}", TextUtils.htmlEncode(DataMediator.INSTANCE.getDurationFormat().format((int) (adjacentEntry.getDurationTruncatedMillis() / 1000), "0m")));

        adjustAdjacentEntryDialogLabel.setText(Html.fromHtml(labelText));

        timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(timeRecorderActivity));

        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);

        adjacentEntryDialog.show();


    }

}
