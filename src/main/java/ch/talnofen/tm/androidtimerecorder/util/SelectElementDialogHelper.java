/*
 * Lets the user check domains, projects or tasks in a dialog whose list flattens the tree, with
 * each domain followed by its projects and each project by its tasks. showElementSelectionList
 * groups and sorts the DataMediator data once per call. updateListElementsToShow turns that data
 * into ListElement rows and rebuilds the same list whenever the level spinner, a filter or
 * select-all changes. A checked row pushes its state down through adjustChildElements and up
 * through adjustParentElements. applySelection collects the checked rows of the current level,
 * dismisses the dialog and passes a SelectedElementsResult, summarized by getProjectsText, to the
 * caller's callback. The singleton's fields carry the dialog, flags, level and selections between
 * these steps.
 */
package ch.talnofen.tm.androidtimerecorder.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.talnofen.tm.androidtimerecorder.DataMediator;
import ch.talnofen.tm.androidtimerecorder.R;
import ch.talnofen.tm.androidtimerecorder.StringUtils;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderColors;
import ch.talnofen.tm.androidtimerecorder.model.Domain;
import ch.talnofen.tm.androidtimerecorder.model.DomainState;
import ch.talnofen.tm.androidtimerecorder.model.Project;
import ch.talnofen.tm.androidtimerecorder.model.ProjectState;
import ch.talnofen.tm.androidtimerecorder.model.Task;
import ch.talnofen.tm.androidtimerecorder.model.TaskState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stateful singleton. showElementSelectionList and its listeners write the fields below, and
 * applySelection and getProjectsText read them. Each show call resets select-all and the filter
 * flags before it builds a new dialog.
 */
public class SelectElementDialogHelper {

    /**
     * Tag passed to Logger when rows are built at task level.
     */
    private static final String TAG = "SelectProjectDialogHelper";

    /**
     * Created on the first getInstance call and kept in this static field afterwards, so every
     * caller shares the state below.
     */
    private static SelectElementDialogHelper instance = null;

    /**
     * Dialog from the latest showElementSelectionList call; applySelection dismisses it before it
     * invokes the result callback.
     */
    private AlertDialog alertDialog = null;

    /**
     * Checked elements of the current level. applySelection refills them in list order, and
     * getSelectedProjectResult replaces them with the lists it is given; getProjectsText reads
     * whichever lists are held here.
     */
    private ArrayList<Domain> domainsSelected = new ArrayList<Domain>();
    private ArrayList<Project> projectsSelected = new ArrayList<Project>();
    private ArrayList<Task> tasksSelected = new ArrayList<Task>();

    /**
     * Header widgets from the custom title view, kept in fields so that the header listeners and
     * the hiddenOnly setup reach the same views.
     */
    private CheckBox checkBoxShowAllVisible;
    private CheckBox checkBoxShowAllInvisible;
    private CheckBox checkBoxActiveOnly;
    private ImageView imageViewShowAllVisible;
    private ImageView imageViewShowAllInvisible;
    private LinearLayout linearLayoutShowActiveOnly;

    /**
     * Mirrors the select-all checkbox. It is reset to false on every show and passed to each
     * rebuild, where it decides the check state of every row whenever keepSelection does not
     * apply.
     */
    boolean allChecked = false;
    /**
     * Filter flags for NORMAL elements, HIDDEN elements and active-only. They start from the
     * caller's arguments, change with the header checkboxes and are returned in the
     * SelectedElementsResult.
     */
    boolean visibleChecked = true;
    boolean invisibleChecked = true;
    boolean activeOnlyChecked = true;

    /**
     * Level whose rows are selectable and collected. It is set from the spinner or, when the
     * spinner is hidden, from levelSelectionControl. getView, the check listener, applySelection
     * and getProjectsText read this field.
     */
    DataMediator.Level levelElementSelection = DataMediator.Level.PROJECT;

    /**
     * Totals that getProjectsText uses to print the 'all' text. The task and project totals count
     * every element DataMediator returns, while the domain total counts only the domains kept by
     * the domainSelected filter.
     */
    int totalDomainCount = 0;
    int totalProjectCount = 0;
    int totalTaskCount = 0;

    /**
     * One list row: a Domain, Project or Task, or a String hint shown when only inactive elements
     * exist, plus its check state. Rows are recreated on every rebuild, so
     * updateListElementsToShow carries checks over by comparing the wrapped objects.
     */
    class ListElement {
        private Object data;
        private boolean selected = false;

        public ListElement(Object data) {
            this.data = data;
        }

        public Object getData() {
            return this.data;
        }

        public boolean isSelected() {
            return this.selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * Returns the shared instance and creates it on first use.
     */
    public static SelectElementDialogHelper getInstance() {
        if (instance == null) {
            instance = new SelectElementDialogHelper();
        }
        return instance;
    }

    /**
     * Same as the full overload with maxCharactersToShow of -1, which getElementsText treats as no
     * length limit for the summary text.
     */
    public void showElementSelectionList(Context context, int title, DataMediator.Level levelSelectionControl, boolean hideLevelSelection, boolean singleSelectionControl, boolean hiddenOnly, Domain domainSelected, Project projectSelected,
                                         List<Domain> domainsSelected, List<Project> projectsSelected, List<Task> tasksSelected, boolean visibleChecked, boolean invisibleChecked, boolean activeOnlyChecked,
                                         SelectElementsCallback selectElementsCallback, CancelCallback cancelCallback, NewElementCallback newElementCallback) {

        showElementSelectionList(context, title, levelSelectionControl, hideLevelSelection, singleSelectionControl, hiddenOnly, domainSelected, projectSelected, domainsSelected, projectsSelected, tasksSelected, visibleChecked, invisibleChecked, activeOnlyChecked, selectElementsCallback, cancelCallback, newElementCallback, -1);
    }

    /**
     * Builds the data, header, adapter and listeners, then shows the dialog. levelSelectionControl
     * is the starting level, and hideLevelSelection hides the spinner and fixes that level. With
     * singleSelectionControl there is no continue button, and any checkbox change applies the
     * selection at once. hiddenOnly drops NORMAL elements and hides the visibility filters.
     * domainSelected and projectSelected restrict the data when they are not null. The three lists
     * preselect rows and are emptied afterwards. If nothing would be listed, no dialog appears and
     * newElementCallback runs instead.
     */
    public void showElementSelectionList(Context context, int title, DataMediator.Level levelSelectionControl, boolean hideLevelSelection, boolean singleSelectionControl, boolean hiddenOnly, Domain domainSelected, Project projectSelected,
                                         List<Domain> domainsSelectedParameter, List<Project> projectsSelectedParameter, List<Task> tasksSelectedParameter, boolean visibleChecked, boolean invisibleChecked, boolean activeOnlyChecked,
                                         SelectElementsCallback selectElementsCallback, CancelCallback cancelCallback, NewElementCallback newElementCallback, int maxCharactersToShow) {

        // Sorting option from the default preferences. It is true when the option is unset or when
        // no preferences object is returned.
        boolean considerNumbers;
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings != null) {
            considerNumbers = settings.getBoolean("consider_numbers_in_names_when_sorting", true);
        } else {
            considerNumbers = true;
        }

        // The instance outlives each dialog, so select-all starts unchecked and the filter flags
        // start from this call's arguments rather than from the previous dialog.
        allChecked = false;
        this.visibleChecked = visibleChecked;
        this.invisibleChecked = invisibleChecked;
        this.activeOnlyChecked = activeOnlyChecked;

        // Groups tasks under their project and keeps only the tasks inside projectSelected and
        // domainSelected when those are given. Grouping keys on Project equality, so tasks whose
        // getProject() values are equal share one list.
        final Map<Project, List<Task>> projectTaskList = new HashMap<Project, List<Task>>();
        Collection<Task> allTasks = DataMediator.INSTANCE.getTasks();
        // Counted before the project and domain filters, so this is the number of all tasks
        // DataMediator holds.
        totalTaskCount = allTasks.size();
        for (Task task : allTasks) {
            if (((projectSelected == null) || task.getProject().equals(projectSelected)) && (domainSelected == null || task.getProject().getDomain().equals(domainSelected))) {
                List<Task> tasklist = projectTaskList.get(task.getProject());
                if (tasklist == null) {
                    tasklist = new ArrayList<Task>();
                    projectTaskList.put(task.getProject(), tasklist);
                }
                tasklist.add(task);
            }

        }
        // Sorts each task group by task text with StringUtils.compare, using the number-aware flag
        // read from preferences.
        for (List<Task> taskList : projectTaskList.values()) {
            // A final copy is needed because the anonymous comparator can only capture effectively
            // final locals, and considerNumbers is assigned in two branches.
            final boolean finalConsiderNumbers = considerNumbers;
            Collections.sort(taskList, new Comparator<Task>() {
                @Override
                public int compare(Task task1, Task task2) {
                    return StringUtils.compare(task1.getTask(), task2.getTask(), finalConsiderNumbers, false);
                }
            });
        }

        // Groups projects under their domain with the same two filters. These maps and the domain
        // list are built once here, and every later rebuild reuses them.
        final Map<Domain, List<Project>> domainProjectList = new HashMap<Domain, List<Project>>();
        final ArrayList<Project> projects = DataMediator.INSTANCE.getProjects();
        totalProjectCount = projects.size();
        for (Project project : projects) {
            if (((projectSelected == null) || project.equals(projectSelected)) && (domainSelected == null || project.getDomain().equals(domainSelected))) {
                List<Project> projectList = domainProjectList.get(project.getDomain());
                if (projectList == null) {
                    projectList = new ArrayList<Project>();
                    domainProjectList.put(project.getDomain(), projectList);
                }
                projectList.add(project);
            }
        }
        // Projects within each domain group are sorted by name in the same way.
        for (List<Project> projectList : domainProjectList.values()) {
            final boolean finalConsiderNumbers = considerNumbers;
            Collections.sort(projectList, new Comparator<Project>() {
                @Override
                public int compare(Project project1, Project project2) {
                    return StringUtils.compare(project1.getName(), project2.getName(), finalConsiderNumbers, false);
                }
            });
        }

        // Domains kept by domainSelected. A domain with no project in domainProjectList stays here
        // but is skipped when rows are built.
        final List<Domain> finalDomainList = new ArrayList<Domain>();
        for (Domain domain : DataMediator.INSTANCE.getDomains()) {
            if (domainSelected == null || domain.equals(domainSelected)) {
                finalDomainList.add(domain);
            }
        }
        // Taken after the domainSelected filter, so when a domain is given the total is 1.
        totalDomainCount = finalDomainList.size();
        final boolean finalConsiderNumbers = considerNumbers;
        // Domains are sorted by name, which sets the order in which the domain blocks appear in
        // the list.
        Collections.sort(finalDomainList, new Comparator<Domain>() {
            @Override
            public int compare(Domain domain1, Domain domain2) {
                return StringUtils.compare(domain1.getName(), domain2.getName(), finalConsiderNumbers, false);
            }
        });

        // The header is inflated without a parent because setCustomTitle attaches it to the dialog
        // later.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int customTitleLayoutId = R.layout.list_multiselect_header;
        final View customTitleView = inflater.inflate(customTitleLayoutId, null);

        TextView textViewTitle = customTitleView.findViewById(R.id.textViewTitle);
        textViewTitle.setText(context.getResources().getString(title));

        final CheckBox checkBoxSelectAll = customTitleView.findViewById(R.id.checkbox_select_all);
        final TextView textViewSelectAll = customTitleView.findViewById(R.id.textview_select_all);
        checkBoxShowAllInvisible = customTitleView.findViewById(R.id.checkbox_show_all_invisible);
        imageViewShowAllInvisible = customTitleView.findViewById(R.id.image_show_all_invisible);
        checkBoxShowAllVisible = customTitleView.findViewById(R.id.checkbox_show_all_visible);
        imageViewShowAllVisible = customTitleView.findViewById(R.id.image_show_all_visible);
        checkBoxActiveOnly = customTitleView.findViewById(R.id.checkbox_show_active_only);
        linearLayoutShowActiveOnly = customTitleView.findViewById(R.id.view_show_active_only);
        // Header checkboxes start from the caller's flags; only clicks change them afterwards,
        // through the listeners set further below.
        checkBoxShowAllVisible.setChecked(visibleChecked);
        checkBoxShowAllInvisible.setChecked(invisibleChecked);
        checkBoxActiveOnly.setChecked(activeOnlyChecked);

        // With hiddenOnly the list is already limited to non-NORMAL elements, so the visible and
        // invisible filters are hidden. The active-only row moves left with 5 dp of padding.
        if (hiddenOnly) {
            checkBoxShowAllInvisible.setVisibility(View.GONE);
            imageViewShowAllInvisible.setVisibility(View.GONE);
            checkBoxShowAllVisible.setVisibility(View.GONE);
            imageViewShowAllVisible.setVisibility(View.GONE);
            linearLayoutShowActiveOnly.setGravity(Gravity.LEFT);
            linearLayoutShowActiveOnly.setPadding((int) DisplayUtils.convertDIPtoPixel(context, 5), 0, 0, 0);
        }

        // Initial build at the starting level, with both visibility flags on, the active-only
        // filter on and nothing checked. It only decides whether anything can be listed; the rows
        // are rebuilt with the caller's flags and preselection once the level is applied below.
        final ArrayList<ListElement> elementsToShow = new ArrayList<ListElement>();
        updateListElementsToShow(context, elementsToShow, finalDomainList, domainProjectList, projectTaskList, levelSelectionControl, true, true, true, hiddenOnly, false, false);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!singleSelectionControl) {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        }
        // Cancel runs the optional callback; the builder's button dismisses the dialog either way.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (cancelCallback != null) {
                    cancelCallback.update();
                }
            }
        });

        // The new-element button exists only when a callback is given. The same callback also runs
        // in place of the dialog when the list is empty.
        if (newElementCallback != null) {
            builder.setNeutralButton(R.string.new_element, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    newElementCallback.update();
                }
            });
        }

        // In multi-selection the positive button collects the checked rows and returns them
        // through selectElementsCallback.
        if (!singleSelectionControl) {
            builder.setPositiveButton(R.string.continue_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    applySelection(elementsToShow, context, maxCharactersToShow, selectElementsCallback);
                }
            });
        }

        // The list is empty only when no row survived the initial build. When the active-only
        // filter alone emptied it, a hint row is present and the dialog still opens. For example,
        // at project level a domain whose only project is inactive yields one hint row, not an
        // empty list.
        if (elementsToShow.isEmpty()) {
            if (newElementCallback != null) {
                newElementCallback.update();
            }
            return;
        }

        // Renders every kind of row. Each getView call inflates a new LinearLayout and does not
        // reuse convertView, so each returned row gets fresh listeners bound to its position.
        final ArrayAdapter elementArrayAdapter = new ArrayAdapter<ListElement>(context, R.layout.list_edit_item, elementsToShow) {

            LinearLayout linearLayout;

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                Object data = elementsToShow.get(position).getData();

                linearLayout = new LinearLayout(getContext());

                final String itemName;
                boolean isActive;
                // Stays -1 for hint rows. Otherwise it holds a state code that later chooses the
                // visibility icon.
                int projectOrTaskColor = -1;

                if (data instanceof String) {
                    inflater.inflate(R.layout.list_multiselect_message_item, linearLayout, true);
                    itemName = (String) data;
                    isActive = true;
                } else if (data instanceof Domain) {
                    Domain domain = (Domain) data;
                    // Domain rows also take their state code, but only project and task rows read
                    // it for the icon.
                    projectOrTaskColor = domain.getDomainState().getCode();
                    itemName = DataMediator.INSTANCE.computeDomainName(domain, false);
                    isActive = true;
                    inflater.inflate(R.layout.list_multiselect_domain_item, linearLayout, true);
                } else if (data instanceof Project) {
                    final Project project = (Project) data;
                    projectOrTaskColor = project.getProjectState().getCode();
                    itemName = project.getName();
                    isActive = project.isActive();
                    inflater.inflate(R.layout.list_multiselect_project_item, linearLayout, true);
                } else if (data instanceof Task) {
                    final Task task = (Task) data;
                    // A task in a HIDDEN project takes the project's hidden code, so it gets the
                    // invisible icon even when the task itself is NORMAL.
                    projectOrTaskColor = task.getProject().getProjectState() == ProjectState.HIDDEN ? ProjectState.HIDDEN.getCode() : task.getState().getCode();
                    itemName = task.getTask();
                    isActive = task.isActive();
                    inflater.inflate(R.layout.list_multiselect_task_item, linearLayout, true);
                } else {
                    itemName = "";
                    isActive = true;
                }

                TextView textView = linearLayout.findViewById(R.id.text1);

                // Hint rows carry no checkbox. The select-all controls are hidden, and the row
                // returns before any checkbox code runs.
                if (data instanceof String) {
                    textView.setPadding((int) DisplayUtils.convertDIPtoPixel(context, 10), (int) DisplayUtils.convertDIPtoPixel(context, 10), (int) DisplayUtils.convertDIPtoPixel(context, 10), (int) DisplayUtils.convertDIPtoPixel(context, 10));
                    textView.setTypeface(null, Typeface.ITALIC);
                    textView.setTextColor(Color.GRAY);
                    textView.setText(itemName);
                    textViewSelectAll.setVisibility(View.GONE);
                    checkBoxSelectAll.setVisibility(View.GONE);
                    return linearLayout;
                }

                // In multi-selection select-all is shown again, since an earlier hint row may have
                // hidden it.
                if (!singleSelectionControl) {
                    textViewSelectAll.setVisibility(View.VISIBLE);
                    checkBoxSelectAll.setVisibility(View.VISIBLE);
                    textView.setText(itemName);
                }

                // Inactive projects and tasks are shown in gray italics. Domains and hint rows
                // always count as active here.
                if (!isActive) {
                    textView.setTypeface(null, Typeface.ITALIC);
                    textView.setTextColor(Color.GRAY);
                }

                // A row is selectable only when its type matches the current level. Parent rows of
                // other types are drawn in the accent color, which also overrides the gray of an
                // inactive row.
                boolean elementSelectable = (levelElementSelection == DataMediator.Level.TASK && data instanceof Task) ||
                        (levelElementSelection == DataMediator.Level.PROJECT && data instanceof Project) ||
                        (levelElementSelection == DataMediator.Level.DOMAIN && data instanceof Domain);

                if (!elementSelectable) {
                    textView.setTextColor(context.getResources().getColor(R.color.holo_blue_light_alphaFF));
                }

                final CheckBox checkBox = linearLayout.findViewById(R.id.checkbox_select_item);

                // In single selection, parent rows at task or project level get no visible
                // checkbox, so only rows of the level itself can be picked.
                if (singleSelectionControl && levelElementSelection == DataMediator.Level.TASK && !(data instanceof Task)) {
                    checkBox.setVisibility(View.GONE);
                } else if (singleSelectionControl && levelElementSelection == DataMediator.Level.PROJECT && !(data instanceof Project)) {
                    checkBox.setVisibility(View.GONE);
                } else {
                    // The check state is set before a listener is attached. The view is new, so
                    // this call fires no change event. Attaching the listener first would run
                    // propagation and, in single selection, close the dialog while rows are drawn.
                    checkBox.setChecked(elementsToShow.get(position).isSelected());

                    // Parents with at least one unchecked descendant get a tint list: gray while
                    // enabled and red while disabled. setButtonTintList needs API level 21.
                    boolean showChildDifference = hasUncheckedChildElements(position, elementsToShow, levelElementSelection);
                    if (showChildDifference && Build.VERSION.SDK_INT >= 21) {
                        ColorStateList colorStateList = new ColorStateList(
                                new int[][]{
                                        new int[]{-android.R.attr.state_enabled},
                                        new int[]{android.R.attr.state_enabled}
                                },
                                new int[]{
                                        Color.RED,
                                        Color.GRAY
                                }
                        );
                        checkBox.setButtonTintList(colorStateList);
                    }

                    checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Stores the new state on the row at the bound position, then
                            // propagates it according to the level.
                            ListElement elementClicked = elementsToShow.get(position);
                            elementClicked.setSelected(checkBox.isChecked());

                            boolean parentAdjusted = false;
                            boolean childAdjusted = false;

                            // At project level, a domain pushes its state down to its projects and
                            // a project recomputes its domain. At task level, domains and projects
                            // push down, and tasks and projects recompute their parents, so a
                            // project does both. At domain level nothing propagates.
                            if (levelElementSelection == DataMediator.Level.PROJECT) {
                                if (elementClicked.getData() instanceof Domain) {
                                    childAdjusted = adjustChildElements(elementsToShow, elementClicked, false);
                                } else if (elementClicked.getData() instanceof Project) {
                                    parentAdjusted = adjustParentElements(elementsToShow, elementClicked, false);
                                }
                            } else if (levelElementSelection == DataMediator.Level.TASK) {
                                if (elementClicked.getData() instanceof Domain || elementClicked.getData() instanceof Project) {
                                    childAdjusted = adjustChildElements(elementsToShow, elementClicked, false);
                                }
                                if (elementClicked.getData() instanceof Task || elementClicked.getData() instanceof Project) {
                                    parentAdjusted = adjustParentElements(elementsToShow, elementClicked, false);
                                }
                            }

                            boolean allNormal = true;
                            boolean allNormalOrHidden = true;

                            nextItem:
                            for (ListElement element : elementsToShow) {

                                if (element.getData() instanceof Domain) {
                                    if (((Domain) element.getData()).getDomainState() != DomainState.NORMAL) {
                                        if (((Domain) element.getData()).getDomainState() == DomainState.HIDDEN) {
                                            if (!element.isSelected()) {
                                                allNormalOrHidden = false;
                                            }
                                        }
                                    } else {
                                        if (!element.isSelected()) {
                                            allNormal = false;
                                        }
                                    }
                                } else if (element.getData() instanceof Project) {
                                    if (((Project) element.getData()).getProjectState() != ProjectState.NORMAL) {
                                        if (((Project) element.getData()).getProjectState() == ProjectState.HIDDEN) {
                                            if (!element.isSelected()) {
                                                allNormalOrHidden = false;
                                            }
                                        }
                                    } else {
                                        if (!element.isSelected()) {
                                            allNormal = false;
                                        }
                                    }
                                } else if (element.getData() instanceof Task) {
                                    int projectOrTaskColor = ((Task) element.getData()).getState().getCode();
                                    if (projectOrTaskColor == TaskState.NORMAL.getCode() && ((Task) element.getData()).getProject().getProjectState() == ProjectState.HIDDEN) {
                                        projectOrTaskColor = TaskState.HIDDEN.getCode();
                                    }

                                    if (projectOrTaskColor == TaskState.NORMAL.getCode()) {
                                        if (!element.isSelected()) {
                                            allNormal = false;
                                        }
                                    } else if (projectOrTaskColor == TaskState.HIDDEN.getCode()) {
                                        if (!element.isSelected()) {
                                            allNormalOrHidden = false;
                                        }
                                    }
                                }

                                if (allNormalOrHidden || allNormal) {
                                    continue;
                                } else {
                                    break nextItem;
                                }

                            }
                            // Other rows changed, so the list is redrawn to show their new
                            // checkboxes.
                            if (parentAdjusted || childAdjusted) {
                                notifyDataSetChanged();
                            }

                            // In single selection any change, including an uncheck, collects
                            // whatever is checked now and closes the dialog.
                            if (singleSelectionControl) {
                                applySelection(elementsToShow, context, maxCharactersToShow, selectElementsCallback);
                            }
                        }

                    });
                    // A user click fires the change listener first and then this one. Redrawing
                    // here refreshes the child-difference tint of parent rows even when no other
                    // row changed.
                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            notifyDataSetChanged();
                        }
                    });
                }

                // Sets the label in every mode; in single selection this is the only place it is
                // set.
                textView.setText(itemName);

                // Tapping the label only ever checks the box. On a box that is already checked,
                // setChecked(true) changes nothing and fires no event.
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkBox.setChecked(true);
                    }
                });

                // The visibility icon appears only on rows of the current level. Rows whose state
                // code equals the HIDDEN code get the invisible icon in the accent color, and the
                // others get the visible icon that matches the theme.
                boolean showVisibleState = (data instanceof Project && levelElementSelection == DataMediator.Level.PROJECT) ||
                        (data instanceof Task && levelElementSelection == DataMediator.Level.TASK);
                if (showVisibleState) {
                    ImageView imageViewVisibleState = linearLayout.findViewById(R.id.image_visible_state);
                    if (imageViewVisibleState != null) {
                        if (projectOrTaskColor == ProjectState.HIDDEN.getCode()) {
                            TimeRecorderColors.setDrawableToView(getContext(), imageViewVisibleState, R.drawable.ic_action_invisible, R.color.holo_blue_light_alphaFF);
                        } else {
                            if (TimeRecorderColors.isLightThemeEnabled()) {
                                TimeRecorderColors.setDrawableToView(getContext(), imageViewVisibleState, R.drawable.ic_action_visible_holo_light, R.color.holo_blue_light_alphaFF);
                            } else {
                                TimeRecorderColors.setDrawableToView(getContext(), imageViewVisibleState, R.drawable.ic_action_visible, R.color.holo_blue_light_alphaFF);
                            }
                        }
                        imageViewVisibleState.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        });
                    }
                }

                return linearLayout;
            }

            // Scans the rows after position, which are its descendants up to the next row of the
            // same class or, for a project, the next domain. Returns true at the first unchecked
            // descendant, and false for task rows and for the last row. Example: with rows D1, P1
            // checked, T1 unchecked, P2, the scan for D1 at 0 passes P1 and returns true at T1.
            private boolean hasUncheckedChildElements(int position, ArrayList<ListElement> elementsToShow, DataMediator.Level levelElementSelection) {

                if (elementsToShow != null && elementsToShow.size() > position + 1) {
                    ListElement listElement = elementsToShow.get(position);

                    // no child elements
                    if (listElement.getData() instanceof Task) {
                        return false;
                    }

                    int i = position + 1;
                    nextItem:
                    while (i < elementsToShow.size()) {

                        // children end at the next element of the same or a higher level
                        if (elementsToShow.get(i).getData().getClass().equals(listElement.getData().getClass())) {
                            break nextItem;
                        }
                        if (listElement.getData() instanceof Project && elementsToShow.get(i).getData() instanceof Domain) {
                            break nextItem;
                        }

                        if (elementsToShow.get(i).isSelected()) {
                            i++;
                        } else {
                            return true;
                        }

                    }
                }

                return false;
            }

        };

        // The builder wires this adapter into the dialog's list view. The listener only prints,
        // because each row's own checkbox and label handle its input.
        builder.setAdapter(elementArrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.out.println("SelectElementDialogHelper.onClick");
            }
        });

        alertDialog = builder.create();
        alertDialog.getListView();
        alertDialog.setTitle("DUMMY_TITLE"); // fallback title, replaced by the custom title below

        // The header view replaces the placeholder title and holds the title text, select-all, the
        // filters and the level spinner.
        alertDialog.setCustomTitle(customTitleView);

        // Header icons for the visibility filters; the visible icon is chosen to match the theme.
        TimeRecorderColors.setDrawableToView(context, imageViewShowAllInvisible, R.drawable.ic_action_invisible, R.color.holo_blue_light_alphaFF);
        if (TimeRecorderColors.isLightThemeEnabled()) {
            TimeRecorderColors.setDrawableToView(context, imageViewShowAllVisible, R.drawable.ic_action_visible_holo_light, R.color.holo_blue_light_alphaFF);
        } else {
            TimeRecorderColors.setDrawableToView(context, imageViewShowAllVisible, R.drawable.ic_action_visible, R.color.holo_blue_light_alphaFF);
        }
        // Select-all rebuilds the rows without keeping the selection, so every row becomes checked
        // or unchecked according to allChecked.
        if (!singleSelectionControl) {
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // allChecked keeps the select-all state, so later filter and level rebuilds
                    // set new rows the same way.
                    allChecked = checkBoxSelectAll.isChecked();

                    updateListElementsToShow(context, elementsToShow, finalDomainList, domainProjectList, projectTaskList, levelElementSelection, SelectElementDialogHelper.this.visibleChecked, SelectElementDialogHelper.this.invisibleChecked, SelectElementDialogHelper.this.activeOnlyChecked, hiddenOnly, allChecked, false);

                    elementArrayAdapter.notifyDataSetChanged();
                }
            };
            checkBoxSelectAll.setOnClickListener(listener);
        } else {
            // Single selection has no select-all. The checkbox is hidden here, and the listener,
            // run once right away with a null view, hides its label.
            checkBoxSelectAll.setVisibility(View.GONE);
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    View viewTextSelectAll = customTitleView.findViewById(R.id.textview_select_all);
                    viewTextSelectAll.setVisibility(View.GONE);
                }
            };
            listener.onClick(null);
        }
        // At least one visibility filter stays on: turning off visible while invisible is off
        // turns invisible back on. The rows are then rebuilt with the current checks kept.
        checkBoxShowAllVisible.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SelectElementDialogHelper.this.visibleChecked = checkBoxShowAllVisible.isChecked();

                if (!SelectElementDialogHelper.this.visibleChecked && !SelectElementDialogHelper.this.invisibleChecked) {
                    checkBoxShowAllInvisible.setChecked(true);
                    SelectElementDialogHelper.this.invisibleChecked = checkBoxShowAllInvisible.isChecked();
                }

                updateListElementsToShow(context, elementsToShow, finalDomainList, domainProjectList, projectTaskList, levelElementSelection, SelectElementDialogHelper.this.visibleChecked, SelectElementDialogHelper.this.invisibleChecked, SelectElementDialogHelper.this.activeOnlyChecked, hiddenOnly, allChecked, true);

                // Reapplies the caller's preselection lists with propagation. The level setup
                // below empties those lists once it has applied them, so after that only
                // keepSelection carries checks across the rebuild.
                for (int i = 0; i < elementsToShow.size(); i++) {
                    ListElement listElement = elementsToShow.get(i);

                    boolean selected = domainsSelectedParameter.contains(listElement.getData()) || (projectsSelectedParameter.contains(listElement.getData()) || tasksSelectedParameter.contains(listElement.getData()));
                    if (selected) {
                        listElement.setSelected(true);

                        adjustParentElements(elementsToShow, listElement, false);
                        adjustChildElements(elementsToShow, listElement, false);
                    }
                }

                // Select-all is shown only when there are rows and the dialog allows multiple
                // selection.
                if (elementsToShow.isEmpty()) {
                    textViewSelectAll.setVisibility(View.GONE);
                    checkBoxSelectAll.setVisibility(View.GONE);
                } else {
                    if (!singleSelectionControl) {
                        textViewSelectAll.setVisibility(View.VISIBLE);
                        checkBoxSelectAll.setVisibility(View.VISIBLE);
                    }
                }

                elementArrayAdapter.notifyDataSetChanged();
            }

        });
        // Counterpart of the visible filter: turning off invisible while visible is off turns
        // visible back on. The rows are then rebuilt and the preselection reapplied the same way.
        checkBoxShowAllInvisible.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SelectElementDialogHelper.this.invisibleChecked = checkBoxShowAllInvisible.isChecked();

                if (!SelectElementDialogHelper.this.invisibleChecked && !SelectElementDialogHelper.this.visibleChecked) {
                    checkBoxShowAllVisible.setChecked(true);
                    SelectElementDialogHelper.this.visibleChecked = checkBoxShowAllVisible.isChecked();
                }

                updateListElementsToShow(context, elementsToShow, finalDomainList, domainProjectList, projectTaskList, levelElementSelection, SelectElementDialogHelper.this.visibleChecked, SelectElementDialogHelper.this.invisibleChecked, SelectElementDialogHelper.this.activeOnlyChecked, hiddenOnly, allChecked, true);

                for (int i = 0; i < elementsToShow.size(); i++) {
                    ListElement listElement = elementsToShow.get(i);

                    boolean selected = domainsSelectedParameter.contains(listElement.getData()) || (projectsSelectedParameter.contains(listElement.getData()) || tasksSelectedParameter.contains(listElement.getData()));
                    if (selected) {
                        listElement.setSelected(true);

                        adjustParentElements(elementsToShow, listElement, false);
                        adjustChildElements(elementsToShow, listElement, false);
                    }
                }

                if (elementsToShow.isEmpty()) {
                    textViewSelectAll.setVisibility(View.GONE);
                    checkBoxSelectAll.setVisibility(View.GONE);
                } else {
                    if (!singleSelectionControl) {
                        textViewSelectAll.setVisibility(View.VISIBLE);
                        checkBoxSelectAll.setVisibility(View.VISIBLE);
                    }
                }

                elementArrayAdapter.notifyDataSetChanged();
            }

        });
        // Active-only needs no counterpart check. When this filter empties the list, the rebuild
        // adds a hint row instead.
        checkBoxActiveOnly.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SelectElementDialogHelper.this.activeOnlyChecked = checkBoxActiveOnly.isChecked();

                updateListElementsToShow(context, elementsToShow, finalDomainList, domainProjectList, projectTaskList, levelElementSelection, SelectElementDialogHelper.this.visibleChecked, SelectElementDialogHelper.this.invisibleChecked, SelectElementDialogHelper.this.activeOnlyChecked, hiddenOnly, allChecked, true);

                for (int i = 0; i < elementsToShow.size(); i++) {
                    ListElement listElement = elementsToShow.get(i);

                    boolean selected = domainsSelectedParameter.contains(listElement.getData()) || (projectsSelectedParameter.contains(listElement.getData()) || tasksSelectedParameter.contains(listElement.getData()));
                    if (selected) {
                        listElement.setSelected(true);

                        adjustParentElements(elementsToShow, listElement, false);
                        adjustChildElements(elementsToShow, listElement, false);
                    }
                }

                if (elementsToShow.isEmpty()) {
                    textViewSelectAll.setVisibility(View.GONE);
                    checkBoxSelectAll.setVisibility(View.GONE);
                } else {
                    if (!singleSelectionControl) {
                        textViewSelectAll.setVisibility(View.VISIBLE);
                        checkBoxSelectAll.setVisibility(View.VISIBLE);
                    }
                }

                elementArrayAdapter.notifyDataSetChanged();
            }

        });

        // Level names come from the same string array that getProjectsText uses, and a spinner
        // position is treated as a level code.
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(context, R.array.element_selection_levels, R.layout.spinner);
        if (TimeRecorderColors.isLightThemeEnabled()) {
            spinnerAdapter.setDropDownViewResource(R.layout.spinner_item_holo_light);
        } else {
            spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        }

        // With the level fixed, the caller's flags and preselection are applied here instead of in
        // the spinner listener. The caller's lists are then cleared, as in the spinner listener.
        if (hideLevelSelection) {
            // With a fixed level, the spinner row is hidden and the level field is set before
            // rebuilding, since getView and the listeners read the field.
            View viewLevelSelection = customTitleView.findViewById(R.id.viewSelectionLevel);
            viewLevelSelection.setVisibility(View.GONE);

            this.levelElementSelection = levelSelectionControl;
            updateListElementsToShow(context, elementsToShow, finalDomainList, domainProjectList, projectTaskList, levelSelectionControl, this.visibleChecked, this.invisibleChecked, this.activeOnlyChecked, hiddenOnly, allChecked, true);
            for (int i = 0; i < elementsToShow.size(); i++) {
                ListElement listElement = elementsToShow.get(i);

                boolean selected = domainsSelectedParameter.contains(listElement.getData()) || (projectsSelectedParameter.contains(listElement.getData()) || tasksSelectedParameter.contains(listElement.getData()));
                if (selected) {
                    listElement.setSelected(true);

                    adjustParentElements(elementsToShow, listElement, false);
                    adjustChildElements(elementsToShow, listElement, false);
                }
            }

            domainsSelectedParameter.clear();
            projectsSelectedParameter.clear();
            tasksSelectedParameter.clear();
        } else {

            Spinner spinnerSelectionLevel = customTitleView.findViewById(R.id.elementSelectionLevel);
            spinnerSelectionLevel.setAdapter(spinnerAdapter);
            // The spinner position is the level code; in the listener, valueOf turns the position
            // back into a level.
            spinnerSelectionLevel.setSelection(levelSelectionControl.getCode());
            // Android reports the spinner's initial selection once the spinner is laid out. This
            // listener therefore also performs the first real rebuild with the caller's flags and
            // preselection after show.
            spinnerSelectionLevel.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    levelElementSelection = DataMediator.Level.valueOf(position);
                    updateListElementsToShow(context, elementsToShow, finalDomainList, domainProjectList, projectTaskList, DataMediator.Level.valueOf(position), SelectElementDialogHelper.this.visibleChecked, SelectElementDialogHelper.this.invisibleChecked, SelectElementDialogHelper.this.activeOnlyChecked, hiddenOnly, allChecked, true);
                    // The redraw this requests runs after the handler returns, so the preselection
                    // applied below still appears.
                    elementArrayAdapter.notifyDataSetChanged();

                    for (int i = 0; i < elementsToShow.size(); i++) {
                        ListElement listElement = elementsToShow.get(i);

                        boolean selected = domainsSelectedParameter.contains(listElement.getData()) || (projectsSelectedParameter.contains(listElement.getData()) || tasksSelectedParameter.contains(listElement.getData()));
                        if (selected) {
                            listElement.setSelected(true);

                            adjustParentElements(elementsToShow, listElement, false);
                            adjustChildElements(elementsToShow, listElement, false);
                        }
                    }

                    // The caller's lists are emptied so that a later level change does not
                    // preselect them again; callers must pass modifiable lists.
                    domainsSelectedParameter.clear();
                    projectsSelectedParameter.clear();
                    tasksSelectedParameter.clear();
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // The dialog is shown before the divider lookup, because the divider exists only once the
        // dialog's views are created.
        alertDialog.show();
        // removing the divider between the custom view and the list
        int dividerId = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = alertDialog.findViewById(dividerId);
        // Some themes have no title divider, so the lookup can return null.
        if (divider != null) {
            divider.setVisibility(View.GONE);
        }

    }

    /**
     * Collects the checked rows whose type matches levelElementSelection into the shared lists, in
     * the sorted order of the rows. Parent rows checked only by propagation are skipped because
     * their type does not match. The dialog is dismissed before the callback receives the result,
     * and selectElementsCallback must not be null here.
     */
    private void applySelection(ArrayList<ListElement> elementsToShow, Context context, int maxCharactersToShow, SelectElementsCallback selectElementsCallback) {
        domainsSelected.clear();
        projectsSelected.clear();
        tasksSelected.clear();

        int index = 1;
        while (index < elementsToShow.size() && elementsToShow.get(index).isSelected()) {
            index++;
        }

        for (int i = 0, max = elementsToShow.size(); i < max; i++) {
            if (elementsToShow.get(i).isSelected()) {
                Object data = elementsToShow.get(i).getData();
                if (levelElementSelection == DataMediator.Level.DOMAIN) {
                    if (data instanceof Domain) {
                        domainsSelected.add((Domain) data);
                    }
                }
                if (levelElementSelection == DataMediator.Level.PROJECT) {
                    if (data instanceof Project) {
                        projectsSelected.add((Project) data);
                    }
                }
                if (levelElementSelection == DataMediator.Level.TASK) {
                    if (data instanceof Task) {
                        tasksSelected.add((Task) data);
                    }
                }
            }
        }
        alertDialog.dismiss();
        selectElementsCallback.update(getSelectedProjectResult(context, levelElementSelection.getCode(), domainsSelected, projectsSelected, tasksSelected, maxCharactersToShow));
    }

    /**
     * Copies the clicked row's check state downward. A domain sets each of its project rows and
     * recurses for every project that changed, setting that project's tasks; a project sets its
     * task rows; a task or hint does nothing. reDraw seeds the result, which is true if any row
     * changed. Example: checking D1 while P1 is already checked leaves P1's unchecked tasks as
     * they are. Rows change only in place, so the recursion does not disturb the outer loop.
     */
    private boolean adjustChildElements(ArrayList<ListElement> elementsToShow, ListElement elementClicked, boolean reDraw) {
        ListElement projectSelected = null;
        ListElement domainSelected = null;
        boolean childAdjusted = reDraw;

        if (elementClicked.getData() instanceof Domain) {
            domainSelected = elementClicked;
        } else if (elementClicked.getData() instanceof Project) {
            projectSelected = elementClicked;
        }

        for (ListElement listElement : elementsToShow) {
            if (projectSelected != null && listElement.getData() instanceof Task) {
                if (((Task) listElement.getData()).getProject().equals(projectSelected.getData())) {
                    if (listElement.isSelected() != projectSelected.isSelected()) {
                        listElement.setSelected(projectSelected.isSelected());
                        childAdjusted = true;
                    }
                }
            } else if (domainSelected != null && listElement.getData() instanceof Project) {
                if (((Project) listElement.getData()).getDomain().equals(domainSelected.getData())) {
                    if (listElement.isSelected() != domainSelected.isSelected()) {
                        listElement.setSelected(domainSelected.isSelected());
                        childAdjusted = true;
                        adjustChildElements(elementsToShow, listElement, true);
                    }
                }
            }
        }
        return childAdjusted;
    }

    /**
     * Recomputes the parent of the clicked row: the parent is checked exactly when at least one of
     * its child rows is checked. When the parent changes, the same rule runs for its own parent.
     * Domains have no parent and return reDraw. Example: unchecking T2, the last checked task of
     * P1, unchecks P1, and then D1 as well if no other project of D1 is checked.
     */
    private boolean adjustParentElements(ArrayList<ListElement> elementsToShow, ListElement elementClicked, boolean reDraw) {
        boolean parentAdjusted = reDraw;

        if (elementClicked.getData() instanceof Domain) {
            return parentAdjusted;
        }

        // Stays null when the parent row is not in the list, and then nothing changes.
        ListElement parentElement = null;
        boolean parentSelected = false;

        for (ListElement listElement : elementsToShow) {
            if ((elementClicked.getData() instanceof Project && ((Project) elementClicked.getData()).getDomain().equals(listElement.getData()))
                    || (elementClicked.getData() instanceof Task && ((Task) elementClicked.getData()).getProject().equals(listElement.getData()))) {
                parentElement = listElement;
            }
        }

        // Looks only at children of the parent found above: the tasks of a project parent or the
        // projects of a domain parent.
        childLoop:
        for (ListElement listElement : elementsToShow) {
            if ((listElement.getData() instanceof Task && parentElement != null)
                    && ((Task) listElement.getData()).getProject().equals(parentElement.getData())) {
                if (listElement.isSelected()) {
                    parentSelected = true;
                    break childLoop;
                }
            } else if (listElement.getData() instanceof Project && parentElement != null
                    && ((Project) listElement.getData()).getDomain().equals(parentElement.getData())) {
                if (listElement.isSelected()) {
                    parentSelected = true;
                    break childLoop;
                }
            }
        }

        // The true result is passed on as reDraw, so the recursive call keeps reporting the
        // change.
        if (parentSelected && parentElement != null && !parentElement.isSelected()) {
            parentElement.setSelected(true);
            parentAdjusted = true;
            parentAdjusted = adjustParentElements(elementsToShow, parentElement, parentAdjusted);
        } else if (!parentSelected && parentElement != null && parentElement.isSelected()) {
            parentElement.setSelected(false);
            parentAdjusted = true;
            parentAdjusted = adjustParentElements(elementsToShow, parentElement, parentAdjusted);
        }
        return parentAdjusted;
    }

    /**
     * Rebuilds elementsToShow in place, which is the list the adapter holds. It copies the groups,
     * remembers checked objects when keepSelection is set, clears the list, then adds each
     * surviving domain followed by its filtered projects and, at task level, their filtered tasks.
     * Rows follow the sorted order of domainList and of each group. A hint row is added when the
     * active-only filter left nothing.
     */
    private void updateListElementsToShow(Context context, ArrayList<ListElement> elementsToShow, List<Domain> domainList, Map<Domain, List<Project>> domainProjectList, Map<Project, List<Task>> projectTaskList, DataMediator.Level levelElementSelection, boolean visibleChecked, boolean invisibleChecked, boolean activeOnlyChecked, boolean hiddenOnly, boolean allChecked, boolean keepSelection) {
        // Filtering works on copies, because removeAll here must not shrink the master lists built
        // in showElementSelectionList, which every later rebuild starts from.
        Map<Domain, List<Project>> domainProjectFilteredList = new HashMap<Domain, List<Project>>();
        for (Map.Entry<Domain, List<Project>> entry : domainProjectList.entrySet()) {
            List<Project> projectList = entry.getValue();
            List<Project> tempList = new ArrayList<Project>();
            // At task level, only projects with at least one task in the group map are candidates;
            // at the other levels, all of the domain's projects are.
            if (levelElementSelection == DataMediator.Level.DOMAIN || levelElementSelection == DataMediator.Level.PROJECT) {
                tempList.addAll(projectList);
            } else if (levelElementSelection == DataMediator.Level.TASK) {
                for (Project project : projectList) {
                    List<Task> taskList = projectTaskList.get(project);
                    if (taskList != null && !taskList.isEmpty()) {
                        tempList.add(project);
                    }
                }
            }
            domainProjectFilteredList.put(entry.getKey(), tempList);
        }

        Map<Project, List<Task>> projectTaskFilteredList = new HashMap<Project, List<Task>>();
        for (Map.Entry<Project, List<Task>> entry : projectTaskList.entrySet()) {
            List<Task> tempList = new ArrayList<Task>();
            tempList.addAll(entry.getValue());
            projectTaskFilteredList.put(entry.getKey(), tempList);
        }

        // Checks are remembered by the wrapped object, since the rows themselves are discarded;
        // contains() later matches new rows through equals.
        List<Object> elementsSelected = new ArrayList<Object>();
        if (keepSelection) {
            for (ListElement listElement : elementsToShow) {
                if (listElement.isSelected()) {
                    elementsSelected.add(listElement.getData());
                }
            }
        }

        // The list is cleared only after the old checks have been read from it.
        elementsToShow.clear();

        boolean inactiveElementFound = false;

        domainLoop:
        for (Domain domain : domainList) {
            // A domain without candidate projects is skipped at every level, including domain
            // level.
            List<Project> projectList = domainProjectFilteredList.get(domain);
            if (projectList == null || projectList.isEmpty()) {
                continue domainLoop;
            }

            // Project level: hiddenOnly and an off visible filter drop NORMAL projects, and an off
            // invisible filter drops HIDDEN ones. States other than these two pass both visibility
            // filters.
            if (levelElementSelection == DataMediator.Level.PROJECT) {

                List<Project> projectsRemovalList = new ArrayList<Project>();
                if (hiddenOnly) {
                    for (Project project : projectList) {
                        if (project.getProjectState() == ProjectState.NORMAL) {
                            projectsRemovalList.add(project);
                        }
                    }
                    projectList.removeAll(projectsRemovalList);
                }

                if (!visibleChecked) {
                    projectsRemovalList.clear();
                    for (Project project : projectList) {
                        if (project.getProjectState() == ProjectState.NORMAL) {
                            projectsRemovalList.add(project);
                        }
                    }
                    projectList.removeAll(projectsRemovalList);
                }

                if (!invisibleChecked) {
                    for (Project project : projectList) {
                        if (project.getProjectState() == ProjectState.HIDDEN) {
                            projectsRemovalList.add(project);
                        }
                    }
                    projectList.removeAll(projectsRemovalList);
                }

                // Any inactive project that survived the visibility filters sets
                // inactiveElementFound, whether it is removed or not. This flag later decides
                // whether a hint row replaces an empty list.
                List<Project> projectsInactiveList = new ArrayList<Project>();
                for (Project project : projectList) {
                    if (!project.isActive()) {
                        inactiveElementFound = true;
                    }
                    if (activeOnlyChecked && !project.isActive()) {
                        projectsInactiveList.add(project);
                    }
                }
                projectList.removeAll(projectsInactiveList);

                // A domain with no project left after filtering gets no row.
                if (projectList.isEmpty()) {
                    continue domainLoop;
                }
            } else if (levelElementSelection == DataMediator.Level.TASK) {

                // Task level: filters each project's copied task list in place. hiddenOnly drops
                // NORMAL tasks by their own state only. An off visible filter drops NORMAL tasks
                // of projects that are not HIDDEN, and an off invisible filter drops HIDDEN tasks
                // and every task of a HIDDEN project. For example, a NORMAL task in a HIDDEN
                // project counts as invisible.
                projectLoop:
                for (Project project : projectList) {
                    List<Task> taskList = projectTaskFilteredList.get(project);
                    if (taskList == null || taskList.isEmpty()) {
                        continue projectLoop;
                    }

                    List<Task> tasksRemovalList = new ArrayList<Task>();
                    if (hiddenOnly) {
                        for (Task hiddenTasks : taskList) {
                            if (hiddenTasks.getState() == TaskState.NORMAL) {
                                tasksRemovalList.add(hiddenTasks);
                            }
                        }
                        taskList.removeAll(tasksRemovalList);
                    }

                    if (!visibleChecked) {
                        tasksRemovalList.clear();
                        for (Task visibleTasks : taskList) {
                            if (visibleTasks.getState() == TaskState.NORMAL && visibleTasks.getProject().getProjectState() != ProjectState.HIDDEN) {
                                tasksRemovalList.add(visibleTasks);
                            }
                        }
                        taskList.removeAll(tasksRemovalList);
                    }

                    if (!invisibleChecked) {
                        for (Task invisibleTasks : taskList) {
                            if (invisibleTasks.getState() == TaskState.HIDDEN || invisibleTasks.getProject().getProjectState() == ProjectState.HIDDEN) {
                                tasksRemovalList.add(invisibleTasks);
                            }
                        }
                        taskList.removeAll(tasksRemovalList);
                    }

                    List<Task> tasksInactiveList = new ArrayList<Task>();
                    for (Task inactiveTasks : taskList) {
                        if (!inactiveTasks.isActive()) {
                            inactiveElementFound = true;
                        }
                        if (activeOnlyChecked && !inactiveTasks.isActive()) {
                            tasksInactiveList.add(inactiveTasks);
                        }
                    }
                    taskList.removeAll(tasksInactiveList);

                    projectTaskFilteredList.remove(project);
                    projectTaskFilteredList.put(project, taskList);
                }

                // Stays true while no project of this domain has a task left. Projects whose tasks
                // were all filtered out are removed from the domain's project list, so they get no
                // row.
                boolean hasDomainSelection = true;

                for (Map.Entry<Project, List<Task>> entry : projectTaskFilteredList.entrySet()) {
                    Project project = entry.getKey();
                    if (project.getDomain().equals(domain)) {
                        List<Task> taskList = entry.getValue();
                        if (!taskList.isEmpty()) {
                            hasDomainSelection = false;
                        } else {
                            domainProjectFilteredList.get(project.getDomain()).remove(project);
                        }
                    }
                }
                if (hasDomainSelection) {
                    continue domainLoop;
                }
            }

            // The domain row takes its remembered check only when the level code is at most
            // DOMAIN's. Otherwise it starts from allChecked and is later set by
            // adjustParentElements when a restored child row is added.
            ListElement domainElement = new ListElement(domain);
            boolean domainSelected;
            if (keepSelection && levelElementSelection.getCode() <= DataMediator.Level.DOMAIN.getCode()) {
                domainSelected = elementsSelected.contains(domain);
            } else {
                domainSelected = allChecked;
            }

            domainElement.setSelected(domainSelected);
            elementsToShow.add(domainElement);

            // Project rows follow their domain when the level code is at least PROJECT's.
            if (levelElementSelection.getCode() >= DataMediator.Level.PROJECT.getCode() && projectList != null) {

                projectLoop:
                for (Project project : projectList) {
                    ListElement projectElement = new ListElement(project);
                    boolean projectSelected = false;
                    boolean adjustParent = false;
                    // allChecked takes precedence. Above project level, a project's check is not
                    // restored but derived from its tasks through adjustParentElements; otherwise
                    // a remembered project is restored.
                    if (allChecked || levelElementSelection.getCode() > DataMediator.Level.PROJECT.getCode()) {
                        projectSelected = allChecked;
                    } else if (keepSelection && elementsSelected.contains(project)) {
                        projectSelected = true;
                        adjustParent = true;
                    }

                    projectElement.setSelected(projectSelected);
                    elementsToShow.add(projectElement);

                    // Runs after the row is added, because adjustParentElements finds rows only
                    // inside elementsToShow; the domain row added earlier is then checked.
                    if (adjustParent) {
                        adjustParentElements(elementsToShow, projectElement, false);
                        adjustParent = false;
                    }

                    if (levelElementSelection.getCode() >= DataMediator.Level.TASK.getCode()) {
                        Logger.warning(TAG, "updateListElementsToShow() - project = " + project.getName());
                        List<Task> taskList = projectTaskFilteredList.get(project);
                        if (taskList != null) {
                            Logger.warning(TAG, "updateListElementsToShow() - taskList = " + taskList.size());
                            taskLoop:
                            for (Task task : taskList) {

                                ListElement taskElement = new ListElement(task);
                                boolean taskSelected = false;

                                // Task checks follow the same rule: allChecked first, otherwise a
                                // remembered task is restored.
                                if (allChecked || levelElementSelection.getCode() > DataMediator.Level.TASK.getCode()) {
                                    taskSelected = allChecked;
                                } else if (keepSelection && elementsSelected.contains(task)) {
                                    taskSelected = true;
                                    adjustParent = true;
                                }

                                taskElement.setSelected(taskSelected);
                                elementsToShow.add(taskElement);

                                // Checks the task's project and, through recursion, its domain,
                                // since both rows were already added above.
                                if (adjustParent) {
                                    adjustParentElements(elementsToShow, taskElement, false);
                                }
                            }
                        }

                    }

                }
            }
        }
        // A hint row is added only when the active-only filter alone emptied the list. The message
        // is chosen by the level parameter. At DOMAIN level no hint is added.
        if (activeOnlyChecked && inactiveElementFound && elementsToShow.isEmpty()) {
            if (levelElementSelection == DataMediator.Level.PROJECT) {
                elementsToShow.add(new ListElement(context.getResources().getString(R.string.only_inactive_projects_for_selection)));
            } else if (levelElementSelection == DataMediator.Level.TASK) {
                elementsToShow.add(new ListElement(context.getResources().getString(R.string.only_inactive_tasks_for_selection)));
            }
        }
    }

    /**
     * Stores the given lists in the fields that getProjectsText reads, and wraps them with the
     * summary text and the current filter flags. The summary follows the levelElementSelection
     * field, while the int parameter is only copied into the result. applySelection passes the
     * fields themselves, so the same lists are kept.
     */
    public SelectedElementsResult getSelectedProjectResult(Context context, int levelElementSelection, ArrayList<Domain> domainsSelected, ArrayList<Project> projectsSelected, ArrayList<Task> tasksSelected, int maxCharactersToShow) {

        this.domainsSelected = domainsSelected;
        this.projectsSelected = projectsSelected;
        this.tasksSelected = tasksSelected;
        return new SelectedElementsResult(
                getProjectsText(context, maxCharactersToShow),
                domainsSelected,
                projectsSelected,
                tasksSelected,
                visibleChecked,
                invisibleChecked,
                activeOnlyChecked,
                levelElementSelection
        );
    }

    /**
     * Builds the level name (items 0, 1 and 2 for domain, project and task), then the count in
     * brackets. The count is followed by the 'all' text when it is non-zero and equals the level's
     * total, and by the joined names otherwise. Example: 3 of 10 projects gives the project label,
     * '[3] ' and 'A, B, C'; with 10 of 10 the 'all' text replaces the names. An empty selection
     * ends after '[0] '.
     */
    private String getProjectsText(Context context, int maxCharactersToShow) {
        StringBuilder projectsResultText = new StringBuilder();
        String[] items = context.getResources().getStringArray(R.array.element_selection_levels);

        if (levelElementSelection == DataMediator.Level.TASK) {
            if (tasksSelected.size() > 0 && tasksSelected.size() == totalTaskCount) {
                projectsResultText.append(items[2] + ": [" + tasksSelected.size() + "] ");
                projectsResultText.append(context.getResources().getString(R.string.all));
            } else {
                projectsResultText.append(items[2] + ": [" + tasksSelected.size() + "] ");
                projectsResultText.append(getElementsText(tasksSelected, maxCharactersToShow));
            }
        } else if (levelElementSelection == DataMediator.Level.PROJECT) {
            if (projectsSelected.size() > 0 && projectsSelected.size() == totalProjectCount) {
                projectsResultText.append(items[1] + ": [" + projectsSelected.size() + "] ");
                projectsResultText.append(context.getResources().getString(R.string.all));
            } else {
                projectsResultText.append(items[1] + ": [" + projectsSelected.size() + "] ");
                projectsResultText.append(getElementsText(projectsSelected, maxCharactersToShow));
            }
        } else if (levelElementSelection == DataMediator.Level.DOMAIN) {
            if (domainsSelected.size() > 0 && domainsSelected.size() == totalDomainCount) {
                projectsResultText.append(items[0] + ": [" + domainsSelected.size() + "] ");
                projectsResultText.append(context.getResources().getString(R.string.all));
            } else {
                projectsResultText.append(items[0] + ": [" + domainsSelected.size() + "] ");
                projectsResultText.append(getElementsText(domainsSelected, maxCharactersToShow));
            }
        }
        return projectsResultText.toString();
    }

    /**
     * Joins the names with ', ' and stops once the text reaches maxCharactersToShow, adding '...,
     * '. The final two characters are then cut, and a negative limit means no limit. Example: with
     * limit 5 and the names Alpha and Beta, 'Alpha, ' is 7 long, so '..., ' is added and the
     * result is 'Alpha, ...'. An empty list gives an empty string.
     */
    private static String getElementsText(ArrayList list, int maxCharactersToShow) {

        if (maxCharactersToShow < 0) {
            maxCharactersToShow = Integer.MAX_VALUE;
        }

        StringBuilder text = new StringBuilder(100);
        for (int i = 0, max = list.size(); i < max; i++) {
            // An element that is not a Domain, Project or Task adds only the separator.
            if (list.get(i) instanceof Domain) {
                text.append(((Domain) list.get(i)).getName());
            }
            if (list.get(i) instanceof Project) {
                text.append(((Project) list.get(i)).getName());
            }
            if (list.get(i) instanceof Task) {
                text.append(((Task) list.get(i)).getTask());
            }

            text.append(", ");

            if (text.length() >= maxCharactersToShow && i < max) {
                text.append("..." + ", ");
                break;
            }
        }
        if (text.length() > 2) {
            text.delete(text.length() - 2, text.length());
        }
        return text.toString();
    }

}
