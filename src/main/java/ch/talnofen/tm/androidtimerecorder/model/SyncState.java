/*
 * Sync state of a project or task, with a fixed int code per constant. valueOf(int) is the inverse
 * of getCode and overloads the String valueOf that every enum has. It throws
 * IllegalArgumentException for codes outside 0 to 3.
 */
package ch.talnofen.tm.androidtimerecorder.model;

public enum SyncState {

    NORMAL(0), NO_SYNC_DELETED(1), SYNCED(2), NO_SYNC_LOCAL_ONLY(3);

    private int code;

    SyncState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static SyncState valueOf(int code) {
        // CHECKSTYLE IGNORE MagicNumber FOR NEXT 10 LINES
        switch (code) {
            case 0:
                return NORMAL;
            case 1:
                return NO_SYNC_DELETED;
            case 2:
                return SYNCED;
            case 3:
                return NO_SYNC_LOCAL_ONLY;
            default:
                throw new IllegalArgumentException("sync state " + code + " does not exist.");
        }
    }

}
