/*
 * A horizontal strip for today's time entries. On the left, a button with a vertical title opens
 * the history timeline. On the right, a panel draws today's stored entries plus the currently
 * recording ones as bars in a square, with a description box for the selected entry, a recording
 * sum and a day total. A button bar below the panel (add, delete, previous, next) slides open
 * after a tap and closes through removeButtonBar, animated by background threads that post layout
 * changes to the UI thread. The selection is mirrored into the EntryTimeline. Listeners registered
 * on the EntryTimelineControl trigger repaints and reselection until dispose removes them.
 */
package ch.talnofen.pbtm.androidtimerecorder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.talnofen.pbtm.androidtimerecorder.model.Entry;
import ch.talnofen.pbtm.androidtimerecorder.model.Project;
import ch.talnofen.pbtm.androidtimerecorder.synchronize.SynchronizeState;
import ch.talnofen.pbtm.androidtimerecorder.util.CharArrayList;
import ch.talnofen.pbtm.androidtimerecorder.util.DateFormatCache;
import ch.talnofen.pbtm.androidtimerecorder.util.DateUtil;
import ch.talnofen.pbtm.androidtimerecorder.util.DurationFormatCache;
import ch.talnofen.pbtm.androidtimerecorder.util.Logger;
import ch.talnofen.pbtm.androidtimerecorder.util.ScreenUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OverallRecordLine extends LinearLayout {

  @NotNull
  private static final String TAG = "OverallRecordLine";

  /**
   * Scratch rectangle for text measurements, reused by each draw pass and the recording-sum
   * drawing instead of being allocated per frame.
   */
  @NotNull
  private Rect tempRect = new Rect();

  /**
   * Scratch rectangle used only by the history button's onDraw for its rounded background.
   */
  @NotNull
  private RectF tempRectF = new RectF();

  @NotNull
  private EntryTimelineControl etc;

  /**
   * Entry shown in the description box; it may be a recording entry, is null when nothing is
   * selected, and update() clears it once its start is no longer today.
   */
  private Entry selectedEntry;

  /**
   * Recomputed from the panel width on every draw and on every isEdit check, so its contents
   * always reflect the latest width.
   */
  @NotNull
  private RectF selectedEntryDescriptionRect = new RectF();
  /**
   * Filled on each draw as a fixed band from x 5 to 45, spanning the description box's height.
   */
  @NotNull
  private RectF previousEntryRect = new RectF();
  /**
   * Filled on each draw as a band starting 10 px right of the description box and 39 px wide.
   */
  @NotNull
  private RectF nextEntryRect = new RectF();

  @NotNull
  private EntryTimeline entryTimeline;

  @NotNull
  private TimeRecorderActivity timeRecorderActivity;
  /**
   * Screen scale factor captured during the last entry-panel draw; isEdit reuses it, so before the
   * first draw it is 0 and the description rectangle collapses to size zero.
   */
  private float sf;
  private PropertyChangeListener taskStatePropertyChangeListener;
  private PropertyChangeListener recordingEntryPropertyChangeListener;
  private PropertyChangeListener contentPropertyChangeListener;
  /**
   * Countdown for update(): the content listener resets it to 0 so the next update() repaints at
   * once, and each repaint sets it back to 50.
   */
  private int paintWaitCount;
  /**
   * Touch-down coordinates; later events compare against them with a 10 px threshold to tell a tap
   * from a drag.
   */
  private float downX;
  private float downY;
  private Project project;
  /**
   * Text drawn at the panel's bottom right; the empty string means nothing is drawn.
   */
  private String dayTotal;
  /**
   * Squared wherever the square's size is derived, giving a multiplier of 2.25, so the radius is
   * 25 * 2.25 * sf = 56.25 * sf pixels.
   */
  private float scale;
  private Drawable editDrawable;
  /**
   * True from a touch-down inside the description box until the matching touch-up; it switches the
   * box to its pressed fill and makes move events be ignored.
   */
  private boolean dayInfoRectPressed;
  private boolean previousEntryRectPressed;
  private boolean nextEntryRectPressed;
  /**
   * Reusable character buffer; each text is copied in with set() and drawn from getBuffer() up to
   * size().
   */
  private CharArrayList texts;
  @NotNull
  private final DateFormat dayFormat;
  @NotNull
  private final DateFormat timeFormat;
  /**
   * Caches feeding the duration, day and time strings of the description box on every frame.
   */
  private DurationFormatCache durationFormatCache;
  private DateFormatCache dayFormatCache;
  private DateFormatCache timeFormatCache;
  @NotNull
  private GradientDrawable gradientDrawable;
  @NotNull
  private String overallProjectTitle;

  private TextView entryPanelView;
  @NotNull
  private LinearLayout buttonBar;
  /**
   * Target state of the button bar. It is flipped before the animation thread starts, so a
   * repeated add or remove call during an animation is ignored.
   */
  private boolean hasButtonBar;

  /**
   * Builds the children in order (history button, then a vertical panel holding the drawing view
   * over a collapsed button bar) and registers three listeners on etc, which stay attached until
   * dispose() is called.
   */
  public OverallRecordLine(@NotNull TimeRecorderActivity timeRecorderActivity, @NotNull EntryTimelineControl etc, @NotNull EntryTimeline entryTimeline) {
    super(timeRecorderActivity);

    this.timeRecorderActivity = timeRecorderActivity;
    this.etc = etc;
    this.entryTimeline = entryTimeline;
    // The project is read once here; getProject() returns this value even if the timeline's
    // project changes later.
    this.project = entryTimeline.getProject();

    this.dayTotal = "";

    this.scale = 1.5f;
    this.editDrawable = timeRecorderActivity.getApplicationContext().getResources().getDrawable(R.drawable.edit);

    this.texts = new CharArrayList();

    // The day pattern comes from a string resource, while the time format follows the device's
    // 12/24-hour preference via the platform helper.
    this.dayFormat = new SimpleDateFormat(timeRecorderActivity.getResources().getString(R.string.dayFormat));
    this.timeFormat = android.text.format.DateFormat.getTimeFormat(timeRecorderActivity);
    durationFormatCache = new DurationFormatCache(10, DurationFormatCache.FormatType.HOUR_MINUTE);
    dayFormatCache = new DateFormatCache(10, dayFormat);
    timeFormatCache = new DateFormatCache(10, timeFormat);

    // Four colour stops, three of them the outline colour, so the black part fades out over
    // roughly the first third of the width.
    this.gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
            TimeRecorderColors.blackFillPaint.getColor(),
            TimeRecorderColors.selectedEntryOutlinePaint.getColor(),
            TimeRecorderColors.selectedEntryOutlinePaint.getColor(),
            TimeRecorderColors.selectedEntryOutlinePaint.getColor()
    });

    this.overallProjectTitle = getResources().getString(R.string.overallProjectTitle);

    setOrientation(LinearLayout.HORIZONTAL);

    // Custom-drawn button: it fills its bounds black, draws a rounded box starting at x -10 so the
    // left corners fall outside the view, then writes the overall title rotated by -90 degrees.
    Button historyButton = new Button(timeRecorderActivity) {

      protected void onDraw(@NotNull Canvas canvas) {

        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        float roundRadius = ScreenUtils.getScaledF(6);

        canvas.drawRect(0, 0, width + 1, height + 1, TimeRecorderColors.blackFillPaint);

        // The box leaves 6 px above and 18 px below inside the button's height, and a 2 px gap on
        // the right.
        tempRectF.set(-10, 6, width - 2, height - 18);
        canvas.drawRoundRect(tempRectF, roundRadius, roundRadius, isPressed() ? TimeRecorderColors.selectedEntryFillPressedPaint : TimeRecorderColors.selectedEntryFillPaint);
        canvas.drawRoundRect(tempRectF, roundRadius, roundRadius, TimeRecorderColors.selectedEntryOutlinePaint);

        TextPaint paint = TimeRecorderColors.grayTextPaint;
        paint.setTextAlign(Paint.Align.RIGHT);

        // Pivot for the rotation: the text baseline sits horizontally centred on the font size,
        // less the descent, so the rotated glyphs are centred across the narrow button.
        float xText = width - paint.getFontMetrics().descent - (width - paint.getTextSize()) / 2.0f;
        float yText = height - 6 - paint.getTextSize() / 2.0f;

        canvas.rotate(-90, xText, yText);
        // After the rotation the x argument runs along the button's height, which is why it is
        // derived from height; right alignment anchors the title's end about 6 px plus half a text
        // size away.
        canvas.drawText(overallProjectTitle, height - paint.getTextSize() / 2.0f - 6, yText, paint);
      }
    };
    historyButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        timeRecorderActivity.showHistoryTimeline(project);
        // The bar is hidden when switching to history so it is collapsed again on return.
        removeButtonBar();
      }
    });
    // The button is fixed at 40 scaled pixels wide and takes the full height; the entry panel gets
    // the rest through its weight.
    addView(historyButton, new LinearLayout.LayoutParams((int) (40 * ScreenUtils.getSf()), LayoutParams.FILL_PARENT));

    // Drawing view for today's entries. It is repainted through invalidate/postInvalidate from the
    // listeners, the touch handler, setSelectedEntry and update().
    entryPanelView = new TextView(timeRecorderActivity) {
      @Override
      protected void onDraw(@NotNull Canvas canvas) {
        super.onDraw(canvas);

        float roundRadius = ScreenUtils.getScaledF(6);

        gradientDrawable.setBounds(0, getHeight() - 1, getWidth(), getHeight());
        gradientDrawable.draw(canvas);

        LinkedList<Entry> recordingEntries = etc.getRecordingEntries();

        // Rebuilt on every frame, so newly started or stored entries appear without extra
        // bookkeeping.
        EntryContainer ec = getEntryContainer(recordingEntries, entryTimeline);

        sf = ScreenUtils.getSf();
        // With sf 1 the radius is 56.25 px. The square's centre sits radius/4 + radius from the
        // right and top edges, so it spans y 14.06 to 126.56 inside a panel 3 * radius high,
        // leaving room below for the day total.
        float antialias = scale * scale;
        float radius = 25f * antialias * sf;
        ec.translateX = (entryPanelView.getWidth() - radius - radius / 4.0f);
        ec.translateY = (radius / 4.0f + radius);

        // Guards against a zero scale factor, which would make every shape degenerate.
        if (radius > 0) {
          ec.shape.set(0, 0, 2 * radius, 2 * radius);
          ec.shape.offsetTo((float) ec.translateX - radius, (float) ec.translateY - radius);

          canvas.drawRoundRect(ec.shape, roundRadius, roundRadius, TimeRecorderColors.dayRectFillPaint);
          canvas.drawRoundRect(ec.shape, roundRadius, roundRadius, TimeRecorderColors.dayRectOutlinePaint);

          // Entries are mapped linearly from the container's day span onto the square's height of
          // 2 * radius.
          long start = ec.getDayStart();
          long end = ec.getDayEnd();
          long entryEnd;
          long entryStart;

          Entry se = getSelectedEntry();

          ArrayList<Entry> entries = ec.getEntries();
          int size = entries.size();
          for (int i = 0; i < size; i++) {
            Entry entry = entries.get(i);
            // Bar height is the entry's span as a fraction of the day times 2 * radius, at least 2
            // px. With a 24-hour span and radius 56.25, one hour gives 4.69 px and ten minutes
            // gives 0.78, raised to 2. The assignments store entryStart and entryEnd relative to
            // the day start for the next line.
            double entryLineHeight = Math.max(2.0, (entryEnd = entry.getEntryEnd() - start) / (double) (end - start) * 2 * radius - (entryStart =
                    entry.getEntryStart() - start) / (double) (end - start) * 2 * radius);
            // Bars are inset by roundRadius + 1 on each side. The shape is stored on the entry and
            // is what getEntryForLocation hit-tests, so touch targets always match the last frame
            // drawn.
            entry.shape.set(0, 0, 2 * radius - (2 * roundRadius + 2), (float) entryLineHeight);
            entry.shape.offsetTo((float) (ec.translateX - radius + (roundRadius * 2 + 2) / 2), (float) (ec.translateY - radius + entryStart / (double) (end - start) * 2 * radius));
            // Colour depends on synchronization state: imported and recorded entries use fixed
            // paints, everything else uses its own project's "new" paints.
            if (entry.getSynchronizeState() == SynchronizeState.IMPORT) {
              canvas.drawRoundRect(entry.shape, roundRadius, roundRadius, TimeRecorderColors.entryFillImportedPaint);
              canvas.drawRoundRect(entry.shape, roundRadius, roundRadius, TimeRecorderColors.entryOutlineImportedPaint);
            } else if (entry.getSynchronizeState() == SynchronizeState.RECORDED) {
              canvas.drawRoundRect(entry.shape, roundRadius, roundRadius, TimeRecorderColors.entryFillRecordedPaint);
              canvas.drawRoundRect(entry.shape, roundRadius, roundRadius, TimeRecorderColors.entryOutlineRecordedPaint);
            } else {
              canvas.drawRoundRect(entry.shape, roundRadius, roundRadius, entry.getProject().getEntryFillNewPaint());
              canvas.drawRoundRect(entry.shape, roundRadius, roundRadius, entry.getProject().getEntryOutlineNewPaint());
            }
          }

          // All three rectangles are refreshed every frame so they follow width changes.
          selectedEntryDescriptionRect = getSelectedEntryDescriptionRect(selectedEntryDescriptionRect, sf);
          previousEntryRect = getPreviousEntryRect(previousEntryRect, selectedEntryDescriptionRect);
          nextEntryRect = getNextEntryRect(nextEntryRect, selectedEntryDescriptionRect);

          if (se != null) {
            // Draws bracket marks rather than a full outline: both vertical sides plus 4 px
            // horizontal ticks at each corner, 3 px outside the bar horizontally and 1 px
            // vertically.
            float w = 4f;
            float l = se.shape.left - 3f;
            float r = se.shape.right + 3f;
            float t = se.shape.top - 1f;
            float b = se.shape.bottom + 1f;

            canvas.drawLine(l, t, l + w, t, TimeRecorderColors.entryOutlineSelectedPaint);
            canvas.drawLine(r - w, t, r, t, TimeRecorderColors.entryOutlineSelectedPaint);
            canvas.drawLine(l, t, l, b, TimeRecorderColors.entryOutlineSelectedPaint);
            canvas.drawLine(r, t, r, b, TimeRecorderColors.entryOutlineSelectedPaint);
            canvas.drawLine(l, b, l + w, b, TimeRecorderColors.entryOutlineSelectedPaint);
            canvas.drawLine(r - w, b, r, b, TimeRecorderColors.entryOutlineSelectedPaint);

            // Recording entries use their own fill, outline and text paints; in either case the
            // pressed flag swaps in the pressed fill.
            if (recordingEntries.contains(se)) {
              canvas.drawRoundRect(selectedEntryDescriptionRect, roundRadius, roundRadius, dayInfoRectPressed ? TimeRecorderColors.selectedEntryRecordingFillPressedPaint : TimeRecorderColors.selectedEntryRecordingFillPaint);
              canvas.drawRoundRect(selectedEntryDescriptionRect, roundRadius, roundRadius, TimeRecorderColors.selectedEntryRecordingOutlinePaint);
            } else {
              canvas.drawRoundRect(selectedEntryDescriptionRect, roundRadius, roundRadius, dayInfoRectPressed ? TimeRecorderColors.selectedEntryFillPressedPaint : TimeRecorderColors.selectedEntryFillPaint);
              canvas.drawRoundRect(selectedEntryDescriptionRect, roundRadius, roundRadius, TimeRecorderColors.selectedEntryOutlinePaint);
            }

            // Clipping keeps every text line inside the box; the matching restore follows the last
            // text line.
            canvas.save();
            canvas.clipRect(selectedEntryDescriptionRect);

            TextPaint textPaint;
            if (recordingEntries.contains(se)) {
              textPaint = TimeRecorderColors.selectedEntryRecordingTextPaint;
            } else {
              textPaint = TimeRecorderColors.entryTextSelectedPaint;
            }

            String title;
            int editButtonWidth = ScreenUtils.getScaled(16);

            textPaint.setTextAlign(Paint.Align.LEFT);
            // The project title may take half the box width minus the edit icon's width before
            // being cut with an ellipsis.
            title = TextUtils.ellipsize(se.getProject().getTitle(), textPaint, selectedEntryDescriptionRect.width() / 2 - editButtonWidth, TextUtils.TruncateAt.END).toString();
            texts.set(title);
            canvas.drawText(texts.getBuffer(), 0, texts.size(), selectedEntryDescriptionRect.left + 5, selectedEntryDescriptionRect.top + 5 - textPaint.ascent(), textPaint);
            // The title's measured width places the edit icon 10 px to its right.
            textPaint.getTextBounds(title, 0, title.length(), tempRect);

            int titleEditLeft = (int) selectedEntryDescriptionRect.left + 5 + tempRect.width() + 10;
            // Offsetting by textSize - iconSize puts the icon's bottom at top + 5 + textSize,
            // level with the title line.
            int titleEditTop = (int) selectedEntryDescriptionRect.top + 5 + ((int) textPaint.getTextSize() - editButtonWidth);

            editDrawable.setBounds(titleEditLeft, titleEditTop, titleEditLeft + editButtonWidth, titleEditTop + editButtonWidth);
            editDrawable.draw(canvas);

            // The task uses the second line, one text size plus 5 px below the title baseline.
            texts.set(TextUtils.ellipsize(se.getTask(), textPaint, selectedEntryDescriptionRect.width() / 2 + 10, TextUtils.TruncateAt.END));
            canvas.drawText(texts.getBuffer(), 0, texts.size(), selectedEntryDescriptionRect.left + 5, selectedEntryDescriptionRect.top + 5 - textPaint.ascent() + 1 * (textPaint.getTextSize() + 5), textPaint);

            // Imported and recorded entries get a state label at the second-line baseline in that
            // state's paint; other states get none.
            if (se.getSynchronizeState() == SynchronizeState.IMPORT) {
              String stateText = getContext().getString(R.string.SynchronizeState_IMPORT);
              texts.set(stateText);
              canvas.drawText(texts.getBuffer(), 0, texts.size(), selectedEntryDescriptionRect.left + 5, selectedEntryDescriptionRect.top + 5 - textPaint.ascent() + 1 * (TimeRecorderColors.entryTextImportedPaint.getTextSize() + 5), TimeRecorderColors.entryTextImportedPaint);
            } else if (se.getSynchronizeState() == SynchronizeState.RECORDED) {
              String stateText = getContext().getString(R.string.SynchronizeState_RECORDED);
              texts.set(stateText);
              canvas.drawText(texts.getBuffer(), 0, texts.size(), selectedEntryDescriptionRect.left + 5, selectedEntryDescriptionRect.top + 5 - textPaint.ascent() + 1 * (TimeRecorderColors.entryTextImportedPaint.getTextSize() + 5), TimeRecorderColors.entryTextRecordedPaint);
            }

            // The short task detail is anchored to the bottom of the box, independent of the lines
            // above.
            canvas.drawText(se.getShortTaskdetail(), selectedEntryDescriptionRect.left + 5, selectedEntryDescriptionRect.bottom - 5 - textPaint.descent(), textPaint);

            // Duration is passed in whole seconds of the truncated duration.
            String duration = durationFormatCache.getFormattedDuration((int) (se.getDurationTruncatedMillis() / 1000));
            String day = dayFormatCache.getFormattedDate(se.getEntryCenter());
            String from = timeFormatCache.getFormattedDate(se.getEntryStart());
            String to = timeFormatCache.getFormattedDate(se.getEntryEnd());

            // Right-aligned column at the box's right edge: day on the first line, the from - to
            // time range on the second, duration on the third.
            textPaint.setTextAlign(Paint.Align.RIGHT);
            texts.set(day);
            canvas.drawText(texts.getBuffer(), 0, texts.size(), selectedEntryDescriptionRect.right - 5, selectedEntryDescriptionRect.top + 5 - textPaint.ascent(), textPaint);
            texts.set(from, " - ", to);
            canvas.drawText(texts.getBuffer(), 0, texts.size(), selectedEntryDescriptionRect.right - 5, selectedEntryDescriptionRect.top + 5 - textPaint.ascent() + 1 * (TimeRecorderColors.entryTextImportedPaint.getTextSize() + 5), textPaint);

            // A stored entry always shows its duration; a recording one shows it only after
            // exceeding the minimum duration that is stored.
            if (!recordingEntries.contains(se)) {
              texts.set(duration);
              canvas.drawText(texts.getBuffer(), 0, texts.size(), selectedEntryDescriptionRect.right - 5, selectedEntryDescriptionRect.top + 5 - textPaint.ascent() + 2 * (TimeRecorderColors.entryTextImportedPaint.getTextSize() + 5), textPaint);
            } else if (recordingEntries.contains(se) && se.getDurationMillis() > etc.getMinimumRecordingEntryToStoreMillis()) {
              texts.set(duration);
              canvas.drawText(texts.getBuffer(), 0, texts.size(), selectedEntryDescriptionRect.right - 5, selectedEntryDescriptionRect.top + 5 - textPaint.ascent() + 2 * (TimeRecorderColors.entryTextImportedPaint.getTextSize() + 5), textPaint);
            }

            canvas.restore();
          }

          // Adds up the truncated durations of entries whose ID is -1.
          long recordingSum = 0;
          for (int i = 0; i < ec.getEntries().size(); i++) {
            Entry entry = ec.getEntries().get(i);
            if (entry.getEntryID() == -1) {
              recordingSum += entry.getDurationTruncatedMillis();
            }
          }

          // The sum appears only above the same minimum-to-store threshold. It is centred on the
          // square and sits 2 px above the square's bottom edge.
          if (recordingSum > etc.getMinimumRecordingEntryToStoreMillis()) {
            String sumString = DataMediator.INSTANCE.getDurationFormat().format((int) (recordingSum / 1000));

            TimeRecorderColors.entryTextRecordingPaint.getTextBounds(sumString, 0, sumString.length(), tempRect);
            canvas.drawText(sumString, (float) (ec.translateX - tempRect.width() / 2.0), (float) (ec.translateY + radius - 2), TimeRecorderColors.entryTextRecordingPaint);
          }

          // The right edge of the day total lines up with the square's right edge at width -
          // radius/4.
          if (!"".equals(dayTotal)) {
            TimeRecorderColors.whiteTextPaint.getTextBounds(dayTotal, 0, dayTotal.length(), tempRect);
            canvas.drawText(dayTotal, entryPanelView.getWidth() - tempRect.width() - radius / 4.0f, entryPanelView.getHeight() - tempRect.height(), TimeRecorderColors.whiteTextPaint);
          }
        }
      }
    };

    LinearLayout entryPanel = new LinearLayout(timeRecorderActivity);
    entryPanel.setOrientation(LinearLayout.VERTICAL);

    // The bar draws the same bottom gradient line; setWillNotDraw(false) is needed because a
    // LinearLayout otherwise skips its onDraw.
    buttonBar = new LinearLayout(timeRecorderActivity) {
      @Override
      protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        gradientDrawable.setBounds(0, getHeight() - 1, getWidth(), getHeight());
        gradientDrawable.draw(canvas);
      }
    };
    buttonBar.setOrientation(LinearLayout.HORIZONTAL);
    buttonBar.setPadding(0, 6, 0, 0);
    buttonBar.setWillNotDraw(false);

    TextView spacer1 = new TextView(timeRecorderActivity);
    // This weighted spacer pushes all buttons to the right end of the bar.
    buttonBar.addView(spacer1, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));

    Button addButton = new Button(timeRecorderActivity);
    // Adding always targets today: a selection from another day is cleared here and on every
    // timeline, and the current time is moved to today noon before the new entry is created.
    addButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (selectedEntry != null) {
          boolean isTodayEntry = DateUtil.isToday(selectedEntry.getEntryStart());
          if (!isTodayEntry) {
            setSelectedEntry(null, true);
          }
        }
        ArrayList<EntryTimeline> timelines = etc.getTimelines();
        for (EntryTimeline timeline : timelines) {
          Entry e = timeline.getSelectedEntry();
          if (e != null) {
            boolean isTodayEntry = DateUtil.isToday(e.getEntryStart());
            if (!isTodayEntry) {
              timeline.setSelectedEntry(null);
            }
          }
        }
        long date = DateUtil.getDateFast(System.currentTimeMillis(), 12, 0, 0);
        etc.setCurrentTime(date);
        timeRecorderActivity.addNewEntry(entryTimeline);
      }
    });
    Drawable drawableAdd = getResources().getDrawable(R.drawable.ic_menu_add);
    drawableAdd.setBounds(0, 0, ScreenUtils.getScaled(40), ScreenUtils.getScaled(40));
    addButton.setCompoundDrawables(drawableAdd, null, null, null);
    buttonBar.addView(addButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

    Button deleteButton = new Button(timeRecorderActivity);
    deleteButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Captured in a final local so the confirmation acts on the entry selected at click time,
        // even if the selection changes while the dialog is open.
        final Entry se = selectedEntry;
        if (se != null) {
          new AlertDialog.Builder(timeRecorderActivity).setTitle(R.string.delete_entry_confirmation_title).setMessage(R.string.delete_entry_confirmation_message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // A recording entry is ended through stopRecording with all flags false; a stored
              // entry is deleted through the activity.
              if (etc.getRecordingEntries().contains(se)) {
                etc.stopRecording(se, false, false, false);
              } else {
                timeRecorderActivity.deleteEntry(se);
              }
            }
          }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            // Cancel only dismisses the dialog.
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
          }).create().show();
        }
      }
    });
    Drawable drawableDelete = getResources().getDrawable(R.drawable.ic_menu_delete);
    drawableDelete.setBounds(0, 0, ScreenUtils.getScaled(40), ScreenUtils.getScaled(40));
    deleteButton.setCompoundDrawables(drawableDelete, null, null, null);
    buttonBar.addView(deleteButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

    TextView spacer2 = new TextView(timeRecorderActivity);
    // Fixed 10 px gap with no weight between the delete and navigation buttons.
    buttonBar.addView(spacer2, new LinearLayout.LayoutParams(10, LayoutParams.WRAP_CONTENT, 0.0f));

    Button previousButton = new Button(timeRecorderActivity);
    // With nothing selected this jumps to the last of today's entries; otherwise it steps back
    // using getEntryBefore, which stops at the first entry.
    previousButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Entry entry;
        EntryContainer ec = getEntryContainer(etc.getRecordingEntries(), entryTimeline);
        if (selectedEntry == null) {
          if (ec != null && !ec.getEntries().isEmpty()) {
            entry = ec.getEntries().get(ec.getEntries().size() - 1);
            setSelectedEntry(entry, true);
          }
        } else {
          entry = getEntryBefore(ec, selectedEntry);
          if (entry != null) {
            setSelectedEntry(entry, true);
          }
        }
      }
    });
    Drawable drawableBack = getResources().getDrawable(R.drawable.ic_menu_back);
    drawableBack.setBounds(0, 0, ScreenUtils.getScaled(40), ScreenUtils.getScaled(40));
    previousButton.setCompoundDrawables(drawableBack, null, null, null);
    buttonBar.addView(previousButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

    Button nextButton = new Button(timeRecorderActivity);
    // Mirror of the previous button: selects the first entry when nothing is selected, otherwise
    // the next one, stopping at the last.
    nextButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Entry entry;
        EntryContainer ec = getEntryContainer(etc.getRecordingEntries(), entryTimeline);
        if (selectedEntry == null) {
          if (ec != null && !ec.getEntries().isEmpty()) {
            entry = ec.getEntries().get(0);
            setSelectedEntry(entry, true);
          }
        } else {
          entry = getEntryAfter(ec, selectedEntry);
          if (entry != null) {
            setSelectedEntry(entry, true);
          }
        }
      }
    });
    Drawable drawableForward = getResources().getDrawable(R.drawable.ic_menu_forward);
    drawableForward.setBounds(0, 0, ScreenUtils.getScaled(40), ScreenUtils.getScaled(40));
    nextButton.setCompoundDrawables(drawableForward, null, null, null);
    buttonBar.addView(nextButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

    // The bar starts collapsed at height 0, so the first tap animates it open.
    hasButtonBar = false;

    // Returning true keeps the view receiving the rest of the gesture. A tap on an entry first
    // clears the selection on down and then selects the hit entry on up.
    entryPanelView.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, @NotNull MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          downX = event.getX();
          downY = event.getY();
          // A touch-down inside the description box only marks it pressed; the edit action waits
          // for the touch-up.
          if (isEdit(event)) {
            dayInfoRectPressed = true;
            invalidate();
            etc.notifyContentChanged();
          } else {
            setSelectedEntry(null, true);
            invalidate();
          }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
          // While the box is pressed, moves are not treated as drags.
          if (dayInfoRectPressed || previousEntryRectPressed || nextEntryRectPressed) {
            return false;
          }
          // Moving more than 10 px on either axis drops the selection.
          if (getSelectedEntry() != null && (Math.abs(event.getX() - downX) > 10f || Math.abs(event.getY() - downY) > 10f)) {
            setSelectedEntry(null, true);
          }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
          // Releasing inside the description box opens the editor for the selected entry, telling
          // it whether the entry is still recording.
          if (isEdit(event)) {
            Entry entry = getSelectedEntry();
            if (entry != null) {
              timeRecorderActivity.editEntry(entry, etc.getRecordingEntries().contains(entry), false);
            }
          } else {
            Entry entry;
            // The third argument allows the nearest-edge fallback, so releases slightly off a thin
            // bar still pick it; the 10 px check ignores drags.
            if ((entry = getEntryForLocation(event.getX(), event.getY(), true)) != null) {
              if (Math.abs(event.getX() - downX) < 10f && Math.abs(event.getY() - downY) < 10f) {
                setSelectedEntry(entry, true);
              }
            }
            addButtonBar();
          }
          // Flags are reset on every release so the next gesture starts clean.
          dayInfoRectPressed = false;
          previousEntryRectPressed = false;
          nextEntryRectPressed = false;
          invalidate();
        }
        return true;
      }
    });

    entryPanelView.setTextColor(TimeRecorderColors.projectTitleColor.getColor());
    entryPanelView.setGravity(Gravity.CENTER_HORIZONTAL);
    // Repeats the draw-time radius formula (sf * 1.5 * 1.5 * 25) to size the panel at three radii
    // high; if scale changes, this must follow.
    int radius = (int) (ScreenUtils.getSf() * 1.5 * 1.5 * 25);
    entryPanel.addView(entryPanelView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, radius * 2 + radius));
    // Height 0 keeps the bar hidden until addButtonBar animates it open.
    entryPanel.addView(buttonBar, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0));

    addView(entryPanel, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1f));

    // Reselects when the recording list changes: first the first newly added entry, else the first
    // remaining recording entry, else nothing. Old [A] and new [A, B] selects B; old [A, B] and
    // new [B] selects B; an empty list clears the selection.
    recordingEntryPropertyChangeListener = new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        LinkedList<Entry> oldEntryList = (LinkedList<Entry>) evt.getOldValue();
        LinkedList<Entry> newEntryList = (LinkedList<Entry>) evt.getNewValue();
        if (oldEntryList == null) {
          if (!newEntryList.isEmpty()) {
            OverallRecordLine.this.setSelectedEntry(newEntryList.getFirst(), true);
          } else {
            OverallRecordLine.this.setSelectedEntry(null, false);
          }
        } else {
          LinkedList<Entry> addedEntries = new LinkedList<Entry>(newEntryList);
          addedEntries.removeAll(oldEntryList);
          if (!addedEntries.isEmpty()) {
            OverallRecordLine.this.setSelectedEntry(addedEntries.getFirst(), true);
          } else if (!newEntryList.isEmpty()) {
            OverallRecordLine.this.setSelectedEntry(newEntryList.getFirst(), true);
          } else {
            OverallRecordLine.this.setSelectedEntry(null, false);
          }
        }
        // postInvalidate is used because the listener may fire off the UI thread.
        removeButtonBar();
        entryPanelView.postInvalidate();
        postInvalidate();
      }
    };
    etc.addPropertyChangeListener("recordingEntries", recordingEntryPropertyChangeListener);

    contentPropertyChangeListener = new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        // Zero makes the next update() call repaint immediately instead of waiting out the
        // countdown.
        paintWaitCount = 0;
        entryPanelView.postInvalidate();
        postInvalidate();
      }
    };
    etc.addPropertyChangeListener("content", contentPropertyChangeListener);
    taskStatePropertyChangeListener = new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        entryPanelView.postInvalidate();
        postInvalidate();
      }
    };
    etc.addPropertyChangeListener("taskState", taskStatePropertyChangeListener);
  }

  /**
   * Collapses the bar over about ten steps. It measures the bar on the UI thread at its current
   * width with unspecified height to get its natural height. A background thread then posts a
   * shrinking height every 10 ms and finally 0. With height 60 the step is 6, so it posts 60, 54
   * and so on down to 0, then 0 again.
   */
  public void removeButtonBar() {
    if (hasButtonBar) {
      hasButtonBar = false;
      timeRecorderActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          buttonBar.measure(View.MeasureSpec.makeMeasureSpec(buttonBar.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

          final int height = buttonBar.getMeasuredHeight();

          new Thread() {
            @Override
            public void run() {
              int h = Math.max(1, height / 10);

              for (int i = height; i >= 0; i -= h) {
                try {
                  Thread.sleep(10);
                } catch (InterruptedException e) {
                  // An interrupted sleep is only logged, and the animation continues with the next
                  // step.
                  Logger.info(TAG, "run ", e);
                }
                final int finalI = i;
                timeRecorderActivity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    buttonBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, finalI, 0));
                    buttonBar.getParent().requestLayout();
                  }
                });
              }
              timeRecorderActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  buttonBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 0));
                  buttonBar.getParent().requestLayout();
                }
              });
            }
          }.start();
        }
      });
    }
  }

  /**
   * Opens the bar with the reverse animation. It measures directly instead of through
   * runOnUiThread, so it expects to be called on the UI thread, as the touch handler does. With
   * height 60 it posts 0, 6 and so on up to 54, then 60. With height 0 the loop is skipped and
   * only the final 0 is posted.
   */
  public void addButtonBar() {
    if (!hasButtonBar) {
      hasButtonBar = true;
      buttonBar.measure(View.MeasureSpec.makeMeasureSpec(buttonBar.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      final int height = buttonBar.getMeasuredHeight();
      new Thread() {
        @Override
        public void run() {

          int h = Math.max(1, height / 10);

          for (int i = 0; i < height; i += h) {
            try {
              Thread.sleep(10);
            } catch (InterruptedException e) {
              Logger.info(TAG, "run ", e);
            }
            final int finalI = i;
            timeRecorderActivity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                buttonBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, finalI, 0));
                buttonBar.getParent().requestLayout();
              }
            });
          }
          timeRecorderActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              buttonBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, height, 0));
              buttonBar.getParent().requestLayout();
            }
          });
        }
      }.start();
    }
  }

  /**
   * Returns a new container centred on today noon, filled with the stored container found for
   * today midnight (if any) followed by the recording entries. Callers may iterate it freely
   * because nothing else holds it.
   */
  private EntryContainer getEntryContainer(LinkedList<Entry> recordingEntries, EntryTimeline entryTimeline) {
    long currentDay = DateUtil.getDateFast(System.currentTimeMillis(), 0, 0, 0);
    EntryContainer existingEntryContainer = entryTimeline.getEntryContainers().getAtMillis(currentDay, true);
    EntryContainer ec = new EntryContainer(DateUtil.getDateFast(System.currentTimeMillis(), 12, 0, 0));
    if (existingEntryContainer != null) {
      ec.addAll(existingEntryContainer.getEntries());
    }
    ec.addAll(recordingEntries);
    return ec;
  }

  /**
   * Recording entries and null are never passed to the timeline, so clearing the selection here
   * leaves the timeline's own selection in place. Both views are invalidated directly, so this
   * must run on the UI thread.
   */
  public void setSelectedEntry(@Nullable Entry entry, boolean editTimeline) {
    selectedEntry = entry;
    if (editTimeline && entry != null && !etc.getRecordingEntries().contains(entry)) {
      entryTimeline.setSelectedEntry(entry);
    }
    entryPanelView.invalidate();
    invalidate();
  }

  public Entry getSelectedEntry() {
    return selectedEntry;
  }

  /**
   * True only when an entry is selected and the point lies in the description box, computed with
   * the sf from the last draw.
   */
  private boolean isEdit(@NotNull MotionEvent event) {
    if (selectedEntry != null) {
      RectF selectedEntryDescriptionRect = getSelectedEntryDescriptionRect(this.selectedEntryDescriptionRect, sf);
      if (selectedEntryDescriptionRect.contains(event.getX(), event.getY())) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  private RectF getSelectedEntryDescriptionRect(@NotNull RectF result, float sf) {
    float antialias = scale * scale;
    float radius = 25f * antialias * sf;
    result.left = 0;
    result.top = 0;
    result.right = entryPanelView.getWidth() - 2 * radius - radius / 2.0f - radius / 4.0f;
    result.bottom = 2 * radius;
    result.offsetTo(radius / 4.0f, radius / 4.0f);
    return result;
  }

  @NotNull
  private RectF getPreviousEntryRect(@NotNull RectF result, RectF selectedEntryDescriptionRect) {
    result.left = 5;
    result.top = selectedEntryDescriptionRect.top;
    result.right = 35 + 10;
    result.bottom = selectedEntryDescriptionRect.bottom;
    return result;
  }

  @NotNull
  private RectF getNextEntryRect(@NotNull RectF result, RectF selectedEntryDescriptionRect) {
    result.left = selectedEntryDescriptionRect.right + 10;
    result.top = selectedEntryDescriptionRect.top;
    result.right = selectedEntryDescriptionRect.right + 10 + 35 + 4;
    result.bottom = selectedEntryDescriptionRect.bottom;
    return result;
  }

  /**
   * Searches from index 1, so the first entry has no predecessor. For [A, B, C], B gives A, while
   * A or an entry not in the list gives A; an empty container gives null.
   */
  @Nullable
  private Entry getEntryBefore(EntryContainer ec, Entry entry) {
    if (ec != null) {
      ArrayList<Entry> entries = ec.getEntries();
      for (int i = 1; i < entries.size(); i++) {
        if (entry.equals(entries.get(i))) {
          return entries.get(i - 1);
        }
      }
      if (!entries.isEmpty()) {
        return entries.get(0);
      }
    }
    return null;
  }

  /**
   * Searches downward from the second-to-last index. For [A, B, C], B gives C, while C or an
   * unknown entry gives C; an empty container gives null.
   */
  @Nullable
  private Entry getEntryAfter(EntryContainer ec, Entry entry) {
    if (ec != null) {
      ArrayList<Entry> entries = ec.getEntries();
      for (int i = entries.size() - 2; i >= 0; i--) {
        if (entry.equals(entries.get(i))) {
          return entries.get(i + 1);
        }
      }
      if (!entries.isEmpty()) {
        return entries.get(entries.size() - 1);
      }
    }
    return null;
  }

  @Nullable
  private Entry getEntryForLocation(float x, float y, boolean whenDistanceIsLessEqual3) {
    LinkedList<Entry> recordingEntries = etc.getRecordingEntries();
    EntryContainer ec = getEntryContainer(recordingEntries, entryTimeline);
    ArrayList<Entry> entries = ec.getEntries();
    int size = entries.size();
    for (int i = 0; i < size; i++) {
      Entry entry = entries.get(i);
      if (!entry.shape.isEmpty() && entry.shape.contains(x, y)) {
        return entry;
      }
    }

    // Without the fallback, only a direct hit counts.
    if (!whenDistanceIsLessEqual3) {
      return null;
    }

    // no direct hit: take the entry whose top or bottom edge is vertically closest
    Entry entry = null;
    double distance = Double.MAX_VALUE;
    float minimum = 3f;

    entries = ec.getEntries();
    size = entries.size();
    for (int i = 0; i < size; i++) {
      Entry entry2 = entries.get(i);
      RectF rectF = entry2.shape;
      // Only bars whose horizontal span, widened by 3 px, covers x are candidates; there is no
      // limit on vertical distance. For bars at y 10–20 and 40–50 and a touch at y 32, the edge
      // distances are 22, 12, 8 and 18, so the second bar wins.
      if (!rectF.isEmpty() && rectF.left - minimum <= x && rectF.right + minimum >= x) {
        double dy = rectF.top - y;
        double distance1 = Math.abs(dy);
        if (distance1 < distance) {
          distance = distance1;
          entry = entry2;
        }
        dy = rectF.bottom - y;
        distance1 = Math.abs(dy);
        if (distance1 < distance) {
          distance = distance1;
          entry = entry2;
        }
      }
    }
    if (entry != null) {
      return entry;
    }

    return null;
  }

  @NotNull
  public Project getProject() {
    return project;
  }

  /**
   * Detaches the three listeners registered in the constructor; after this, changes on etc no
   * longer repaint or reselect here.
   */
  public void dispose() {
    etc.removePropertyChangeListener("content", contentPropertyChangeListener);
    etc.removePropertyChangeListener("recordingEntries", recordingEntryPropertyChangeListener);
    etc.removePropertyChangeListener("taskState", taskStatePropertyChangeListener);
  }

  /**
   * Repaints on every 51st call: after a repaint the counter is 50 and counts down to -1. On that
   * call it also drops a selection that did not start today.
   */
  public void update() {
    paintWaitCount--;
    if (paintWaitCount < 0) {
      if (selectedEntry != null) {
        boolean isTodayEntry = DateUtil.isToday(selectedEntry.getEntryStart());
        if (!isTodayEntry) {
          selectedEntry = null;
        }
      }
      entryPanelView.postInvalidate();
      postInvalidate();
      paintWaitCount = 50;
    }
  }

  /**
   * Does not invalidate; the new total shows at the next repaint.
   */
  public void setDayTotal(String dayTotal) {
    this.dayTotal = dayTotal;
  }
}
