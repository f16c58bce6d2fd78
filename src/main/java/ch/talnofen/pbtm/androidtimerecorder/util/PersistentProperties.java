/*
 * Key names shared by code that stores and reads the recording state: whether recording is active,
 * its start, and the project title and task name.
 */
package ch.talnofen.pbtm.androidtimerecorder.util;

public class PersistentProperties {

    public static final String RECORDING = "recording";
    public static final String RECORDING_START = "recordingStart";
    public static final String RECORDING_PROJECT_TITLE = "recordingProjectTitle";
    public static final String RECORDING_TASK_NAME = "recordingTaskName";

}
