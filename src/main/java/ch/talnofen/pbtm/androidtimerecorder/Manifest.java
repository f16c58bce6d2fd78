/*
 * Holds the app's custom permission names as string constants, grouped under a nested permission
 * class for code that declares or checks them.
 */
package ch.talnofen.pbtm.androidtimerecorder;

public final class Manifest {
    public static final class permission {
        public static final String LISTEN_EVENT = "ch.talnofen.pbtm.androidtimerecorder.LISTEN_EVENT";
        public static final String READ_DATA = "ch.talnofen.pbtm.androidtimerecorder.READ_DATA";
        public static final String WRITE_DATA = "ch.talnofen.pbtm.androidtimerecorder.WRITE_DATA";
    }
}
