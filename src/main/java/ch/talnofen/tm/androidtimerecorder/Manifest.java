/*
 * Holds custom permission names as string constants for code that requests or checks them.
 */
package ch.talnofen.tm.androidtimerecorder;

public final class Manifest {

    /**
     * Nested lowercase class so the constants are referenced as Manifest.permission.NAME.
     */
    public static final class permission {

        public static final String C2D_MESSAGE = "ch.talnofen.pbtm.androidtimerecorder.permission.C2D_MESSAGE";
        public static final java.lang.String LISTEN_EVENT = "ch.talnofen.pbtm.androidtimerecorder.LISTEN_EVENT";
        public static final java.lang.String READ_DATA = "ch.talnofen.pbtm.androidtimerecorder.READ_DATA";
        public static final java.lang.String WRITE_DATA = "ch.talnofen.pbtm.androidtimerecorder.WRITE_DATA";

    }
}
