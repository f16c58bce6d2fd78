/*
 * Maps the two domain visibility states to stable integer codes and back. valueOf(int) throws
 * IllegalArgumentException for any code other than 0 or 1.
 */
package ch.talnofen.tm.androidtimerecorder.model;

public enum DomainState {

    NORMAL(0), HIDDEN(1);

    private int code;

    private DomainState(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static DomainState valueOf(final int code) {
        switch (code) {
            case 0:
                return NORMAL;
            case 1:
                return HIDDEN;
            default:
                throw new IllegalArgumentException("project state " + code + " does not exist.");
        }
    }
}
