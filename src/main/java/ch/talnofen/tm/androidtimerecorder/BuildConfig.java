package ch.talnofen.tm.androidtimerecorder;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ch.talnofen.pbtm.androidtimerecorder";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "PRD_";
    public static final int VERSION_CODE = 3242;
    public static final String VERSION_NAME = "3.2.42";
}
