/*
 * Offers to move the entries that touched an edited entry so they follow its new start or end.
 * adjustAdjacentEntries collects the matching entries from the normal timelines of the day, then
 * processAdjacentEntries takes them one at a time, showing a time-picker dialog for each. Each
 * button listener handles the next entry only after the user has answered, so at most one dialog
 * is open at a time. The entry list, the old and new entry and the cached timeline control are
 * shared by every dialog in that chain.
 */
package ch.talnofen.pbtm.androidtimerecorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import ch.talnofen.pbtm.androidtimerecorder.model.Entry;
import ch.talnofen.pbtm.androidtimerecorder.util.AndroidComponentPimper;
import ch.talnofen.pbtm.androidtimerecorder.util.DateUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

public class AdjacentEntriesHelper {

    /**
     * Serves as dialog context and inflater source, supplies resources and formats, and performs
     * the delete and update of an adjusted entry.
     */
    private TimeRecorderActivity timeRecorderActivity;
    
    /**
     * Fetched once in the constructor, so the activity must already hold its timeline control when
     * this helper is created.
     */
    private EntryTimelineControl entryTimelineControl;

    /**
     * Creates a new AdjacentEntriesHelper
     * 
     * @param timeRecorderActivity the activity
     */
    public AdjacentEntriesHelper(TimeRecorderActivity timeRecorderActivity) {
        this.timeRecorderActivity = timeRecorderActivity;
        
        entryTimelineControl = timeRecorderActivity.getEntryTimelineControl();
    }

    /**
     * Returns entries that ended exactly at the old start (when the start moved) followed by
     * entries that began exactly at the old end (when the end moved), skipping the edited entry
     * itself by ID. An unchanged boundary adds nothing, and so does a new end on another day than
     * the old start.
     */
    private LinkedList<Entry> collectAdjacentEntries(Entry oldEntry, Entry newEntry) {

        LinkedList<Entry> adjacentEntries = new LinkedList<Entry>();

        // Subtracting one millisecond lets an entry ending exactly at midnight count as the same
        // day, e.g. old start 22:00 and new end 00:00 next day gives 23:59:59.999, still the old
        // start's day.
        if (DateUtil.isSameDay(oldEntry.getEntryStartTruncated(), newEntry.getEntryEndTruncated() - 1)) {
            if (oldEntry.getEntryStartTruncated() != newEntry.getEntryStartTruncated()) {
                ArrayList<EntryTimeline> timelines = entryTimelineControl.getNormalTimelines();
                for (EntryTimeline timeline : timelines) {
                    long dayStart = DateUtil.getDateFast(oldEntry.getEntryStartTruncated(), 0, 0, 0);
                    
                    // Both searches look only at the container for the day the old entry starts,
                    // in every normal timeline.
                    EntryContainer entryContainer = timeline.getEntryContainers().getAtMillis(dayStart, true);
                    if (entryContainer != null) {
                        for (Entry entry : entryContainer.getEntries()) {
                            if ((entry.getEntryID() != newEntry.getEntryID())
                                    && (entry.getEntryEndTruncated() == oldEntry.getEntryStartTruncated())
                                    && (!entry.getProject().isFlagSet(1))) {
                                adjacentEntries.add(entry);
                            }
                        }
                    }
                }
            }

            // Successors are appended after all predecessors, so the dialogs ask about end
            // adjustments before start adjustments.
            if (oldEntry.getEntryEndTruncated() != newEntry.getEntryEndTruncated()) {
                ArrayList<EntryTimeline> timelines = entryTimelineControl.getNormalTimelines();
                for (EntryTimeline timeline : timelines) {
                    long dayStart = DateUtil.getDateFast(oldEntry.getEntryStartTruncated(), 0, 0, 0);
                    
                    EntryContainer entryContainer = timeline.getEntryContainers().getAtMillis(dayStart, true);
                    if (entryContainer != null) {
                        for (Entry entry : entryContainer.getEntries()) {
                            if ((entry.getEntryID() != newEntry.getEntryID())
                                    && (entry.getEntryStartTruncated() == oldEntry.getEntryEndTruncated())
                                    && (!entry.getProject().isFlagSet(1))) {
                                adjacentEntries.add(entry);
                            }
                        }
                    }
                }
            }
        }

        return adjacentEntries;
    }

    /**
     * Checks for adjacent entries of the old entry and adjusts them if required by the user
     * 
     * @param oldEntry the old entry
     * @param newEntry the new entry
     */
    public void adjustAdjacentEntries(Entry oldEntry, Entry newEntry) {

        // The new entry is only used to see which boundaries moved and as the target times;
        // nothing is changed when no neighbour touched the old entry.
        LinkedList<Entry> adjacentEntries = collectAdjacentEntries(oldEntry, newEntry);

        if (!adjacentEntries.isEmpty()) {
            processAdjacentEntries(adjacentEntries, oldEntry, newEntry);
        }

    }

    /**
     * Process the provided adjacent entries.
     * 
     * @param adjacentEntries the adjacent entries
     * @param oldEntry the old entry
     * @param newEntry the new entry
     */
    private void processAdjacentEntries(LinkedList<Entry> adjacentEntries, final Entry oldEntry,
            final Entry newEntry) {
        // Consumes the list head; the remaining entries stay in the same list, which the dialog
        // listeners keep processing until it is empty. An entry matching neither boundary ends the
        // chain without a dialog.
        Entry entry = adjacentEntries.removeFirst();
        if (entry.getEntryEndTruncated() == oldEntry.getEntryStartTruncated()) {
            processAdjacentEntryEnd(adjacentEntries, oldEntry, newEntry, entry);
        } else if (entry.getEntryStartTruncated() == oldEntry.getEntryEndTruncated()) {
            processAdjacentEntryStart(adjacentEntries, oldEntry, newEntry, entry);
        }
    }

    /**
     * Handles a neighbour that ended at the old start: proposes moving its end to the new start,
     * e.g. old start 09:00 moved to 09:30 presets the picker to 09:30.
     */
    private void processAdjacentEntryEnd(final LinkedList<Entry> adjacentEntries, final Entry oldEntry,
            final Entry newEntry, final Entry entry) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(newEntry.getEntryStartTruncated());
        int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        AlertDialog.Builder builder = new AlertDialog.Builder(timeRecorderActivity);
        LayoutInflater inflater = (LayoutInflater) timeRecorderActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.adjust_adjacent_entries_dialog,
                (ViewGroup) timeRecorderActivity.findViewById(R.id.layout_root));

        builder.setView(layout);
        final TimePicker timePicker = (TimePicker) layout.findViewById(R.id.time_picker);
        // Clears focus so a value still being typed into the picker fields is committed before the
        // hour and minute are read.
        AndroidComponentPimper.pimpTimePicker(timePicker);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                timePicker.clearFocus();

                int hour = timePicker.getCurrentHour();
                int minute = timePicker.getCurrentMinute();
                // A picked 00:00 is passed as hour 24 so the end means midnight at the close of
                // the day, not its beginning, which would lie before the entry's start.
                if ((hour == 0) && (minute == 0)) {
                    hour = 24;
                }
                
                // The date comes from the new entry's start, with only the time of day from the
                // picker.
                long newEnd = DateUtil.getDateFast(newEntry.getEntryStartTruncated(), hour, minute, 0);

                // If the chosen end is not after the neighbour's start, nothing of it remains, so
                // it is deleted instead of being given a zero or negative length.
                if (entry.getEntryStartTruncated() >= newEnd) {
                    timeRecorderActivity.deleteEntry(entry);
                } else {
                    entry.setEntryStartEnd(entry.getEntryStartTruncated(), newEnd);
                    timeRecorderActivity.updateEntry(entry);
                }

                // Notifying after each change lets the timeline show the result before the next
                // dialog appears.
                entryTimelineControl.notifyEntriesChanged();
                entryTimelineControl.notifyContentChanged();
                
                if (!adjacentEntries.isEmpty()) {
                    processAdjacentEntries(adjacentEntries, oldEntry, newEntry);
                }
            }
        });
        // Declining leaves this neighbour unchanged but still continues with the rest of the list.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!adjacentEntries.isEmpty()) {
                    processAdjacentEntries(adjacentEntries, oldEntry, newEntry);
                }
            }
        });

        builder.setTitle(R.string.modify_adjacent_entries_title);

        AlertDialog alertDialog = builder.create();

        TextView textView = (TextView) layout.findViewById(R.id.text_label);
        Resources resources = timeRecorderActivity.getResources();
        String text = resources.getString(R.string.modify_adjacent_entries_end);
        
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(timeRecorderActivity);

        // Each value is HTML-encoded because the text is later parsed with Html.fromHtml, so a
        // title or task containing markup characters is shown literally.
        text = text.replace("{0}", TextUtils.htmlEncode(entry.getProject().getTitle()));
        text = text.replace("{1}", TextUtils.htmlEncode(entry.getTask()));
        text = text.replace("{2}", TextUtils.htmlEncode(timeFormat.format(new Date(entry
                .getEntryStartTruncated()))));
        text = text.replace("{3}", TextUtils.htmlEncode(timeFormat.format(new Date(entry
                .getEntryEndTruncated()))));
        // The duration is passed in whole seconds, e.g. 90 minutes gives 5400000 ms and 5400.
        text = text.replace("{4}", TextUtils.htmlEncode(DataMediator.INSTANCE.getDurationFormat()
                .format((int) (entry.getDurationTruncatedMillis() / 1000))));

        //noinspection deprecation
        textView.setText(Html.fromHtml(text));

        boolean is24HourView = android.text.format.DateFormat.is24HourFormat(timeRecorderActivity);
        // Set after the dialog is created but before it is shown, matching the device's 12 or 24
        // hour setting and preset to the new entry's start.
        timePicker.setIs24HourView(is24HourView);
        timePicker.setCurrentHour(hourOfDay);
        timePicker.setCurrentMinute(minute);

        alertDialog.show();
    }

    /**
     * Handles a neighbour that began at the old end: proposes moving its start to the new end,
     * e.g. old end 17:00 moved to 16:15 presets the picker to 16:15.
     */
    private void processAdjacentEntryStart(final LinkedList<Entry> adjacentEntries, final Entry oldEntry,
            final Entry newEntry, final Entry entry) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(newEntry.getEntryEndTruncated());
        int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        AlertDialog.Builder builder = new AlertDialog.Builder(timeRecorderActivity);
        LayoutInflater inflater = (LayoutInflater) timeRecorderActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.adjust_adjacent_entries_dialog,
                (ViewGroup) timeRecorderActivity.findViewById(R.id.layout_root));

        builder.setView(layout);
        final TimePicker timePicker = (TimePicker) layout.findViewById(R.id.time_picker);
        AndroidComponentPimper.pimpTimePicker(timePicker);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                timePicker.clearFocus();

                // No hour-24 mapping is needed here, since a start at 00:00 correctly means the
                // beginning of the new end's day.
                long newStart = DateUtil.getDateFast(newEntry.getEntryEndTruncated(), timePicker.getCurrentHour(), timePicker
                        .getCurrentMinute(), 0);

                // If the chosen start is not before the neighbour's end, the neighbour would be
                // empty or reversed, so it is deleted.
                if (entry.getEntryEndTruncated() <= newStart) {
                    timeRecorderActivity.deleteEntry(entry);
                } else {
                    entry.setEntryStartEnd(newStart, entry.getEntryEndTruncated());
                    timeRecorderActivity.updateEntry(entry);
                }

                entryTimelineControl.notifyEntriesChanged();
                entryTimelineControl.notifyContentChanged();
                
                // The next neighbour, if any, is only asked about after this change has been saved
                // and announced.
                if (!adjacentEntries.isEmpty()) {
                    processAdjacentEntries(adjacentEntries, oldEntry, newEntry);
                }
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the two button listeners continue the chain, so closing the dialog without
                // a button leaves any remaining neighbours unasked.
                if (!adjacentEntries.isEmpty()) {
                    processAdjacentEntries(adjacentEntries, oldEntry, newEntry);
                }
            }
        });

        builder.setTitle(R.string.modify_adjacent_entries_title);

        AlertDialog alertDialog = builder.create();

        TextView textView = (TextView) layout.findViewById(R.id.text_label);
        Resources resources = timeRecorderActivity.getResources();
        // Same placeholders as in the end variant, but with the message for a changed start.
        String text = resources.getString(R.string.modify_adjacent_entries_start);
        
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(timeRecorderActivity);

        text = text.replace("{0}", TextUtils.htmlEncode(entry.getProject().getTitle()));
        text = text.replace("{1}", TextUtils.htmlEncode(entry.getTask()));
        text = text.replace("{2}", TextUtils.htmlEncode(timeFormat.format(new Date(entry.getEntryStartTruncated()))));
        text = text.replace("{3}", TextUtils.htmlEncode(timeFormat.format(new Date(entry.getEntryEndTruncated()))));
        text = text.replace("{4}", TextUtils.htmlEncode(DataMediator.INSTANCE.getDurationFormat()
                .format((int) (entry.getDurationTruncatedMillis() / 1000))));

        //noinspection deprecation
        textView.setText(Html.fromHtml(text));

        boolean is24HourView = android.text.format.DateFormat.is24HourFormat(timeRecorderActivity);
        timePicker.setIs24HourView(is24HourView);
        // Preset to the new entry's end, the start the neighbour would need to follow it without a
        // gap.
        timePicker.setCurrentHour(hourOfDay);
        timePicker.setCurrentMinute(minute);

        alertDialog.show();
    }
}
