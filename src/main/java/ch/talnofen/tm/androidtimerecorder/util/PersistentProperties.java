package ch.talnofen.tm.androidtimerecorder.util;

/**
 * Keys for persistent properties.
 */
public class PersistentProperties {

    /**
     * Property, if a recording is currently running.
     */
    public static final String RECORDING = "recording";

    /**
     * Property, for the running recording for the domain name.
     */
    public static final String RECORDING_DOMAIN_NAME = "recordingDomainName";

    /**
     * Property, for the running recording for the project title.
     */
    public static final String RECORDING_PROJECT_NAME = "recordingProjectTitle";

    /**
     * Property, for the running recording for the task name.
     */
    public static final String RECORDING_TASK_NAME = "recordingTaskName";

    /**
     * Property, for the start time of the running recording.
     */
    public static final String RECORDING_START = "recordingStart";
}
