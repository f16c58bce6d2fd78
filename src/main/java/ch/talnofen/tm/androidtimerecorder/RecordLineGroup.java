/*
 * Builds the record screen: a vertical layout holding a toolbar, a summary timeline in one of
 * three sizes, a scrolling list of per-project record line containers and a strip of bottom hints.
 * Containers for the DEFAULT type are created lazily and cached in a map keyed by project, so
 * rebuilding the list reattaches the same views; the favorites and recent-task lines are held in
 * two separate fields. Which kind of list is shown is stored by name in the activity's private
 * preferences, and the toolbar buttons write that value and then rebuild the list. A long press on
 * a container header starts a drag that reorders containers live and saves the new project order
 * when the drag ends. Each container registers a listener on the overall timeline, which its
 * dispose method removes again.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ch.talnofen.tm.androidtimerecorder.guide.TipData;
import ch.talnofen.tm.androidtimerecorder.model.Domain;
import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.model.Project;
import ch.talnofen.tm.androidtimerecorder.model.ProjectState;
import ch.talnofen.tm.androidtimerecorder.model.Task;
import ch.talnofen.tm.androidtimerecorder.sync.SyncUtil;
import ch.talnofen.tm.androidtimerecorder.util.DisplayUtils;
import ch.talnofen.tm.androidtimerecorder.util.Logger;
import ch.talnofen.tm.androidtimerecorder.util.SharedPreferencesUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Root view of the record screen. The constructor adds the toolbar and the bottom hint strip but
 * does not attach the summary timelines or the content wrapper; those are attached only by
 * setOverallRecordLineVisibilityCurrent, for example through patchNotDisplayedView, so the list
 * stays invisible until that method has run once.
 */
public class RecordLineGroup extends LinearLayout {

	private static final String TAG = "RecordLineGroup";
	
    private TimeRecorderActivity timeRecorderActivity;
    private OverallRecordLine overallRecordLine;
	private OverallRecordLineSmall overallRecordLineSmall;
    private GestureDetector gestureDetectorScrollPane;
    private ScrollView scrollView;
    /**
     * Vertical child of the scroll view that holds the containers in display order, with index 0
     * at the top; when it has no children, handleNoProjectsHint puts the no-projects hint into it.
     */
    private LinearLayout list;

	private View viewHorizontalLineTop;
	private View viewHorizontalLineBottom;
	
	/**
	 * Wraps the scroll view and, while it is shown, the zoom slider; the visibility modes attach
	 * this wrapper to the group, not the scroll view itself.
	 */
	private LinearLayout linearLayoutContent;
    private LinearLayout linearLayoutZoomSlider;

	/**
	 * Selects what a container shows: the tasks of one project, or a single project-less line of
	 * favorite or recently used tasks. The active value is stored by its name under
	 * RECORD_LINE_TYPE_ACTIVE in the activity's private preferences; some readers parse it with
	 * valueOf, which throws on an unknown name, while others compare names as strings.
	 */
	public enum RecordLineType {
		DEFAULT,
		FAVORITE_TASKS,
		RECENT_USED_TASKS
	}

    /**
     * Size of the summary timeline at the top of the screen; the toolbar button cycles SMALL to
     * MEDIUM to LARGE and back to SMALL.
     */
    public enum OverallRecordLineVisibility {SMALL, MEDIUM, LARGE}

    /**
     * Starts as MEDIUM, but the views for this mode are only attached once
     * setOverallRecordLineVisibilityCurrent runs.
     */
    private OverallRecordLineVisibility overallRecordLineVisibilityCurrent = OverallRecordLineVisibility.MEDIUM;

    private ImageButton imageButtonManageView;

    private ImageButton imageButtonEntryButtonBarExpandCollapse;
    public LinearLayout linearLayoutRecordViewSearch;
    public TextView textViewRecordViewSearch;
	private ImageButton imageButtonRecordLineType;
	private ImageButton imageButtonEntryBarToggleDomiansFilter;

    private ImageButton imageButtonEntryBarSync;

    private TextView textViewSyncProgress;

    private View dragAndDropHintView;
    private View syncAccountHintView;
	
	/**
	 * Cache of DEFAULT containers by project, looked up with the project's equals and hashCode.
	 * Entries survive list.removeAllViews, so recreateRecordLines and addRecordLine reattach the
	 * same container instead of building a new one; only removeRecordLine deletes an entry. The
	 * favorites and recent-task containers are not stored here.
	 */
	HashMap<Project, LinearLayoutRecordLineContainer> mapProjectToLinearLayoutRecordLineContainer = new HashMap<Project, LinearLayoutRecordLineContainer>();

    private LinearLayout linearLayoutNoProjectsHint;

    private ImageView imageViewNoProjectsAdd;

	/**
	 * The single containers for the two project-less line types; null until addRecordLine creates
	 * them, and reset to null by recreateRecordLines after it has disposed them.
	 */
	LinearLayoutRecordLineContainer linearLayoutRecordLineContainerFavorites;
	LinearLayoutRecordLineContainer linearLayoutRecordLineContainerRecentUsedTasks;

	/**
	 * Entry the added-taskdetail hint currently belongs to; hideAddedTaskdetailHint compares
	 * against it so that the countdown of an older hint cannot hide a newer one.
	 */
	private Entry entryForAddedTaskHint;
	
	/**
	 * Container being dragged; it is made invisible when the drag starts and made visible again
	 * when a drag-ended event reaches one of the other containers.
	 */
	private View viewDragDropOrigin;
	
	/**
	 * Y of the previous drag event over the scroll view, or -1 before the first one; comparing the
	 * new y with it tells whether the finger moves up or down.
	 */
	private float yLastDragDropMove = -1;
	
	/**
	 * Adds nothing to TableLayout; each container uses one instance to hold its single header row.
	 */
	private static class RecordLineHeader extends TableLayout {
		
		private RecordLineHeader(Context context) {
			super(context);
		}
		
	}
	
	/**
	 * One item of the list: a header row with the project line and the expand marker, above the
	 * RecordLine that shows the tasks. The container listens for changes of the timeline's
	 * recording entries to recolor its header, so dispose has to run when the container is thrown
	 * away.
	 */
	public class LinearLayoutRecordLineContainer extends LinearLayout {
        private final RecordLine recordLine;
        private RecordLineHeader recordLineHeader;
		private TextView textViewProjectName;
		private TextView textViewProjectLine;
		
		/**
		 * Kept in a field so that dispose can remove exactly this listener from the timeline.
		 */
		private final PropertyChangeListener recordingEntryPropertyChangeListener;
		
		/**
		 * project is null for FAVORITE_TASKS and RECENT_USED_TASKS lines. The header views are
		 * created before the property listener that touches them is registered, and
		 * updateDimensions runs once directly and once more from a posted runnable after the
		 * container is attached.
		 */
		public LinearLayoutRecordLineContainer(final TimeRecorderActivity timeRecorderActivity, final Project project, final RecordLineType recordLineType) {
			super(timeRecorderActivity);
			setOrientation(VERTICAL);

            this.recordLine = new RecordLine(timeRecorderActivity, project, recordLineType);

            recordLineHeader = new RecordLineHeader(timeRecorderActivity);

            // Column 0 holds the project line, which is added to the row first, so that column
            // takes the spare width of the header.
            recordLineHeader.setColumnStretchable(0, true);
                    
            TableRow tableRow = new TableRow(timeRecorderActivity);
            
            recordLineHeader.addView(tableRow, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            
            // Draws the expand marker at the right edge of the header: three stacked bars whose
            // lowest one ends on the shared baseline, in the recording color while this line has
            // recording tasks and in the normal name color otherwise.
            textViewProjectName = new TextView(timeRecorderActivity) {
            	@Override
            	protected void onDraw(Canvas canvas) {
					super.onDraw(canvas);

					// A new paint is copied on every draw, so changing its color never alters the
					// shared paint in TimeRecorderColors.
					TextPaint textPaintHeader = new TextPaint(TimeRecorderColors.projectNameRecordingTextPaint);

					if (!recordLine.hasRecordingTasks()) {
						textPaintHeader.setColor(TimeRecorderColors.projectNameTextPaint.getColor());
					}
					
					Paint paintSquare = new Paint();
					paintSquare.setStyle(Paint.Style.FILL);
					paintSquare.setColor(textPaintHeader.getColor());
					
					float squareSize = DisplayUtils.convertDIPtoPixel(getContext(), 12);
					float spacing = DisplayUtils.convertDIPtoPixel(getContext(), 4);
					// With 4dp bars and 2dp gaps the three bars reach 4 * 3 + 2 * 2 = 16dp above
					// the baseline; each bar is one spacing, 4dp, wide and starts 16dp left of the
					// right edge.
					float squareSizeScaled = DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 4);
					float horizontalLineThickness = DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 2);
					
					float yPosition = paintBaseline;
					float xPosition = getWidth() - squareSize - spacing;

					// drei uebereinanderliegende Balken, der unterste endet auf der Grundlinie
					float yTop = yPosition - (squareSizeScaled * 3 + horizontalLineThickness * 2);
					float yThird = yTop + squareSizeScaled * 2 + horizontalLineThickness * 2;

					canvas.drawRect(xPosition, yTop, xPosition + spacing, yTop + squareSizeScaled, paintSquare);
					canvas.drawRect(xPosition, yTop + squareSizeScaled + horizontalLineThickness, xPosition + spacing, yTop + squareSizeScaled * 2 + horizontalLineThickness, paintSquare);
					canvas.drawRect(xPosition, yThird, xPosition + spacing, yTop + squareSizeScaled * 3 + horizontalLineThickness * 2, paintSquare);

					Paint paintSquare2 = new Paint();
					paintSquare2.setStyle(Paint.Style.FILL);

					// While the task line is collapsed, a half transparent block in the project's
					// color is added at the far right edge, level with the lowest bar, so
					// collapsed projects still show their color.
					if (!recordLine.isShown()) {
						// The color comes from DataMediator's project found by ID rather than from
						// the project object the container was built with.
						Project projectOriginal = DataMediator.INSTANCE.getProject(project.getProjectID());
						// Alpha 150 of 255 makes the block partly transparent over the header
						// background.
						paintSquare2.setColor(Color.argb(150, Color.red(projectOriginal.getColor()), Color.green(projectOriginal.getColor()), Color.blue(projectOriginal.getColor())));
						float xMarker = getWidth() - spacing;
						canvas.drawRect(xMarker, yThird, xMarker + spacing, yThird + squareSizeScaled, paintSquare2);
					}
            	}
            };
            
            textViewProjectName.setClickable(true);
            textViewProjectName.setBackgroundDrawable(getResources().getDrawable(R.drawable.entry_button_bar_selector_blue));
            textViewProjectName.setTextColor(TimeRecorderColors.projectNameTextPaint.getColor());
            textViewProjectName.setLongClickable(true);
            // Taps are ignored while hasSwiped reports another view type, so a swipe that ends on
            // the header opens nothing; otherwise the dialog matching the line type is opened.
            textViewProjectName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!timeRecorderActivity.getRecordLineGroup().hasSwiped()) {
                        if (recordLineType==RecordLineType.DEFAULT) {
                            recordLine.showManageProjectContextMenu(getContext());
                        } else if (recordLineType==RecordLineType.FAVORITE_TASKS) {
                            recordLine.showManageFavoriteTasksDialog(getContext());
                        } else if (recordLineType==RecordLineType.RECENT_USED_TASKS) {
                            recordLine.showManageLastUsedTaskDialog();
                        }
                    }
                }
            });
            
            // Draws the header content itself on top of the empty TextView. DEFAULT lines show the
            // ellipsized project name, the domain name and a fading rule on the baseline; the two
            // task lists show their upper-cased title and a rule. While this line has recording
            // tasks the text uses the recording paints, otherwise the normal name and domain
            // colors.
            textViewProjectLine = new TextView(timeRecorderActivity) {
				@Override
				protected void onDraw(Canvas canvas) {
					super.onDraw(canvas);
					
					if (recordLineType==RecordLineType.DEFAULT) {
						// A DEFAULT container whose record line has no project yet draws nothing
						// beyond the plain TextView.
						if (recordLine.getProject() == null) {
							return;
						}
						
						recordLine.getTasks().size();

						float textHeight = textViewProjectLine.getHeight();
						float spacing = DisplayUtils.convertDIPtoPixel(getContext(), 8);
		
						// The domain text is 40% and the project name 55% of the view height; a
						// 50px high view gives 20px and 27.5px text.
						float ratio = 0.4f;
		
						TextPaint textPaint = new TextPaint(TimeRecorderColors.domainNameRecordingTextPaint);
						
						textPaint.setTextSize(ratio * textHeight);
		
						Domain domain = recordLine.getProject().getDomain();
						// The domain is looked up again by ID so the current domain name is shown;
						// a domain missing from the map is drawn as a question mark.
						Domain domainCurrent = DataMediator.INSTANCE.getMapDomainById().get(domain.getDomainID());
						
						String text;
						if (domainCurrent != null) {
							text = DataMediator.INSTANCE.computeDomainName(domainCurrent, true);
						} else {
							text = "?";
						}
						
						Rect bounds = new Rect();
						textPaint.getTextBounds(text, 0, text.length(), bounds);
		
						TextPaint textPaintProjectName = new TextPaint(TimeRecorderColors.projectNameRecordingTextPaint);
						
						ratio = 0.55f;
						
						textPaintProjectName.setTextSize(ratio * textHeight);
						
						// The project name may use the width left after the domain label and two
						// spacings, and is cut with an ellipsis at its end when longer.
						String ellipsized = TextUtils.ellipsize(recordLine.getProject().getNameStated(), textPaintProjectName, textViewProjectLine.getWidth() - spacing * 2 - bounds.width(), TextUtils.TruncateAt.END).toString();
						
						Rect boundsProjectName = new Rect();
						textPaintProjectName.getTextBounds(ellipsized, 0, ellipsized.length(), boundsProjectName);
						
						float xEllipsized = textViewProjectLine.getWidth();
						float x = textViewProjectLine.getWidth() - boundsProjectName.width() - spacing;

						if (recordLine.hasRecordingTasks()) {
							canvas.drawText(ellipsized, xEllipsized, paintBaseline, textPaintProjectName);
							canvas.drawText(text, x, paintBaseline, textPaint);
						} else {
							textPaintProjectName.setColor(TimeRecorderColors.projectNameTextPaint.getColor());
							canvas.drawText(ellipsized, xEllipsized, paintBaseline, textPaintProjectName);
							
							textPaint.setColor(TimeRecorderColors.domainNameTextPaint.getColor());							
							canvas.drawText(text, x, paintBaseline, textPaint);
						}
						
						// The rule fades from the background color into the name color, or into
						// the recording outline color while recording, and ends one spacing left
						// of the domain label's measured width.
						int colorFirst = TimeRecorderColors.mainBackgroundPaint.getColor();
						int colorSecond = TimeRecorderColors.projectNameTextPaint.getColor();

						if (recordLine.hasRecordingTasks()) {
							colorSecond = TimeRecorderColors.recordingActiveOutlinePaint.getColor();
						}

						GradientDrawable line = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {colorFirst, colorSecond});
						
						int right = (int) (x - bounds.width() - spacing);
						
						// One pixel high, with its lower edge on the baseline.
						line.setBounds(0, (int) paintBaseline - 1, right, (int) paintBaseline);
						line.draw(canvas);
		
						// Projects with flag 1 set get an extra stroke 10dp long and one pixel
						// high, 5dp above the baseline, ending where the rule ends.
						if (recordLine.getProject().isFlagSet(1)) {

							int lineHeight = (int) DisplayUtils.convertDIPtoPixel(getContext(), 10);
							int yThick = (int) DisplayUtils.convertDIPtoPixel(getContext(), 5);

							GradientDrawable lineThick = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {colorSecond, colorSecond});
							lineThick.setBounds(right - lineHeight, (int) (paintBaseline - yThick), right, (int) (paintBaseline - yThick + 1));
							lineThick.draw(canvas);
						}

					} else if (recordLineType==RecordLineType.FAVORITE_TASKS || recordLineType==RecordLineType.RECENT_USED_TASKS) {
						
						// Task-list branch: the same layout as a project header, but with a fixed
						// title instead of a project and domain name.
						float textHeight = textViewProjectLine.getHeight();
						float spacing = DisplayUtils.convertDIPtoPixel(getContext(), 8);
		
						float ratio = 0.55f;
		
						TextPaint textPaint = new TextPaint(TimeRecorderColors.projectNameRecordingTextPaint);
						
						textPaint.setTextSize(ratio * textHeight);
						
						String favoriteTasks = timeRecorderActivity.getResources().getString(R.string.record_line_type_favorite_tasks).toUpperCase();

						if (recordLineType==RecordLineType.RECENT_USED_TASKS) {
							favoriteTasks = timeRecorderActivity.getResources().getString(R.string.record_line_type_recent_used_tasks).toUpperCase();
						}

						// The title may use the full width less one spacing before it is
						// ellipsized.
						String ellipsized = TextUtils.ellipsize(favoriteTasks, textPaint, getWidth()-spacing, TextUtils.TruncateAt.END).toString();

						Rect boundsProjectName = new Rect();
						textPaint.getTextBounds(ellipsized, 0, ellipsized.length(), boundsProjectName);

						float xEllipsized = textViewProjectLine.getWidth();

						if (recordLine.hasRecordingTasks()) {
							canvas.drawText(ellipsized, xEllipsized, paintBaseline, textPaint);
						} else {
							textPaint.setColor(TimeRecorderColors.projectNameTextPaint.getColor());
							canvas.drawText(ellipsized, xEllipsized, paintBaseline, textPaint);
						}

						int colorFirst = TimeRecorderColors.mainBackgroundPaint.getColor();
						int colorSecond = TimeRecorderColors.projectNameTextPaint.getColor();

						if (recordLine.hasRecordingTasks()) {
							colorSecond = TimeRecorderColors.recordingActiveOutlinePaint.getColor();
						}

						GradientDrawable line = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {colorFirst, colorSecond});

						// The rule stops one spacing before the left edge of the measured title.
						int right = (int) (xEllipsized - boundsProjectName.width() - spacing);

						line.setBounds(0, (int) paintBaseline - 1, right, (int) paintBaseline);
						line.draw(canvas);

						int lineHeight = (int) DisplayUtils.convertDIPtoPixel(getContext(), 10);
						int yThick = (int) DisplayUtils.convertDIPtoPixel(getContext(), 5);

						// Unlike the project branch, this stroke is drawn for every task list and
						// spans from the title's height above the baseline down to 5dp above it.
						GradientDrawable lineThick = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {colorSecond, colorSecond});
						lineThick.setBounds(right - lineHeight, (int) (paintBaseline - boundsProjectName.height()), right, (int) (paintBaseline - yThick + 1));
						lineThick.draw(canvas);
					}
				}
			};
			
			// Only an initial size; updateDimensions sets the final text size and height from the
			// zoom factor.
			textViewProjectLine.setTextSize(DisplayUtils.convertDIPtoPixelZoomed(timeRecorderActivity, 10));

            // The project line takes the stretchable column 0, the marker view follows to its
            // right.
            tableRow.addView(textViewProjectLine, new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.0f));
            tableRow.addView(textViewProjectName, new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f));
            
            // Tapping the project line toggles the task line and stores the new expanded state,
            // because the calls pass true as a GUI interaction.
            textViewProjectLine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!timeRecorderActivity.getRecordLineGroup().hasSwiped()) {
                        if (recordLine.isShown()) {
                            collapsTaskslots(project, true);
                        } else {
                            expandTaskslots(project, true);
                        }

                        // The marker draws the collapsed block from isShown, so it is redrawn
                        // after each toggle.
                        textViewProjectName.invalidate();
                    }
                }
            });
            textViewProjectLine.setBackgroundDrawable(getResources().getDrawable(R.drawable.entry_button_bar_selector_blue));
            
            // A blank text cell at the end of the row adds a small gap right of the marker.
            TextView spacerTextView = new TextView(timeRecorderActivity);
            spacerTextView.setText(" ");
            spacerTextView.setTextSize(DisplayUtils.convertDIPtoPixel(getContext(), 5));
            spacerTextView.setTextColor(TimeRecorderColors.projectNameTextPaint.getColor());

            tableRow.addView(spacerTextView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

            addView(recordLineHeader, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            addView(this.recordLine, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			initializeDragAndDropForProjectMovement(this, textViewProjectName, textViewProjectLine);
			
			// Sizes depend on the zoom factor and on the views being attached, so the sizing is
			// repeated once the container is part of the layout.
			post(new Runnable() {
				public void run() {
					updateDimensions();
				}
			});
			
			// Runs on each change of the timeline's recordingEntries property. The project counts
			// as recording when any recording entry's project is the same object as this line's
			// project, compared with ==, not equals. If the check throws, the involved objects are
			// logged and the header is left unchanged.
			recordingEntryPropertyChangeListener = new PropertyChangeListener() {
			        @Override
			        public void propertyChange(final PropertyChangeEvent evt) {
                        EntryTimeline entryTimeline = timeRecorderActivity.getOverallEntryTimeline();
                        List<Entry> recordingEntries = entryTimeline.getRecordingEntries();
                        boolean projectHasRecordingEntry = false;
                        if (!recordingEntries.isEmpty()) {
                            for (Entry recordingEntry : recordingEntries) {
                                try {
                                    if (recordingEntry.getProject()== recordLine.getProject()) {
                                        projectHasRecordingEntry = true;
                                        break;
                                    }
                                } catch (Exception ex) {
                                    Logger.error(TAG, "Fehler in recordingEntryPropertyChangeListener.propertyChange()", ex);
                                    Logger.error(TAG, "recordingEntry = " + recordingEntry);
                                    Logger.error(TAG, "recordLine = " + recordLine);

                                    if (recordingEntry != null) {
                                        Logger.error(TAG, "recordingEntry.getProject() = " + recordingEntry.getProject());
                                    }

                                    if (recordLine != null) {
                                        Logger.error(TAG, "recordLine = " + recordLine.getProject());
                                    } else {
                                        Logger.error(TAG, "recordLine = null");
                                    }

                                    return;
                                }
                            }
                        }

                        if (textViewProjectLine != null && textViewProjectName != null) {
                            if (projectHasRecordingEntry) {
                                textViewProjectName.setTextColor(TimeRecorderColors.recordingActiveOutlinePaint.getColor());
                            } else {
                                textViewProjectName.setTextColor(TimeRecorderColors.projectNameTextPaint.getColor());
                            }

                            // postInvalidate can be called from any thread, so the redraw works
                            // whichever thread fires the property change.
                            textViewProjectName.postInvalidate();
                            textViewProjectLine.postInvalidate();
                        }
			        }
			    };
                
            // Registered after the header views exist, because the listener touches them; dispose
            // removes it again.
            timeRecorderActivity.getOverallEntryTimeline().addPropertyChangeListener("recordingEntries", recordingEntryPropertyChangeListener);
            
            updateDimensions();
		}
		
		/**
		 * Derives the header sizes from a zoomed 16dp: the text is 90% of it and each header view
		 * is 1.75 times the text high. If the zoomed value is 32px, the text is 28.8px, the views
		 * are 50px high and the baseline is 50 minus the font's descent. The text size is written
		 * into the shared paints in TimeRecorderColors, and paintBaseline is a field of the group,
		 * so the last container sized sets them for every header.
		 */
		public void updateDimensions() {
			if (textViewProjectName != null && textViewProjectLine != null && recordLine != null) {

				float pixels = DisplayUtils.convertDIPtoPixelZoomed(timeRecorderActivity, 16);
				float textHeight = pixels / 10 * 9;

				TimeRecorderColors.projectNameTextPaint.setTextSize(textHeight);
				TimeRecorderColors.projectNameRecordingTextPaint.setTextSize(textHeight);
				
				Paint.FontMetrics fontMetrics = TimeRecorderColors.projectNameTextPaint.getFontMetrics();
				
				float scaledTextHeight = textHeight * 1.75f;

				textViewProjectName.setTextSize(textHeight);
				textViewProjectName.setHeight((int) scaledTextHeight);
				textViewProjectName.setWidth((int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 30));
				
				textViewProjectLine.setTextSize(textHeight);
				textViewProjectLine.setHeight((int) scaledTextHeight);
	
				paintBaseline = scaledTextHeight - fontMetrics.descent; 
				
				// Posted so the record line redraws its parts after the new sizes have been
				// applied.
				post(new Runnable() {
					public void run() {
						recordLine.invalidateComponents();
					}
				});
			}
		}
		
		/**
		 * Only a GUI action stores the expanded state in the project; other calls, such as
		 * expanding all lines while searching, change the visibility without persisting it.
		 */
		public void showRecordLine(boolean dueToGuiInteraction) {
		    if (recordLine.getProject() != null && dueToGuiInteraction) {
		        recordLine.getProject().setTasksExpanded(true);
		    }
		    
			recordLine.setVisibility(View.VISIBLE);
		}
		
		/**
		 * Mirrors showRecordLine: the collapsed state is stored only for a GUI action, and GONE
		 * frees the line's space in the list.
		 */
		public void hideRecordLine(boolean dueToGuiInteraction) {
		    if (recordLine.getProject() != null && dueToGuiInteraction) {
                recordLine.getProject().setTasksExpanded(false);
		    }
		    
			recordLine.setVisibility(View.GONE);
		}
		
		public RecordLine getRecordLine() {
			return recordLine;
		}

		public TextView getTextViewProjectName() {
			return textViewProjectName;
		}

		public TextView getTextViewProjectLine() {
			return textViewProjectLine;
		}

		/** Unregisters the header's and the record line's listeners of a container that is dropped. */
		private void dispose() {
			timeRecorderActivity.getOverallEntryTimeline().removePropertyChangeListener("recordingEntries", recordingEntryPropertyChangeListener);
			recordLine.dispose();
		}
		
	}
	
	/**
	 * Copy of the latest touch on any header, taken with MotionEvent.obtain and recycled before it
	 * is replaced; the drag shadow uses its x as the touch point.
	 */
	MotionEvent motionEventDragStartPoint;
	
	/**
	 * Baseline y shared by all header drawings, computed by updateDimensions.
	 */
	private float paintBaseline = 0;
	
	private LinearLayout buttonBar;

    private LinearLayout linearLayoutBottomHint;

    private View addedTaskdetailHintView;

    private View backupHintView;
	
	/**
	 * Builds the children in a fixed order: toolbar, the two summary timelines (created but not
	 * attached), the scroll view with its list, the list content chosen by the stored line type,
	 * and last the bottom hint strip, which has to exist before the hint views add themselves into
	 * it. Each stage's duration is logged under STARTUP.
	 */
	public RecordLineGroup(final TimeRecorderActivity timeRecorderActivity) {
		super(timeRecorderActivity);

        // The light theme uses the plain background color; the dark theme uses the layered
        // drawable unless the user chose a black background, in which case no background is set.
        if (TimeRecorderColors.isLightThemeEnabled()) {
            setBackgroundColor(TimeRecorderColors.mainBackgroundPaint.getColor());
        } else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
            boolean blackBackground = preferences.getBoolean("show_black_background_on_recordview", false);
            if (!blackBackground) {
	            // setBackground exists from API level 16; older versions fall back to
	            // setBackgroundDrawable.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {	            	
	            	setBackground(getResources().getDrawable(R.drawable.layered_drawable));
	            } else {
	            	setBackgroundDrawable(getResources().getDrawable(R.drawable.layered_drawable));
	            }
            }
        }

		this.timeRecorderActivity = timeRecorderActivity;
		setOrientation(VERTICAL);
		
		long startTime = System.nanoTime();
		initializeButtonBar(timeRecorderActivity);
		long endTime = System.nanoTime();
		// The nanosecond difference divided by 1,000,000 gives milliseconds.
		Logger.info("STARTUP", "initializeButtonBar = " + ((double)(endTime - startTime)) / 1000000d + " ms");
		
        setWeightSum(1f);
		
        startTime = System.nanoTime();
		overallRecordLine = new OverallRecordLine(timeRecorderActivity, timeRecorderActivity.getOverallEntryTimeline());
        endTime = System.nanoTime();
        Logger.info("STARTUP", "overallRecordLine = " + ((double) (endTime - startTime)) / 1000000d + " ms");
		
		startTime = System.nanoTime();
		overallRecordLineSmall = new OverallRecordLineSmall(timeRecorderActivity, timeRecorderActivity.getOverallEntryTimeline());
        endTime = System.nanoTime();
        Logger.info("STARTUP", "overallRecordLineSmall = " + ((double) (endTime - startTime)) / 1000000d + " ms");
		
		// Treats a scroll as handled only when it moves more vertically than horizontally;
		// distanceX 3 and distanceY 10 returns true, distanceX 10 and distanceY 3 returns false.
		class YScrollDetector extends GestureDetector.SimpleOnGestureListener {

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return (Math.abs(distanceY) > Math.abs(distanceX));
            }
        }
		
		gestureDetectorScrollPane = new GestureDetector(timeRecorderActivity, new YScrollDetector());

		// Decides which touches the scroll view takes from its children: vertical scrolls are
		// taken, other moves are handed to the activity's view pager and not taken, so the pager
		// can follow a horizontal swipe, and all remaining events fall back to ScrollView's own
		// decision. If that default decision throws, the trace is printed and the event is taken.
		scrollView = new ScrollView(timeRecorderActivity) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent event) {
				
				boolean intercepted = false;
				
				try {
					intercepted = super.onInterceptTouchEvent(event);
				} catch (Exception e) {
					e.printStackTrace();
					return true;
				}
				
				if (gestureDetectorScrollPane.onTouchEvent(event)) {
					
					return true;
				}
				
				// The pager is fed the move so it can track the swipe; an exception from it is
				// printed and does not stop the event.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
				    try {
	                    timeRecorderActivity.getViewPager().onInterceptTouchEvent(event);
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
				    
				    return false;
				}
				
				return intercepted;
			}
		};
		
		// Returning true skips the scroll view's own touch handling. That happens when
		// DisplayUtils reports the no-projects hint as contained in the view, and when the touch
		// hits none of the scroll view's children; touches on a child return false and scroll as
		// usual.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                
                ViewGroup viewGroup = (ViewGroup) view;
                
                if (DisplayUtils.isViewContained(view, linearLayoutNoProjectsHint)) {
                    return true;
                }
                
                int childCount = viewGroup.getChildCount();

                boolean x = false;

                for (int i = 0; i < childCount; i++) {
                    Rect outRect = new Rect();
                    viewGroup.getChildAt(i).getHitRect(outRect);

                    if (outRect.contains((int) event.getX(), (int) event.getY())) {
                        x = true;
                        break;
                    }
                }
                
                return !x;
            }
        });
		
		
		// The scroll view fills this wrapper until showZoomSlider rebuilds it with a slider below.
		linearLayoutContent = new LinearLayout(timeRecorderActivity);
		linearLayoutContent.setOrientation(LinearLayout.VERTICAL);
		linearLayoutContent.addView(scrollView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// Separators placed above and below the summary timeline by the visibility modes, two
		// pixels high.
		viewHorizontalLineTop = new View(getContext());
		viewHorizontalLineTop.setBackgroundColor(TimeRecorderColors.colorHorizontalLineToolbarBottom);
		
		viewHorizontalLineBottom = new View(getContext());
		viewHorizontalLineBottom.setBackgroundColor(TimeRecorderColors.colorHorizontalLineToolbarBottom);

		list = new LinearLayout(timeRecorderActivity);
		list.setOrientation(VERTICAL);
		scrollView.addView(list);
		// Stretches the list to at least the scroll view's height, so a list with few lines, or
		// with only the no-projects hint, fills the visible area.
		scrollView.setFillViewport(true);
		
        startTime = System.nanoTime();
		addRecordLines();
        endTime = System.nanoTime();
        Logger.info("STARTUP", "addRecordLines = " + ((double) (endTime - startTime)) / 1000000d + " ms");

        // The bottom container must be created first; the sync, added-taskdetail and backup hints
        // then add themselves into it in that order.
        createBottomHintContainer(timeRecorderActivity);
		createSyncAccountHintView(timeRecorderActivity);
		createAddedTaskdetailHintView(timeRecorderActivity);
        createBackupHintView(timeRecorderActivity);

        // ViewGroups skip their own onDraw by default; clearing the flag lets this layout draw.
        setWillNotDraw(false);
	}

    public ImageButton getImageButtonEntryBarSync() {
        return imageButtonEntryBarSync;
    }

    public TextView getTextViewSyncProgress() {
        return textViewSyncProgress;
    }

    public LinearLayout getButtonBar() {
        return buttonBar;
    }

    /**
     * Wendet die aktuelle Darstellungsart der OverallRecordLine erneut an.
     */
    public void patchNotDisplayedView() {
        post(new Runnable() {
            @Override
            public void run() {
                setOverallRecordLineVisibilityCurrent(overallRecordLineVisibilityCurrent);
            }
        });

    }

	/**
	 * Inflates the toolbar layout into a horizontal bar that becomes the group's first child, then
	 * wires each button. Most handlers do nothing while hasSwiped is true; the manage-view and
	 * search buttons and the clear-search icon act regardless.
	 */
	private void initializeButtonBar(final TimeRecorderActivity timeRecorderActivity) {
        LayoutInflater inflater = (LayoutInflater) timeRecorderActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        buttonBar = new LinearLayout(timeRecorderActivity);
        buttonBar.setOrientation(HORIZONTAL);
        buttonBar.setPadding(0, 0, 0, 0);
        buttonBar.setWillNotDraw(false);

        View viewEntryButtonBar = inflater.inflate(R.layout.entry_button_bar, (ViewGroup) timeRecorderActivity.findViewById(R.id.layout_root));
        viewEntryButtonBar.setBackgroundColor(TimeRecorderColors.colorBackgroundToolBar);

        buttonBar.addView(viewEntryButtonBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
        addView(buttonBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0f));
        
		imageButtonEntryButtonBarExpandCollapse = viewEntryButtonBar.findViewById(R.id.imageButtonEntryBarViewMode);
		
		// Cycles the summary size SMALL, MEDIUM, LARGE and back to SMALL, rebuilding the layout on
		// each step.
		imageButtonEntryButtonBarExpandCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				if (!hasSwiped()) {
					if (overallRecordLineVisibilityCurrent == OverallRecordLineVisibility.SMALL) {
	                	setOverallRecordLineVisibilityCurrent(OverallRecordLineVisibility.MEDIUM);
	                } else if (overallRecordLineVisibilityCurrent == OverallRecordLineVisibility.MEDIUM) {
	                	setOverallRecordLineVisibilityCurrent(OverallRecordLineVisibility.LARGE);
	                } else if (overallRecordLineVisibilityCurrent == OverallRecordLineVisibility.LARGE) {
	                	setOverallRecordLineVisibilityCurrent(OverallRecordLineVisibility.SMALL);
	                }
				}
            }
        });
		
		imageButtonEntryBarToggleDomiansFilter = viewEntryButtonBar.findViewById(R.id.imageButtonToggleDomiansFilter);
		// The icon shows whether a domains filter is set; a null filter means all domains are
		// shown.
		if (timeRecorderActivity.getDomainsFilter()==null) {
		    TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonEntryBarToggleDomiansFilter, R.drawable.ic_action_domains_all);
		} else {
            TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonEntryBarToggleDomiansFilter, R.drawable.ic_action_domains_filtered);
		}
		imageButtonEntryBarToggleDomiansFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasSwiped()) {
                	timeRecorderActivity.showSelectDomainDialog(timeRecorderActivity,
							  null, false, false, true, true, true,
							  false, false, R.string.cancel, R.string.domains, null);

                }
            }
        });

      TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonManageView = viewEntryButtonBar.findViewById(R.id.imageButtonManageView), R.drawable.ic_action_invert_colors);
        imageButtonManageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeRecorderActivity.showManageViewSubMenu();
            }
        });

		imageButtonRecordLineType = viewEntryButtonBar.findViewById(R.id.imageButtonRecordLineType);
		
		// The active line type lives in the activity's private preferences, while the display
		// switches read on click come from the default shared preferences.
		final SharedPreferences prefs = timeRecorderActivity.getPreferences(0);
		final RecordLineType lastUsedRecordLineType = RecordLineType.valueOf(prefs.getString("RECORD_LINE_TYPE_ACTIVE", RecordLineType.DEFAULT.name()));
		
		if (lastUsedRecordLineType == RecordLineType.DEFAULT) {
		  TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonRecordLineType, R.drawable.ic_action_record_line_type_all);
		} else if (lastUsedRecordLineType == RecordLineType.FAVORITE_TASKS) {
            TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonRecordLineType, R.drawable.ic_action_record_line_type_favorite);
		} else if (lastUsedRecordLineType == RecordLineType.RECENT_USED_TASKS) {
            TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonRecordLineType, R.drawable.ic_action_record_line_type_recent);
		}

		// Steps to the next line type, skipping types the user switched off: DEFAULT goes to
		// favorites if enabled, else to recent tasks if enabled, else stays; FAVORITE_TASKS goes
		// to recent tasks if enabled, else to DEFAULT; RECENT_USED_TASKS goes to DEFAULT. The
		// choice is saved before recreateRecordLines reads it back.
		imageButtonRecordLineType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!hasSwiped()) {
					SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
					
					boolean showFavoriteTasks = defaultSharedPreferences.getBoolean("recordview_show_favorite_tasks", true);
					boolean showRecentUsedTasks = defaultSharedPreferences.getBoolean("recordview_show_last_used_tasks", true);

					// Read again on every click, because the value captured when the toolbar was
					// built is out of date after the first change.
					final RecordLineType lastUsedRecordLineType = RecordLineType.valueOf(prefs.getString("RECORD_LINE_TYPE_ACTIVE", RecordLineType.DEFAULT.name()));
					
					final SharedPreferences.Editor prefsEditor = prefs.edit(); 
					
					if (lastUsedRecordLineType == RecordLineType.DEFAULT) {
						if (showFavoriteTasks) {
							prefsEditor.putString("RECORD_LINE_TYPE_ACTIVE", RecordLineType.FAVORITE_TASKS.name());
              TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonRecordLineType, R.drawable.ic_action_record_line_type_favorite);
						} else if (showRecentUsedTasks) {
							prefsEditor.putString("RECORD_LINE_TYPE_ACTIVE", RecordLineType.RECENT_USED_TASKS.name());
              TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonRecordLineType, R.drawable.ic_action_record_line_type_recent);
						}
					} else if (lastUsedRecordLineType == RecordLineType.FAVORITE_TASKS) {
						if (showRecentUsedTasks) {
							prefsEditor.putString("RECORD_LINE_TYPE_ACTIVE", RecordLineType.RECENT_USED_TASKS.name());
              TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonRecordLineType, R.drawable.ic_action_record_line_type_recent);
						} else {
							prefsEditor.putString("RECORD_LINE_TYPE_ACTIVE", RecordLineType.DEFAULT.name());
              TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonRecordLineType, R.drawable.ic_action_record_line_type_all);
						}
					} else if (lastUsedRecordLineType == RecordLineType.RECENT_USED_TASKS) {
						prefsEditor.putString("RECORD_LINE_TYPE_ACTIVE", RecordLineType.DEFAULT.name());
            TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonRecordLineType, R.drawable.ic_action_record_line_type_all);
					}
					SharedPreferencesUtil.applyOrCommit(prefsEditor);

					recreateRecordLines();
				}
			}
		});
		
		// Cycles through all three types in a fixed order without checking the display switches,
		// so a switched-off type is reached here too. Returning true consumes the long press, so
		// the click handler does not also run.
		imageButtonRecordLineType.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (!hasSwiped()) {
					final RecordLineType lastUsedRecordLineType = RecordLineType.valueOf(prefs.getString("RECORD_LINE_TYPE_ACTIVE", RecordLineType.DEFAULT.name()));
					
					final SharedPreferences.Editor prefsEditor = prefs.edit(); 
					
					if (lastUsedRecordLineType == RecordLineType.DEFAULT) {
						prefsEditor.putString("RECORD_LINE_TYPE_ACTIVE", RecordLineType.FAVORITE_TASKS.name());
                        TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonRecordLineType, R.drawable.ic_action_record_line_type_favorite);
					} else if (lastUsedRecordLineType == RecordLineType.FAVORITE_TASKS) {
						prefsEditor.putString("RECORD_LINE_TYPE_ACTIVE", RecordLineType.RECENT_USED_TASKS.name());
                        TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonRecordLineType, R.drawable.ic_action_record_line_type_recent);
					} else if (lastUsedRecordLineType == RecordLineType.RECENT_USED_TASKS) {
						prefsEditor.putString("RECORD_LINE_TYPE_ACTIVE", RecordLineType.DEFAULT.name());
                        TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonRecordLineType, R.drawable.ic_action_record_line_type_all);
					}

					SharedPreferencesUtil.applyOrCommit(prefsEditor);
					
					recreateRecordLines();
				}
				
				return true;
			}
		});

        ImageView imageViewClearSearch = viewEntryButtonBar.findViewById(R.id.imageViewClearSearch);
		TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageViewClearSearch, R.drawable.ic_action_content_clear);

		linearLayoutRecordViewSearch = viewEntryButtonBar.findViewById(R.id.linearLayoutSearch);
		textViewRecordViewSearch = linearLayoutRecordViewSearch.findViewById(R.id.editTextSearch);
		// Clears the search text and the filter, rebuilds the list, hides the search row and
		// closes the soft keyboard.
		imageViewClearSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textViewRecordViewSearch.setText("");
				DataMediator.INSTANCE.setFilterText("", timeRecorderActivity);
				timeRecorderActivity.getRecordLineGroup().recreateRecordLines();
				linearLayoutRecordViewSearch.setVisibility(View.GONE);
				
		        InputMethodManager mgr = (InputMethodManager) timeRecorderActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		        mgr.hideSoftInputFromWindow(textViewRecordViewSearch.getWindowToken(), 0);
			}
		});

        ImageView imageViewSearch = viewEntryButtonBar.findViewById(R.id.image_view_search);
        TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageViewSearch, R.drawable.ic_action_search);

        // Shows the search row and focuses its field, which lets the text watcher below start
        // filtering.
        imageViewSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linearLayoutRecordViewSearch.setVisibility(View.VISIBLE);
                textViewRecordViewSearch.requestFocus();
                timeRecorderActivity.showSoftKeyBoard();
            }
        });

		// Reacts only while the search field has focus. Every line is expanded first, without
		// storing the expanded state, and the field's current text is then passed on as the
		// filter.
		TextWatcher txtWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (textViewRecordViewSearch.hasFocus()) {
					timeRecorderActivity.getRecordLineGroup().expandAllTaskslots(false);
					
					DataMediator.INSTANCE.setFilterText(textViewRecordViewSearch.getText().toString(), timeRecorderActivity);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		textViewRecordViewSearch.addTextChangedListener(txtWatcher);

		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);

		// The pause button is hidden unless the user turned it on in the settings.
		boolean showPauseButton = defaultSharedPreferences.getBoolean("show_pause_button", false);

		ImageButton imageButtonPause = viewEntryButtonBar.findViewById(R.id.imageButtonEntryBarInsertPause);
		TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonPause, R.drawable.ic_action_insert_pause);
		imageButtonPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasSwiped()) {
                    timeRecorderActivity.showAddPauseDialog();
                }
            }
        });

		if (showPauseButton) {
			imageButtonPause.setVisibility(VISIBLE);
		} else {
			imageButtonPause.setVisibility(GONE);
		}

        textViewSyncProgress = viewEntryButtonBar.findViewById(R.id.textViewSyncProgress);

		imageButtonEntryBarSync = viewEntryButtonBar.findViewById(R.id.imageButtonEntryBarSync);
        TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonEntryBarSync, R.drawable.ic_action_sync);
		imageButtonEntryBarSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasSwiped()) {
                    SyncUtil.getInstance().performSync(timeRecorderActivity, true);
                }
            }
        });
		// Hidden at start; other code gets the button through getImageButtonEntryBarSync to show
		// it.
		imageButtonEntryBarSync.setVisibility(GONE);
		
		final ImageButton imageButtonEntryBarAdd = viewEntryButtonBar.findViewById(R.id.imageButtonEntryBarAdd);
        TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonEntryBarAdd, R.drawable.ic_action_add);
		imageButtonEntryBarAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasSwiped()) {
                    // The add menu is anchored at the button and gets the entry currently selected
                    // in the large summary line.
                    timeRecorderActivity.showOptionsAdd(imageButtonEntryBarAdd, getOverallRecordLine().getSelectedEntry(), TimeRecorderActivity.ViewType.RECORD);
                }
            }
        });
		
		final ImageButton imageButtonEntryBarMenu = viewEntryButtonBar.findViewById(R.id.imageButtonEntryBarMenu);
		TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonEntryBarMenu, R.drawable.ic_action_overflow);
		imageButtonEntryBarMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				if (!hasSwiped()) {
					timeRecorderActivity.showOptionsMenu(imageButtonEntryBarMenu);
				}
            }
        });
		
		TextView textViewSpacer = viewEntryButtonBar.findViewById(R.id.textViewSpacer);
		// Tapping the empty spacer of the toolbar steps the selection backwards through the
		// current day's entries: with nothing selected it selects the last entry, otherwise the
		// entry before the selected one; when getEntryBefore returns null the selection stays.
		// Returning false leaves the event to other handlers.
		textViewSpacer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
				if (!hasSwiped()) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						EntryTimeline entryTimeline = timeRecorderActivity.getOverallEntryTimeline();
						EntryContainer entryContainerDayCurrent = overallRecordLine.getEntryContainer(entryTimeline);

						if (overallRecordLine.getSelectedEntry() == null) {
							if (entryContainerDayCurrent != null) {
								if (!entryContainerDayCurrent.getEntries().isEmpty()) {
									Entry entry = entryContainerDayCurrent.getEntries().get(entryContainerDayCurrent.getEntries().size() - 1);
									overallRecordLine.setSelectedEntry(entry, true);
								}
							}
						} else {
							if (entryContainerDayCurrent != null) {
                                Entry entryBefore = overallRecordLine.getEntryBefore(entryContainerDayCurrent.getEntries(), overallRecordLine.getSelectedEntry());
                                if (entryBefore != null) {
                                    overallRecordLine.setSelectedEntry(entryBefore, true);
                                }
							}
						}
					}
				}
				return false;
			}
		});
		
		// Und Das Auto Verlinken der Tipp-Leiste
		imageButtonEntryBarAdd.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (DataMediator.INSTANCE.getTipActionID() == TipData.TIP_ACTION_CLICK_PLUS_BUTTON) {
					DataMediator.INSTANCE.setTipActionID(-1);
					imageButtonEntryBarAdd.performClick();
				}
			}
		});
	}
	
	/**
	 * True whenever the activity's current view type is not RECORD; the toolbar and header
	 * handlers use it to ignore clicks while another view is current.
	 */
	public boolean hasSwiped() {
		return timeRecorderActivity.getViewTypeCurrent() != TimeRecorderActivity.ViewType.RECORD;
	}

    /**
     * Horizontal strip at the bottom of the group that holds the three hint views; each visibility
     * mode removes and re-adds it last.
     */
    private void createBottomHintContainer(TimeRecorderActivity timeRecorderActivity) {
        linearLayoutBottomHint = new LinearLayout(getContext());

        addView(linearLayoutBottomHint, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0f));
    }

    /**
     * Inflated hidden and shown by showBackupTipWhenDesired. Tapping it opens a tip dialog whose
     * don't-show-again box is saved both when closed with the button and when cancelled, but only
     * the button also hides the hint.
     */
    private void createBackupHintView(final TimeRecorderActivity timeRecorderActivity) {
        backupHintView = timeRecorderActivity.getLayoutInflater().inflate(R.layout.backup_hint, null);
        linearLayoutBottomHint.addView(backupHintView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0f));

        backupHintView.setVisibility(GONE);
        backupHintView.setClickable(true);
        backupHintView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(timeRecorderActivity);

                builder.setTitle(R.string.tip_title);

                View tipView = ((LayoutInflater) timeRecorderActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tip_dialog, null);

                TextView textViewTip = tipView.findViewById(R.id.tip_message_text_view);

                // Html.fromHtml together with LinkMovementMethod makes links in the tip text
                // tappable.
                textViewTip.setText(Html.fromHtml(getResources().getString(R.string.bottom_hint_detail_message_backup_tip)));
                textViewTip.setMovementMethod(LinkMovementMethod.getInstance());

                final CheckBox dontShowAgainCheckBox = tipView.findViewById(R.id.dont_show_again_check_box);

                builder.setView(tipView);

                builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putBoolean("dont_show_backup_tip", dontShowAgainCheckBox.isChecked()).commit();
                        backupHintView.setVisibility(GONE);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putBoolean("dont_show_backup_tip", dontShowAgainCheckBox.isChecked()).commit();
                    }
                });

                final AlertDialog alertDialog = builder.create();

                alertDialog.show();
            }
        });
    }

    /**
     * Inflated hidden; showSyncHint fills in its text, colors and buttons each time it is shown.
     */
    private void createSyncAccountHintView(TimeRecorderActivity timeRecorderActivity) {
        syncAccountHintView = timeRecorderActivity.getLayoutInflater().inflate(R.layout.sync_account_hint, null);
        linearLayoutBottomHint.addView(syncAccountHintView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0f));

        syncAccountHintView.setVisibility(GONE);
        syncAccountHintView.setClickable(true);
    }

	/**
	 * Hint that shows a recording entry's taskdetail with three buttons: the left one clears the
	 * taskdetail and hands the entry back to the timeline, the middle one opens the entry editor,
	 * the right one only closes. Each button hides the hint with null, which hides it whatever
	 * entry it currently shows.
	 */
	private void createAddedTaskdetailHintView(final TimeRecorderActivity timeRecorderActivity) {
		addedTaskdetailHintView = timeRecorderActivity.getLayoutInflater().inflate(R.layout.added_taskdetail_hint, null);
		linearLayoutBottomHint.addView(addedTaskdetailHintView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0f));
		
		addedTaskdetailHintView.setBackgroundColor(TimeRecorderColors.recordingInactiveFillPaint.getColor());
		addedTaskdetailHintView.findViewById(R.id.topBorder).setBackgroundColor(TimeRecorderColors.recordingInactiveOutlinePaint.getColor());
		
		addedTaskdetailHintView.setVisibility(GONE);
		addedTaskdetailHintView.setClickable(true);

		Button buttonCancel = addedTaskdetailHintView.findViewById(R.id.buttonLeft);
		buttonCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (entryForAddedTaskHint != null) {
					entryForAddedTaskHint.setTaskdetail("");
					timeRecorderActivity.getOverallEntryTimeline().updateRecordingEntry(entryForAddedTaskHint);
				}
				
				hideAddedTaskdetailHint(null);
			}
		});

		Button buttonEdit = addedTaskdetailHintView.findViewById(R.id.buttonMiddle);
		buttonEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (entryForAddedTaskHint != null) {
					timeRecorderActivity.editEntry(entryForAddedTaskHint, true, false, TimeRecorderActivity.ViewType.RECORD);
				}
				
				hideAddedTaskdetailHint(null);
			}
		});

		Button buttonOk = addedTaskdetailHintView.findViewById(R.id.buttonRight);
		buttonOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideAddedTaskdetailHint(null);
			}
		});
	}
	
	/**
	 * Schedules a redraw of this view and its descendants through DisplayUtils.
	 */
	public void invalidateRecordLines() {
		DisplayUtils.postInvalidateViewTree(this);
	}

    /**
     * The slider is built once and reused. Progress 0 to 100 maps to a zoom of (progress + 20) /
     * 20, that is 1.0 to 6.0; a current zoom of 1.5 gives a starting progress of 1.5 * 20 - 20 =
     * 10. Every change resizes all containers.
     */
    public void showZoomSlider() {
        if (linearLayoutZoomSlider==null) {
            SeekBar seekBar = new SeekBar(timeRecorderActivity);
            seekBar.setMax(100);
            seekBar.setProgress((int) (DisplayUtils.getZoomFactor() * 20 - 20));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float zoomFactor = (progress + 20) / 20f;
                    
                    DisplayUtils.setZoomFactor(zoomFactor);
                    
                    updateRecreateRecordLineDimensions();
                }
            });

            linearLayoutZoomSlider = new LinearLayout(timeRecorderActivity);
            linearLayoutZoomSlider.setOrientation(HORIZONTAL);
            
            ImageButton buttonCancel = new ImageButton(timeRecorderActivity);
            TimeRecorderColors.setDrawableToView(timeRecorderActivity, buttonCancel, R.drawable.ic_action_content_clear);
            buttonCancel.setBackgroundResource(R.drawable.entry_button_bar_selector_blue);
            // The slider closes on any touch of the cancel button, including the first press;
            // returning false leaves the event to the button.
            buttonCancel.setOnTouchListener(new OnTouchListener() {
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideZoomSlider();
                    
                    return false;
                }
            });
            
            linearLayoutZoomSlider.addView(seekBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
            linearLayoutZoomSlider.addView(buttonCancel, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 10f));
        }
        
        // Attached only when not already attached: the content wrapper is rebuilt with the scroll
        // view taking 95% and the slider 5% of its height.
        if (linearLayoutZoomSlider.getParent() == null) {
            linearLayoutContent.setWeightSum(1f);
            
            linearLayoutContent.removeAllViews();
            linearLayoutContent.addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.95f));
            linearLayoutContent.addView(linearLayoutZoomSlider, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.05f));
        }
        
    }
    
    /**
     * The visibility modes call this unconditionally; when the slider is not a child of the
     * content wrapper there is nothing to remove.
     */
    private void hideZoomSlider() {
        linearLayoutContent.removeView(linearLayoutZoomSlider);
    }

	/**
	 * Shows the backup hint unless the user ticked don't-show-again in its dialog.
	 */
	public void showBackupTipWhenDesired() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);

        boolean dontShowBackupTip = preferences.getBoolean("dont_show_backup_tip", false);

        if (!dontShowBackupTip) {
            backupHintView.setVisibility(VISIBLE);
        }
	}

    public boolean isSyncHintVisible() {
        return syncAccountHintView.getVisibility() == VISIBLE;
    }

    /**
     * Passes a null title, so the title text the hint already shows is kept.
     */
    public void showSyncHint(String text, String buttonTextLeft, OnClickListener clickListenerLeft, String buttonTextRight, OnClickListener clickListenerRight, HintLevel hintLevel) {
        showSyncHint(null, text, buttonTextLeft, clickListenerLeft, buttonTextRight, clickListenerRight, hintLevel);
    }

    /**
     * Runs its work on the UI thread, so callers on any thread may use it. The level picks the
     * colors: NORMAL and WARNING use their own palettes, anything else the recording palette, with
     * fill and outline swapped in the light theme. The left button is hidden and loses its
     * listener when its text is null; the right button always gets the given text and listener.
     */
    public void showSyncHint(final String title, final String text, final String buttonTextLeft, final OnClickListener clickListenerLeft, final String buttonTextRight, final OnClickListener clickListenerRight, final HintLevel hintLevel) {
        timeRecorderActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
				if (title!=null) {
					((TextView) syncAccountHintView.findViewById(R.id.title)).setText(title);
				}

                if (hintLevel == HintLevel.NORMAL) {
                    syncAccountHintView.setBackgroundColor(TimeRecorderColors.recordingInactiveFillPaint.getColor());
                    syncAccountHintView.findViewById(R.id.topBorder).setBackgroundColor(TimeRecorderColors.recordingInactiveOutlinePaint.getColor());
                } else if (hintLevel == HintLevel.WARNING) {
                	syncAccountHintView.setBackgroundColor(TimeRecorderColors.hintLevelWarningFillPaint.getColor());
                	syncAccountHintView.findViewById(R.id.topBorder).setBackgroundColor(TimeRecorderColors.hintLevelWarningOutlinePaint.getColor());
                } else {
                    if (TimeRecorderColors.isLightThemeEnabled()) {
                        syncAccountHintView.setBackgroundColor(TimeRecorderColors.recordingActiveOutlinePaint.getColor());
                        syncAccountHintView.findViewById(R.id.topBorder).setBackgroundColor(TimeRecorderColors.recordingActiveFillPaint.getColor());
                    } else {
                        syncAccountHintView.setBackgroundColor(TimeRecorderColors.recordingActiveFillPaint.getColor());
                        syncAccountHintView.findViewById(R.id.topBorder).setBackgroundColor(TimeRecorderColors.recordingActiveOutlinePaint.getColor());
                    }
                }

                TextView textViewMessage = syncAccountHintView.findViewById(R.id.textTopLeft);
                // The message is parsed as HTML, so it may contain markup such as line breaks.
                textViewMessage.setText(Html.fromHtml(text));

                Button buttonLeft = syncAccountHintView.findViewById(R.id.buttonLeft);
                if (buttonTextLeft!=null) {
                    buttonLeft.setText(buttonTextLeft);
                    buttonLeft.setVisibility(VISIBLE);
                    buttonLeft.setOnClickListener(clickListenerLeft);
                } else {
                    buttonLeft.setVisibility(GONE);
                    buttonLeft.setOnClickListener(null);
                }

                Button buttonRight = syncAccountHintView.findViewById(R.id.buttonRight);
                buttonRight.setText(buttonTextRight);
                buttonRight.setOnClickListener(clickListenerRight);

                syncAccountHintView.setVisibility(VISIBLE);
			}
		});
    }

    /**
     * Besides hiding the hint, this lets SyncUtil start new remote processes again.
     */
    public void hideSyncAccountTip() {
        syncAccountHintView.setVisibility(GONE);

        SyncUtil.getInstance().setBlockNewRemoteProcess(false);
    }

    public View getSyncAccountHintView() {
        return syncAccountHintView;
    }

	public boolean isAddedTaskdetailHintVisible() {
		return addedTaskdetailHintView.getVisibility() == VISIBLE;
	}

	/**
	 * The entry is stored before switching threads, so the buttons act on it at once. Each call
	 * starts its own thread that counts 5 down to 1 on the hint, one second per step, and then
	 * hides the hint, but only if it still belongs to this entry, so a newer hint shown in the
	 * meantime stays up.
	 */
	public void showAddedTaskdetailHint(final Entry entryRecording) {
		entryForAddedTaskHint = entryRecording;
		
		timeRecorderActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView textViewTaskdetail = addedTaskdetailHintView.findViewById(R.id.taskdetail);
				textViewTaskdetail.setText(entryRecording.getTaskdetail());

				addedTaskdetailHintView.setVisibility(VISIBLE);
				
				final TextView textViewHideCounter = addedTaskdetailHintView.findViewById(R.id.hide_counter);

				Thread hideThread = new Thread(new Runnable() {
					int count = 5;

					@Override
					public void run() {
						while (count > 0) {
							timeRecorderActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									textViewHideCounter.setText(count + "s");
									textViewHideCounter.invalidate();
								}
							});

							// An interrupted sleep is ignored and the countdown simply goes on
							// with the next step.
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								// do nothing
							}
							count--;
						}

						timeRecorderActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideAddedTaskdetailHint(entryRecording);
							}
						});
					}
				});

				hideThread.start();
				
			}
		});
	}
	
	/**
	 * With null the hint is hidden unconditionally; with an entry it is hidden only while that
	 * entry is still the one shown.
	 */
	public void hideAddedTaskdetailHint(Entry entryRecording) {
		if (entryRecording==null || entryRecording==entryForAddedTaskHint) {
			addedTaskdetailHintView.setVisibility(GONE);
			entryForAddedTaskHint = null;
		}
	}

	public View getAddedTaskdetailHintView() {
		return addedTaskdetailHintView;
	}

	public ScrollView getScrollView() {
		return scrollView;
	}
	
	public OverallRecordLine getOverallRecordLine() {
		return overallRecordLine;
	}
	
	public OverallRecordLineSmall getOverallRecordLineSmall() {
		return overallRecordLineSmall;
	}
	
	/**
	 * Rebuilds the list from the projects that already have cached containers, not from
	 * DataMediator. The cached projects are sorted ascending and added from the last to the first,
	 * because each add inserts at index 0: sort orders 0, 1, 2 are added as 2, 1, 0 and end up
	 * shown as 0, 1, 2. With an empty cache it falls back to addRecordLines. The favorites and
	 * recent-task containers are disposed and created anew on every call.
	 */
	public void recreateRecordLines() {
	    Map<Project, List<Task>> mapProject = new HashMap<Project, List<Task>>();
	    
	    for (Project project : mapProjectToLinearLayoutRecordLineContainer.keySet()) {	        
            List<Task> tasks = mapProjectToLinearLayoutRecordLineContainer.get(project).getRecordLine().getTasks();
            mapProject.put(project, tasks);
	    }
	    
		// The containers stay in the cache, so addRecordLine reattaches them instead of creating
		// new ones.
		list.removeAllViews();
		
		if (linearLayoutRecordLineContainerFavorites != null) {
			linearLayoutRecordLineContainerFavorites.dispose();
		}
		if (linearLayoutRecordLineContainerRecentUsedTasks != null) {
			linearLayoutRecordLineContainerRecentUsedTasks.dispose();
		}
		linearLayoutRecordLineContainerFavorites = null;
		linearLayoutRecordLineContainerRecentUsedTasks = null;

		List<Project> projects = new ArrayList<Project>();
		
		projects.addAll(mapProject.keySet());
		
		Collections.sort(projects, new Comparator<Project>() {
		    public int compare(Project project1, Project project2) {
		        if (project1.getSortOrder() > project2.getSortOrder()) {
		            return 1;
		        } else if (project1.getSortOrder() == project2.getSortOrder()) {
		            return 0;
		        } else {
		            return -1;
		        }
		    }
		});
		
		final SharedPreferences prefs = timeRecorderActivity.getPreferences(0);
		// Compared as strings here, so an unknown stored name adds no line instead of throwing as
		// valueOf does.
		final String lastUsedRecordLineType = prefs.getString("RECORD_LINE_TYPE_ACTIVE", RecordLineType.DEFAULT.name());
		
		if (RecordLineType.DEFAULT.name().equals(lastUsedRecordLineType)) {
            if (!projects.isEmpty()) {
                for (int i = projects.size(); i > 0; i--) {
                    addRecordLine(timeRecorderActivity, projects.get(i - 1), RecordLineType.DEFAULT);
                }
    		} else {
                addRecordLines();
    		}
			
		} else if (RecordLineType.FAVORITE_TASKS.name().equals(lastUsedRecordLineType)) {
		    addRecordLine(timeRecorderActivity, null, RecordLineType.FAVORITE_TASKS);
		} else if (RecordLineType.RECENT_USED_TASKS.name().equals(lastUsedRecordLineType)) {
		    addRecordLine(timeRecorderActivity, null, RecordLineType.RECENT_USED_TASKS);
		} 

		
        handleNoProjectsHint();
	}

    /**
     * Puts the no-projects hint into the list when the list has no children and removes it
     * otherwise. The text tells four cases apart: no projects at all, all projects hidden, and,
     * with a domains filter, projects in those domains all hidden versus no projects in them; the
     * filtered domain names are joined with <br> and replace {0}. A new add icon is built on every
     * call but only used when the hint is shown.
     */
    private void handleNoProjectsHint() {
        float circleThickness = 1;
        float size = 60;
        float widthBorder = 10;

        size = DisplayUtils.convertDIPtoPixel(getContext(), size);

        circleThickness = DisplayUtils.convertDIPtoPixel(getContext(), circleThickness);

        widthBorder = DisplayUtils.convertDIPtoPixel(getContext(), widthBorder);

        final float finalSize = size;
        final float finalCircleThickness = circleThickness;
        final float finalWidthBorder = widthBorder;

        // Quarter radius from the converted sizes: with a density of 1, 60 / 2 - 1 / 2 - 10 = 19.5
        // pixels.
        final float sizeRing = (size / 2) - (circleThickness / 2) - widthBorder;

        if (linearLayoutNoProjectsHint == null) {
            LayoutInflater inflater = (LayoutInflater) timeRecorderActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            linearLayoutNoProjectsHint = (LinearLayout) inflater.inflate(R.layout.no_projects_hint, null);
        }

        TextView textViewNoProjects = linearLayoutNoProjectsHint.findViewById(R.id.textViewNoProjects);
        LinearLayout linearLayoutAddButton = linearLayoutNoProjectsHint.findViewById(R.id.linearLayoutAddButton);

        // Draws a plus sign as four filled quarter pies of radius sizeRing plus the thickness,
        // each shifted outward by the thickness in both directions, so a cross-shaped gap twice
        // the thickness wide stays between them; then strokes a ring of width 2 × border centered
        // one border inside the edge. It changes the style and stroke width of the shared icon
        // paint and leaves it in stroke mode.
        ImageView imageViewAdd = new ImageView(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                TimeRecorderColors.iconBackgroundPaint.setStyle(Paint.Style.FILL);


                float left1 = finalSize / 2 - finalCircleThickness - sizeRing;
                float top1 = finalSize / 2 - finalCircleThickness - sizeRing;
                float right1 = finalSize / 2 + finalCircleThickness + sizeRing;
                float bottom1 = finalSize / 2 + finalCircleThickness + sizeRing;

                RectF rectQuadrant1 = new RectF(left1, top1, right1, bottom1);
                rectQuadrant1.offset(finalCircleThickness, finalCircleThickness);
                canvas.drawArc(rectQuadrant1, 0, 90, true, TimeRecorderColors.iconBackgroundPaint);

                RectF rectQuadrant2 = new RectF(rectQuadrant1);
                rectQuadrant2.offset(-2 * finalCircleThickness, 0);
                canvas.drawArc(rectQuadrant2, 90, 90, true, TimeRecorderColors.iconBackgroundPaint);

                RectF rectQuadrant3 = new RectF(rectQuadrant2);
                rectQuadrant3.offset(0, -2 * finalCircleThickness);
                canvas.drawArc(rectQuadrant3, -90, -90, true, TimeRecorderColors.iconBackgroundPaint);

                RectF rectQuadrant4 = new RectF(rectQuadrant3);
                rectQuadrant4.offset(2 * finalCircleThickness, 0);
                canvas.drawArc(rectQuadrant4, 0, -90, true, TimeRecorderColors.iconBackgroundPaint);

                TimeRecorderColors.iconBackgroundPaint.setStyle(Paint.Style.STROKE);
                TimeRecorderColors.iconBackgroundPaint.setStrokeWidth(2 * finalWidthBorder);

                rectQuadrant4.offset(-finalCircleThickness, finalCircleThickness);

                canvas.drawCircle(finalSize / 2, finalSize / 2, finalSize / 2 - finalWidthBorder, TimeRecorderColors.iconBackgroundPaint);
            }
        };

        // An empty list gets the hint: the previous add icon is swapped for the new one and the
        // hint is added filling the list.
        if (list.getChildCount() == 0) {
            if (imageViewNoProjectsAdd != null) {
                linearLayoutAddButton.removeView(imageViewNoProjectsAdd);
            }
            imageViewNoProjectsAdd = imageViewAdd;
            linearLayoutAddButton.addView(imageViewAdd, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            list.addView(linearLayoutNoProjectsHint, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            
            String text;
            
            List<Domain> domainsFilter = timeRecorderActivity.getDomainsFilter();
            // Without a filter the hint only distinguishes between no projects at all and projects
            // that exist but are all hidden.
            if (domainsFilter == null) {
                int size2 = DataMediator.INSTANCE.getProjects().size();
                if (size2 > 0) {
                    text = getResources().getString(R.string.all_projects_are_hidden);
                } else {
                    text = getResources().getString(R.string.no_projects_found);
                }
            } else {
                
                String domainNames = "";
                
                boolean projectsAllocatedToDomain = false;
                
                ArrayList<Project> projects = DataMediator.INSTANCE.getProjects();
                
                for (Project project : projects) {
                    // Uses the domain's equals to find whether any project belongs to a filtered
                    // domain.
                    if (domainsFilter.contains(project.getDomain())) {
                        projectsAllocatedToDomain = true;
                        break;
                    }
                }
                
                for (Domain domain : domainsFilter) {
                    domainNames += domain.getName() + "<br>";
                }
                
                if (projectsAllocatedToDomain) {
                    text = getResources().getString(R.string.all_projects_for_domain_hidden);

                    text = text.replace("{0}", domainNames);
                } else {
                    text = getResources().getString(R.string.no_projects_for_domain_found);
                    
                    text = text.replace("{0}", domainNames);
                }
            }

            textViewNoProjects.setText(Html.fromHtml(text));
            
            imageViewAdd.setOnClickListener(new OnClickListener() {
				
                @Override
                public void onClick(View arg0) {
                    timeRecorderActivity.showAddProjectDialog();
                }
            });
        } else {
            // When the list has other children, the hint is removed if it is among them; when it
            // is the only child it stays.
            if (list.getChildCount()==1 && list.getChildAt(0).equals(linearLayoutNoProjectsHint)) {
                // Hinweis ist bereits das einzige angezeigte Element
            } else {
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (list.getChildAt(i).equals(linearLayoutNoProjectsHint)) {
                        list.removeView(linearLayoutNoProjectsHint);
                        break;
                    }
                }
            }
        }
    }
	
	/**
	 * Resizes every cached project container, including ones not currently in the list, and the
	 * two task-list containers when they exist.
	 */
	private void updateRecreateRecordLineDimensions() {
	    for (Project project : mapProjectToLinearLayoutRecordLineContainer.keySet()) {
            LinearLayoutRecordLineContainer linearLayoutRecordLineContainer = mapProjectToLinearLayoutRecordLineContainer.get(project); 
            linearLayoutRecordLineContainer.updateDimensions();
        }

        if (linearLayoutRecordLineContainerFavorites != null) {
        	linearLayoutRecordLineContainerFavorites.updateDimensions();
        }

        if (linearLayoutRecordLineContainerRecentUsedTasks != null) {
        	linearLayoutRecordLineContainerRecentUsedTasks.updateDimensions();
        }
	}
	
	/**
	 * Builds the list from every project in DataMediator, unlike recreateRecordLines, which uses
	 * only the cached ones. For DEFAULT the projects are sorted ascending and added from the last,
	 * so the insert at the top leaves them in ascending order. It ends by calling
	 * refaceRecordingEntries on the activity.
	 */
	public void addRecordLines() {
	    
        list.removeAllViews();
        
        Collection<Project> values = DataMediator.INSTANCE.getMapProjectsById().values();
        
        final SharedPreferences prefs = timeRecorderActivity.getPreferences(0);
        final String lastUsedRecordLineType = prefs.getString("RECORD_LINE_TYPE_ACTIVE", RecordLineType.DEFAULT.name());
        
        if (RecordLineType.DEFAULT.name().equals(lastUsedRecordLineType)) {
            List<Project> list2 = new ArrayList<Project>(values);
            
            Collections.sort(list2, new Comparator<Project>() {
                public int compare(Project project1, Project project2) {
                    if (project1.getSortOrder() > project2.getSortOrder()) {
                        return 1;
                    } else if (project1.getSortOrder() == project2.getSortOrder()) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });
            for (int i = list2.size(); i > 0; i--) {
                Project project = list2.get(i - 1);

                addRecordLine(timeRecorderActivity, project, RecordLineType.DEFAULT);
            }
        } else if (RecordLineType.FAVORITE_TASKS.name().equals(lastUsedRecordLineType)) {
            addRecordLine(timeRecorderActivity, null, RecordLineType.FAVORITE_TASKS);
        } else if (RecordLineType.RECENT_USED_TASKS.name().equals(lastUsedRecordLineType)) {
            addRecordLine(timeRecorderActivity, null, RecordLineType.RECENT_USED_TASKS);
        }
        
        handleNoProjectsHint();
		
        timeRecorderActivity.refaceRecordingEntries();
	}
	
	public void addRecordLine(TimeRecorderActivity timeRecorderActivity, Project project, RecordLineType recordLineType) {
        addRecordLine(timeRecorderActivity, project, recordLineType, null);
    }
	
	/**
	 * Inserts a container at the top of the list. A DEFAULT line is skipped when a domains filter
	 * is set and excludes the project's domain, or when the project is HIDDEN; otherwise the
	 * cached container is reused, inserted only if not yet in the list, or created and cached. The
	 * task-list types work the same with their own fields. Given tasks replace the line's tasks,
	 * and the no-projects hint is re-checked in the finally block, after the early returns as
	 * well.
	 */
	public void addRecordLine(TimeRecorderActivity timeRecorderActivity, Project project, RecordLineType recordLineType, ArrayList<Task> tasks) {
		boolean contains = false;

        if (project == null) {
			Logger.debug(TAG, "addRecordLine - RecordLineType = " + recordLineType.name() + " / Project = null");
		} else {
			Logger.debug(TAG, "addRecordLine - RecordLineType = " + recordLineType.name() + " / Project: " + project.getName() + " (SortOrder = " + project.getSortOrder() + ")");
		}

		try {
			LinearLayoutRecordLineContainer linearLayoutRecordLineContainer = null;

			if (recordLineType == RecordLineType.DEFAULT) {

				List<Domain> domainsFilter = timeRecorderActivity.getDomainsFilter();

				if (domainsFilter != null) {
					if (!domainsFilter.contains(project.getDomain())) {
						Logger.debug(TAG, "addRecordLine - RecordLineType = " + recordLineType.name() + " / Project: " + project.getName() + " (keine Anzeige - DomainFilter = " + project.getDomain().getName() + ")");

						return;
					}
				}

				if (project.getProjectState() == ProjectState.HIDDEN) {
					Logger.debug(TAG, "addRecordLine - RecordLineType = " + recordLineType.name() + " / Project: " + project.getName() + " (keine Anzeige - ProjectState.HIDDEN )");

					return;
				}

				linearLayoutRecordLineContainer = mapProjectToLinearLayoutRecordLineContainer.get(project);

				if (linearLayoutRecordLineContainer != null) {
					// The line takes the instance passed in, which matches the cached key by
					// equals and hashCode.
					linearLayoutRecordLineContainer.getRecordLine().setProject(project);

					// The scan compares view identity so the same container is not added twice;
					// adding a view that already has a parent throws.
					for (int i = 0; i < list.getChildCount(); i++) {
						View view = list.getChildAt(i);

						if (view.equals(linearLayoutRecordLineContainer)) {
							contains = true;
							break;
						}
					}

					if (!contains) {
						Logger.debug(TAG, "addRecordLine - RecordLineType = " + recordLineType.name() + " / Project: " + project.getName() + " (linearLayoutRecordLineContainer zur List hinzuf\u00fcgen))");
						list.addView(linearLayoutRecordLineContainer, 0);
					} else {
						Logger.debug(TAG, "addRecordLine - RecordLineType = " + recordLineType.name() + " / Project: " + project.getName() + " (linearLayoutRecordLineContainer nicht zur List hinzuf\u00fcgen))");
					}

				} else {
					Logger.debug(TAG, "addRecordLine - RecordLineType = " + recordLineType.name() + " / Project: " + project.getName() + " (linearLayoutRecordLineContainer neu erstellen und zur List hinzuf\u00fcgen))");
					linearLayoutRecordLineContainer = new LinearLayoutRecordLineContainer(timeRecorderActivity, project, recordLineType);

					list.addView(linearLayoutRecordLineContainer, 0);
					mapProjectToLinearLayoutRecordLineContainer.put(project, linearLayoutRecordLineContainer);
				}

			} else if (recordLineType == RecordLineType.FAVORITE_TASKS) {
				if (linearLayoutRecordLineContainerFavorites != null) {
					for (int i = 0; i < list.getChildCount(); i++) {
						View view = list.getChildAt(i);

						if (view.equals(linearLayoutRecordLineContainerFavorites)) {
							contains = true;
							break;
						}
					}

					if (!contains) {
						Logger.debug(TAG, "addRecordLine - RecordLineType = " + recordLineType.name() + " / Project = null (linearLayoutRecordLineContainerFavorites zur List hinzuf\u00fcgen)");
						list.addView(linearLayoutRecordLineContainerFavorites, 0);
					} else {
						Logger.debug(TAG, "addRecordLine - RecordLineType = " + recordLineType.name() + " / Project = null (linearLayoutRecordLineContainerFavorites nicht zur List hinzuf\u00fcgen)");
					}

				} else {
					Logger.debug(TAG, "addRecordLine - RecordLineType = " + recordLineType.name() + " / Project = null (linearLayoutRecordLineContainerFavorites neu erstellen und zur List hinzuf\u00fcgen)");
					linearLayoutRecordLineContainerFavorites = new LinearLayoutRecordLineContainer(timeRecorderActivity, null, recordLineType);

					list.addView(linearLayoutRecordLineContainerFavorites, 0);
				}

				linearLayoutRecordLineContainer = linearLayoutRecordLineContainerFavorites;

			} else if (recordLineType == RecordLineType.RECENT_USED_TASKS) {
				if (linearLayoutRecordLineContainerRecentUsedTasks != null) {
					for (int i = 0; i < list.getChildCount(); i++) {
						View view = list.getChildAt(i);

						if (view.equals(linearLayoutRecordLineContainerRecentUsedTasks)) {
							contains = true;
							break;
						}
					}

					if (!contains) {
						Logger.debug(TAG, "addRecordLine - RecordLineType = " + recordLineType.name() + " / Project = null (linearLayoutRecordLineContainerRecentUsedTasks zur List hinzuf\u00fcgen)");
						list.addView(linearLayoutRecordLineContainerRecentUsedTasks, 0);
					} else {
						Logger.debug(TAG, "addRecordLine - RecordLineType = " + recordLineType.name() + " / Project = null (linearLayoutRecordLineContainerRecentUsedTasks nicht zur List hinzuf\u00fcgen)");
					}

				} else {
					Logger.debug(TAG, "addRecordLine - RecordLineType = " + recordLineType.name() + " / Project = null (linearLayoutRecordLineContainerRecentUsedTasks neu erstellen und zur List hinzuf\u00fcgen)");
					linearLayoutRecordLineContainerRecentUsedTasks = new LinearLayoutRecordLineContainer(timeRecorderActivity, null, recordLineType);

					list.addView(linearLayoutRecordLineContainerRecentUsedTasks, 0);
				}

				linearLayoutRecordLineContainer = linearLayoutRecordLineContainerRecentUsedTasks;
			}

			// A new exception is created only so the log records the call stack.
			if (linearLayoutRecordLineContainer == null) {
			    Exception e = new Exception();
			    Logger.error(TAG, "addRecordLine - RecordLineType = " + recordLineType.name() + " / Project = null / linearLayoutRecordLineContainer = null", e);
			}
			
			if (tasks!=null) {
				Logger.debug(TAG, "addRecordLine Project: tasks.size() = " + tasks.size());
			    linearLayoutRecordLineContainer.getRecordLine().setTasks(tasks, project);
			} else {
				Logger.debug(TAG, "addRecordLine Project: tasks = null");
			}
			
			if (recordLineType == RecordLineType.DEFAULT) {
			    // A project stored as collapsed starts with its task line hidden; false keeps the
			    // call from writing the state back.
			    if (!project.isTasksExpanded()) {
			        linearLayoutRecordLineContainer.hideRecordLine(false);
			    }
			}
			
		} finally {
			handleNoProjectsHint();
		}
	}
	
	/**
	 * Wires header touches to remember the press point, header long presses to start dragging the
	 * whole container, the container to react to other containers being dragged over it, and the
	 * scroll view to auto-scroll near its edges. It runs once per container, and each run sets the
	 * scroll view's drag listener again, replacing the previous one.
	 */
	private void initializeDragAndDropForProjectMovement(final LinearLayoutRecordLineContainer linearLayoutRecordLineContainer, final TextView textViewProjectName, final TextView textViewProjectLine) {
		View.OnTouchListener dragStartTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The previous copy is recycled before a new one is obtained, so only one copy is
				// held at a time.
				if (motionEventDragStartPoint != null) {
					motionEventDragStartPoint.recycle();
				}
				motionEventDragStartPoint = MotionEvent.obtain(event);
				return false;
			}
		};
		textViewProjectLine.setOnTouchListener(dragStartTouchListener);
		textViewProjectName.setOnTouchListener(dragStartTouchListener);
		
		// Starts the drag only when more than one cached project is NORMAL; the container itself
		// travels as the drag's local state so the drop targets can identify it. It returns true
		// either way, so the click handler does not run after a long press.
		View.OnLongClickListener dragStartListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				viewDragDropOrigin = linearLayoutRecordLineContainer;
				 
				int projectsVisibleCount = 0;
				
				for (Project project : mapProjectToLinearLayoutRecordLineContainer.keySet()) {
					if (project.getProjectState() == ProjectState.NORMAL) {
						projectsVisibleCount++;
					}
				}
				
				if (projectsVisibleCount > 1) {
					// The clip data is empty; the moved container travels as local state, which
					// only views of this activity receive.
					ClipData data = ClipData.newPlainText("", "");
					
					View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(viewDragDropOrigin) {
	
						@Override
						public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
							if (viewDragDropOrigin == null || motionEventDragStartPoint==null) {
								super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
								return;
							} 
	
							// The shadow has the size of the whole container and is held at the
							// press's x and 10 pixels below its top.
							shadowSize.set(viewDragDropOrigin.getWidth(), (viewDragDropOrigin.getHeight()));
							shadowTouchPoint.set((int) motionEventDragStartPoint.getX(), 10);
						}
					};
					
					viewDragDropOrigin.startDrag(data, shadowBuilder, linearLayoutRecordLineContainer, 0);
					
					// The origin stays in the list but invisible, so its slot shows as a gap that
					// moves along as the order changes.
					viewDragDropOrigin.setVisibility(View.INVISIBLE);
				}
				
				return true;
			}
		};
		textViewProjectLine.setOnLongClickListener(dragStartListener);
		textViewProjectName.setOnLongClickListener(dragStartListener);
		// When the drag enters another container, the dragged one is moved to that container's
		// index. When a drag-ended event reaches a container other than the origin, the origin is
		// made visible again and the shown order is saved, so the save runs once for each such
		// container. Entered and ended events return false; all other actions return true, which
		// keeps the container receiving the drag's events.
		linearLayoutRecordLineContainer.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View view, DragEvent event) {
				int dragEvent = event.getAction();
				
				switch (dragEvent) {
				case DragEvent.ACTION_DRAG_ENTERED:
				case DragEvent.ACTION_DRAG_ENDED:
					
					if (view instanceof LinearLayoutRecordLineContainer && event.getLocalState() instanceof LinearLayoutRecordLineContainer) {
						
						LinearLayoutRecordLineContainer originRecordLineContainer = (LinearLayoutRecordLineContainer)event.getLocalState();
						LinearLayoutRecordLineContainer destinationRecordLineContainer = (LinearLayoutRecordLineContainer) view;
						
						int moveFromIndex = list.indexOfChild(originRecordLineContainer);
						int moveToIndex = list.indexOfChild(destinationRecordLineContainer);
						
						if (originRecordLineContainer.equals(destinationRecordLineContainer)) {
							return true;
						}
						
						switch (event.getAction()) {
						case DragEvent.ACTION_DRAG_ENTERED:
							
							moveRecordLine(moveFromIndex, moveToIndex);
							
							break;
						case DragEvent.ACTION_DRAG_ENDED:
							
							if (viewDragDropOrigin!=null) {
								// Posted, so the visibility change runs after the current event
								// has been handled.
								viewDragDropOrigin.post(new Runnable() {
									
									@Override
									public void run() {
										viewDragDropOrigin.setVisibility(View.VISIBLE);
									}
								});
							}
							
							saveCurrentVisibleRecordLineGroupOrder();
	
							break;
						}
					}
					return false;
				default:
					return true;
				}
			}
		});
		
		// Auto-scrolls while a drag moves upward within 150 pixels of the top or downward within
		// 150 pixels of the bottom, by a tenth of the distance past the 150-pixel border. On a
		// 1000px view, moving down at y 950 scrolls (950 - 850) / 10 = 10px down; moving up at y
		// 50 scrolls (50 - 150) / 10 = -10, that is 10px up. It returns true for every drag event.
		View.OnDragListener scrollDownListener = new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent event) {
            	
	    		// Both flags stay false for the first event, while the last y is still -1.
	    		boolean scrollUp = yLastDragDropMove != -1 && yLastDragDropMove > event.getY();
	    		boolean scrollDown = yLastDragDropMove != -1 && yLastDragDropMove < event.getY();
	    		
	    		yLastDragDropMove = event.getY();
	    		
            	if (!scrollUp || event.getAction() != DragEvent.ACTION_DRAG_LOCATION || event.getY() >= 150) {
            		if (!scrollDown || event.getAction() != DragEvent.ACTION_DRAG_LOCATION || event.getY() <= getScrollView().getHeight() - 150) {
            			
            		} else {
                        int dragHoverTimeout = (int) event.getY();
                        
    	                int intScrollFactorHeight = (dragHoverTimeout - (getScrollView().getHeight() - 150)) / 10;
    	                
    	                getScrollView().smoothScrollBy(0, intScrollFactorHeight);
            		}
            	} else {
                    int dragHoverTimeout = (int) event.getY();
                    
	                int intScrollFactorHeight = (dragHoverTimeout - 150) / 10;
	                
	                getScrollView().smoothScrollBy(0, intScrollFactorHeight);
            	}
            	
            	return true;
            }
		};
		
		getScrollView().setOnDragListener(scrollDownListener);
		
	}
	
	/**
	 * Removes the dragged container and re-inserts it at the target index, or appends it when the
	 * target is at least the last index of the original count. Moving index 0 to 2 in A, B, C, D
	 * removes A to give B, C, D and inserts it at 2, giving B, C, A, D. Afterwards it scrolls so
	 * the moved container is fully visible with a 5px margin.
	 */
	private void moveRecordLine(int moveFromIndex, int moveToIndex) {
		
		final int count = list.getChildCount();
		
		View viewRecordLineContainerFrom = null;
		LinearLayoutRecordLineContainer linearLayoutRecordLineContainerFrom = null;
		
		RecordLine recordLineFrom = null;
		if (moveFromIndex < count) {
			linearLayoutRecordLineContainerFrom = (LinearLayoutRecordLineContainer)list.getChildAt(moveFromIndex);
			
			recordLineFrom = linearLayoutRecordLineContainerFrom.getRecordLine();
			viewRecordLineContainerFrom = linearLayoutRecordLineContainerFrom;
		}
		
		if (recordLineFrom != null) {
			
			list.removeViewAt(moveFromIndex);
			
			if (moveToIndex < count - 1) {
				list.addView(linearLayoutRecordLineContainerFrom, moveToIndex);
			} else {
				list.addView(linearLayoutRecordLineContainerFrom);
			}
			
			final View finalViewRecordLineContainer = viewRecordLineContainerFrom; 
	
			// Positions are read once the move has been laid out: a top above the visible area
			// scrolls to 5px above the top, a bottom below it scrolls so the bottom sits 5px above
			// the lower edge.
			linearLayoutRecordLineContainerFrom.post(new Runnable() {
				@Override
				public void run() {
					float y = finalViewRecordLineContainer.getTop();
					
					if (getScrollView().getScrollY() > y) {
						scrollView.smoothScrollTo(0, (int) (y - 5));
					} else if (getScrollView().getScrollY() + scrollView.getHeight() < finalViewRecordLineContainer.getHeight() + y) {
						scrollView.smoothScrollTo(0, (int) (y + finalViewRecordLineContainer.getHeight() + 5 - scrollView.getHeight()));
					}
				}
			});
		}
	}

	/**
	 * First numbers the projects of the shown containers 0, 1, 2 in list order, skipping
	 * project-less lines. Then it sorts all projects from DataMediator by sort order and renumbers
	 * them densely from 0, so projects not in the list fit between the shown ones; equal numbers
	 * keep their order in DataMediator's list because Collections.sort is stable. The renumbered
	 * array is passed to saveProjectOrder.
	 */
	public void saveCurrentVisibleRecordLineGroupOrder() {
		
		int sortOrderCurrent = 0;
		
        // Reiterriere in der Reihenfolge der tatsächlich angezeigten ProjectGroups
        for (int i = 0; i < list.getChildCount(); i++) {
        	if (list.getChildAt(i) instanceof LinearLayoutRecordLineContainer) {
        		LinearLayoutRecordLineContainer linearLayoutRecordLineContainer = (LinearLayoutRecordLineContainer) list.getChildAt(i);
        	
        		RecordLine recordLine = linearLayoutRecordLineContainer.getRecordLine();
        		
        		if (recordLine.getProject()==null) {
        			continue;
        		}
        		
                recordLine.getProject().setSortOrder(sortOrderCurrent);
                sortOrderCurrent++;
        	}
        }
        
        /*
         * Sortiere alle Projekte nach SortOrder, nummeriere sie neu durch und speichere die Reihenfolge.
         */
        ArrayList<Project> projects = DataMediator.INSTANCE.getProjects();

        Collections.sort(projects, new Comparator<Project>() {
            public int compare(Project project1, Project project2) {
                if (project1.getSortOrder() > project2.getSortOrder()) {
                    return 1;
                } else if (project1.getSortOrder() == project2.getSortOrder()) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });

        int i = 0;

        for (Project project : projects) {
            project.setSortOrder(i);
            i++;
        }

        Project[] projectArray = projects.toArray(new Project[projects.size()]);
        timeRecorderActivity.saveProjectOrder(projectArray, false);
	}

	/**
	 * Only cached project containers can be repainted; an unknown project is ignored.
	 */
	public void repaintRecordLine(Project project) {
		LinearLayoutRecordLineContainer linearLayoutRecordLineContainer = mapProjectToLinearLayoutRecordLineContainer.get(project);
		if (linearLayoutRecordLineContainer != null) {
			linearLayoutRecordLineContainer.invalidate();
		}
	}

	/**
	 * Returns null when the project has no cached container; a cached container that is not in the
	 * list is still found.
	 */
	public RecordLine lookupRecordLine(Project project) {
		LinearLayoutRecordLineContainer linearLayoutRecordLineContainer = mapProjectToLinearLayoutRecordLineContainer.get(project);
		if (linearLayoutRecordLineContainer != null) {
			return linearLayoutRecordLineContainer.getRecordLine();
		} else {
			return null;
		}
	}

	public RecordLine getFavoritesRecordLine() {
		LinearLayoutRecordLineContainer linearLayoutRecordLineContainer = linearLayoutRecordLineContainerFavorites;
		if (linearLayoutRecordLineContainer != null) {
			return linearLayoutRecordLineContainer.getRecordLine();
		} else {
			return null;
		}
	}

	public RecordLine getRecentUsedTasksRecordLine() {
		LinearLayoutRecordLineContainer linearLayoutRecordLineContainer = linearLayoutRecordLineContainerRecentUsedTasks;
		if (linearLayoutRecordLineContainer != null) {
			return linearLayoutRecordLineContainer.getRecordLine();
		} else {
			return null;
		}
	}

	/**
	 * Searches the shown containers by the project's equals, so a project whose container is
	 * cached but not in the list is left untouched. A found container is removed from the list and
	 * the cache and its listeners are released; the no-projects hint is then re-checked in every
	 * case.
	 */
	public void removeRecordLine(Project project) {
        // Suche den LinearLayoutRecordLineContainer, welcher mit dem Project verbunden ist
        boolean found = false;
        View viewRecordLineContainer = null;

        int count = list.getChildCount();

        for (int i = 0; i < count; i++) {
            View view = list.getChildAt(i);

            if (view instanceof LinearLayoutRecordLineContainer) {
                LinearLayoutRecordLineContainer linearLayoutRecordLineContainer = (LinearLayoutRecordLineContainer) view;
                RecordLine recordLine = linearLayoutRecordLineContainer.getRecordLine();

                if (recordLine.getProject() != null && recordLine.getProject().equals(project)) {
                    found = true;
                    viewRecordLineContainer = view;
                    break;
                }
            }
        }

        if (found) {
			Logger.info(TAG, "removeRecordLine Project: " + project.getName());
            list.removeView(viewRecordLineContainer);
            mapProjectToLinearLayoutRecordLineContainer.remove(project);
            ((LinearLayoutRecordLineContainer) viewRecordLineContainer).dispose();
        }

        handleNoProjectsHint();
	}

	/**
	 * Asks the scroll view to bring the first shown task line of the project with this ID on
	 * screen, with immediate set to true, so it jumps instead of scrolling smoothly.
	 */
	public void ensureProjectVisible(String projectID) {
		int count = list.getChildCount();

		for (int i = 0; i < count; i++) {
			if (list.getChildAt(i) instanceof LinearLayoutRecordLineContainer) {
				LinearLayoutRecordLineContainer linearLayoutRecordLineContainer = (LinearLayoutRecordLineContainer) list.getChildAt(i);
				RecordLine recordLine = linearLayoutRecordLineContainer.getRecordLine();

				if (recordLine.getProject() != null && recordLine.getProject().getProjectID().equals(projectID)) {
					Rect rect = new Rect(0, 0, recordLine.getWidth(), recordLine.getHeight());
					scrollView.requestChildRectangleOnScreen(recordLine, rect, true);
					break;
				}
			}
		}
	}

	/**
	 * Matches by project ID among the shown containers only, unlike the map-based lookups, which
	 * also find cached containers that are not in the list.
	 */
	public LinearLayoutRecordLineContainer lookupLinearLayoutRecordLineContainer(String projectID) {
		int count = list.getChildCount();

		for (int i = 0; i < count; i++) {
			View view = list.getChildAt(i);

			if (view instanceof LinearLayoutRecordLineContainer) {
				LinearLayoutRecordLineContainer linearLayoutRecordLineContainer = (LinearLayoutRecordLineContainer) view;
				RecordLine recordLine = linearLayoutRecordLineContainer.getRecordLine();

				if (recordLine.getProject() != null && recordLine.getProject().getProjectID().equals(projectID)) {
					return linearLayoutRecordLineContainer;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Collects every shown project container whose project's domain has this ID, in list order;
	 * project-less lines are skipped.
	 */
	public List<LinearLayoutRecordLineContainer> lookupLinearLayoutRecordLineContainers(String domainID) {
	    List<LinearLayoutRecordLineContainer> result = new ArrayList<RecordLineGroup.LinearLayoutRecordLineContainer>();
	    
        int count = list.getChildCount();

        for (int i = 0; i < count; i++) {
            View view = list.getChildAt(i);

            if (view instanceof LinearLayoutRecordLineContainer) {
                LinearLayoutRecordLineContainer linearLayoutRecordLineContainer = (LinearLayoutRecordLineContainer) view;
                RecordLine recordLine = linearLayoutRecordLineContainer.getRecordLine();

                if (recordLine.getProject() != null && recordLine.getProject().getDomain().getDomainID().equals(domainID)) {
                    result.add(linearLayoutRecordLineContainer);
                }
            }
        }
        
        return result;
	}

	/**
	 * Countdown that throttles update; it starts at 0, so the first call computes.
	 */
	private int updateWaitCount;
	
	/**
	 * Ignored while another view type is current. Otherwise the day total is recomputed once per
	 * 50 calls: after each computation the counter is set to 50, the next 49 calls only decrement
	 * it, and the 50th reaches 0 and computes again.
	 */
	public void update() {
		if (timeRecorderActivity.getViewTypeCurrent() != TimeRecorderActivity.ViewType.RECORD) {
			return;
		}
		
		if (--updateWaitCount <= 0) {
			ArrayList<Task> visibleProjectTasks = DataMediator.INSTANCE.getTasks();
			Summary summary = timeRecorderActivity.calcSummary(System.currentTimeMillis(), true, visibleProjectTasks, visibleProjectTasks);
			
			// Without a summary both lines show zero entries, the small one with a total of 0m.
			if (summary == null) {
				overallRecordLine.setDayTotal("", 0);
				overallRecordLineSmall.setDayTotal("0m", 0);
			} else if (summary.getTotalDateDuration() < 60) {
				overallRecordLine.setDayTotal("", summary.getTotalEntryCount());
				overallRecordLineSmall.setDayTotal("0m", summary.getTotalEntryCount());
			} else {
				String durationText = DataMediator.INSTANCE.getDurationFormat().format(summary.getTotalDateDuration(), "?1");
				overallRecordLine.setDayTotal(durationText, summary.getTotalEntryCount());
				overallRecordLineSmall.setDayTotal(durationText, summary.getTotalEntryCount());
			}
			
			updateWaitCount = 50;
		}
	}
	
	/**
	 * Releases the record lines of the containers now in the list, then the large summary line.
	 */
	public void dispose() {
		int count = list.getChildCount();
		
		for (int i = 0; i < count; i++) {
			View view = list.getChildAt(i);
			
			if (view instanceof LinearLayoutRecordLineContainer) {
				RecordLine recordLine = ((LinearLayoutRecordLineContainer) view).getRecordLine();
				
				recordLine.dispose();
			}
		}
		
		overallRecordLine.dispose();
	}

	/**
	 * Collects the tasks of every shown container in list order; a task already collected,
	 * compared with equals, is not added again.
	 */
	public List<Task> getVisibleProjectTasks() {
		List<Task> visibleProjectTasks = new ArrayList<Task>();

		if (list != null) {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (list.getChildAt(i) instanceof LinearLayoutRecordLineContainer) {
					LinearLayoutRecordLineContainer linearLayoutRecordLineContainer = (LinearLayoutRecordLineContainer) list.getChildAt(i);
					
					List<Task> tasks = linearLayoutRecordLineContainer.getRecordLine().getTasks();
					
					for (Task task : tasks) {
						if (!visibleProjectTasks.contains(task)) {
							visibleProjectTasks.add(task);
						}
					}
				}
			}
		}
		
		return visibleProjectTasks;
	}
    
	/**
	 * Expects a cached container for the project; the stored expanded state is updated only when
	 * dueToGuiInteraction is true.
	 */
	public void expandTaskslots(Project project, boolean dueToGuiInteraction) {
		LinearLayoutRecordLineContainer linearLayoutRecordLineContainer = mapProjectToLinearLayoutRecordLineContainer.get(project);
		linearLayoutRecordLineContainer.showRecordLine(dueToGuiInteraction);
	}

	/**
	 * Expands every cached project container, including ones that are not currently in the list.
	 */
	public void expandAllTaskslots(boolean dueToGuiInteraction) {
		for (Project project : mapProjectToLinearLayoutRecordLineContainer.keySet()) {
			LinearLayoutRecordLineContainer linearLayoutRecordLineContainer = mapProjectToLinearLayoutRecordLineContainer.get(project);
			linearLayoutRecordLineContainer.showRecordLine(dueToGuiInteraction);
		}
	}

    /**
     * Projects without a cached container are ignored.
     */
    public void collapsTaskslots(Project project, boolean dueToGuiInteraction) {
        LinearLayoutRecordLineContainer linearLayoutRecordLineContainer = mapProjectToLinearLayoutRecordLineContainer.get(project);
        if (linearLayoutRecordLineContainer!=null) {
            linearLayoutRecordLineContainer.hideRecordLine(dueToGuiInteraction);
        }
    }

	public void collapsAllTaskslots(boolean dueToGuiInteraction) {
		for (Project project : mapProjectToLinearLayoutRecordLineContainer.keySet()) {
			LinearLayoutRecordLineContainer linearLayoutRecordLineContainer = mapProjectToLinearLayoutRecordLineContainer.get(project);
			if (linearLayoutRecordLineContainer!=null) {
				linearLayoutRecordLineContainer.hideRecordLine(dueToGuiInteraction);
			}
		}
	}

	/**
	 * For DEFAULT, sorts the cached projects by domain name and, within one domain, by project
	 * name, with the user's order preference negated before it reaches the comparator.
	 * removeRecordLine then drops each from list and cache, so each addRecordLine builds a new
	 * container and inserts it at the top; the screen shows the sorted list from its end to its
	 * start. For the task-list types the line is only re-added. Finally the shown order is saved
	 * as the projects' sort order.
	 */
	public void sortAllTaskslots() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
        
        final RecordLineType lastUsedRecordLineType = RecordLineType.valueOf(timeRecorderActivity.getPreferences(TimeRecorderActivity.MODE_PRIVATE).getString("RECORD_LINE_TYPE_ACTIVE", RecordLineType.DEFAULT.name()));
        
        if (lastUsedRecordLineType == RecordLineType.DEFAULT) {
        	final boolean reverseAlphabeticalOrder = !prefs.getBoolean("sort_projects_in_reverse_alphabetical_order", false);
        	final boolean considerNumbersAlphabeticalOrder = prefs.getBoolean("consider_numbers_in_names_when_sorting", true);
        	
            Set<Project> projects = mapProjectToLinearLayoutRecordLineContainer.keySet();
            
            List<Project> list = new ArrayList<Project>(projects);
            
            Collections.sort(list, new Comparator<Project>() {    
                public int compare(Project project1, Project project2) {
                	
                	if (project1.getDomain().equals(project2.getDomain())) {
                		return StringUtils.compare(project1.getName(), project2.getName(), considerNumbersAlphabeticalOrder, reverseAlphabeticalOrder);
                	} else {
                	    /*
                	     * Sortiere immer nach Domains und den Projekten innerhalb der Domains.
                	     */
                		return StringUtils.compare(project1.getDomain().getName(), project2.getDomain().getName(), considerNumbersAlphabeticalOrder, false);
                	}
                }
            });
            
            for (Project project : list) {
            	removeRecordLine(project);
            }
            
            for (Project project : list) {
            	addRecordLine((TimeRecorderActivity) getContext(), project, RecordLineType.DEFAULT);
            }
        } else if (lastUsedRecordLineType == RecordLineType.FAVORITE_TASKS) {
            addRecordLine((TimeRecorderActivity) getContext(), null, RecordLineType.FAVORITE_TASKS);
        } else if (lastUsedRecordLineType == RecordLineType.RECENT_USED_TASKS) {
            addRecordLine((TimeRecorderActivity) getContext(), null, RecordLineType.RECENT_USED_TASKS);
        }
        
        saveCurrentVisibleRecordLineGroupOrder();
	}

    /**
     * Sorts the tasks inside each cached project line alphabetically; the order of the lines does
     * not change.
     */
    public void sortAllTaskslotTasks() {
		for (Project project : mapProjectToLinearLayoutRecordLineContainer.keySet()) {
			LinearLayoutRecordLineContainer linearLayoutRecordLineContainer = mapProjectToLinearLayoutRecordLineContainer.get(project);
			linearLayoutRecordLineContainer.getRecordLine().sortTasksAlphabetic();
		}
	}

	public OverallRecordLineVisibility getOverallRecordLineVisibilityCurrent() {
        return overallRecordLineVisibilityCurrent;
    }

    /**
     * Stores the mode, sets the toolbar icon and rebuilds the lower part of the group. Every
     * managed child is removed first, so a mode can be applied again without adding a view twice,
     * and the zoom slider is closed. SMALL shows the compact summary above the content, MEDIUM the
     * full summary at its calculated height in portrait or in a 60 to 40 split with the content in
     * landscape, and LARGE only the full summary with no content list.
     */
    public void setOverallRecordLineVisibilityCurrent(OverallRecordLineVisibility overallRecordLineVisibilityCurrent) {
        this.overallRecordLineVisibilityCurrent = overallRecordLineVisibilityCurrent;

		if (OverallRecordLineVisibility.SMALL==this.overallRecordLineVisibilityCurrent) {
			TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonEntryButtonBarExpandCollapse, R.drawable.ic_action_recordscreen_summary_mode_small);

			removeView(overallRecordLine);
			removeView(overallRecordLineSmall);
			removeView(viewHorizontalLineTop);
			removeView(viewHorizontalLineBottom);
			removeView(linearLayoutContent);
            removeView(linearLayoutBottomHint);
            hideZoomSlider();

			setWeightSum(1f);
			addView(viewHorizontalLineTop, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2, 0f));
            addView(overallRecordLineSmall, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0f));
			addView(viewHorizontalLineBottom, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2, 0f));
			// The content takes 99% of the spare height, leaving 1% for the bottom hints.
			addView(linearLayoutContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.99f));
            addView(linearLayoutBottomHint, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.01f));
    	} else if (OverallRecordLineVisibility.MEDIUM==this.overallRecordLineVisibilityCurrent) {
			TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonEntryButtonBarExpandCollapse, R.drawable.ic_action_recordscreen_summary_mode_midle);

			removeView(overallRecordLine);
			removeView(overallRecordLineSmall);
			removeView(viewHorizontalLineTop);
			removeView(viewHorizontalLineBottom);
			removeView(linearLayoutContent);
            removeView(linearLayoutBottomHint);

            hideZoomSlider();

        	setWeightSum(1f);

			if (DisplayUtils.isPortrait(getContext())) {
                addView(viewHorizontalLineTop, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2, 0f));
                // A fixed pixel height from the summary line's own calculation, without a weight.
                addView(overallRecordLine, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, overallRecordLine.calculateEntryRectangleHeight()));
                addView(viewHorizontalLineBottom, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2, 0f));
                addView(linearLayoutContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.99f));
                addView(linearLayoutBottomHint, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.01f));
			} else {
                addView(viewHorizontalLineTop, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2, 0f));
                addView(overallRecordLine, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.6f));
                addView(viewHorizontalLineBottom, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2, 0f));
                addView(linearLayoutContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.4f));
                addView(linearLayoutBottomHint, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
		} else if (OverallRecordLineVisibility.LARGE==this.overallRecordLineVisibilityCurrent) {
			TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonEntryButtonBarExpandCollapse, R.drawable.ic_action_recordscreen_summary_mode_full);
			
			removeView(overallRecordLine);
	        removeView(overallRecordLineSmall);
			removeView(viewHorizontalLineTop);
			removeView(viewHorizontalLineBottom);
			removeView(linearLayoutContent);
            removeView(linearLayoutBottomHint);
            hideZoomSlider();

            // A weight sum of 0 makes LinearLayout use the sum of the children's weights, which
            // are all 0 here.
            setWeightSum(0f);
			addView(viewHorizontalLineTop, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2, 0f));
            addView(overallRecordLine, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.0f));
			addView(viewHorizontalLineBottom, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2, 0f));
            addView(linearLayoutBottomHint, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0f));
		}
		
		postInvalidate();
	}	
	
    public ImageButton getImageButtonEntryBarToggleDomainsFilter() {
        return imageButtonEntryBarToggleDomiansFilter;
    }

	/**
	 * Picks the colors of the sync hint; any value other than NORMAL or WARNING uses the recording
	 * palette.
	 */
	public enum HintLevel {
        NORMAL, WARNING, ERROR
    }

	public enum MoveHintType {
		PROJECT, TASK
	}

}
