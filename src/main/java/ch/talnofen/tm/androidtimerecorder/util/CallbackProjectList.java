/*
 * Callback that receives the list of selected projects.
 */
package ch.talnofen.tm.androidtimerecorder.util;

import ch.talnofen.tm.androidtimerecorder.model.Project;

import java.util.List;

public interface CallbackProjectList {

    void setProjectsSelected(List<Project> projects);

}
