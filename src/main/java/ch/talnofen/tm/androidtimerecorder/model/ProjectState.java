/*
 * Visibility state of a project, with a fixed int code per constant. getCode and the int overload
 * of valueOf convert both ways, and any other code throws IllegalArgumentException.
 */
package ch.talnofen.tm.androidtimerecorder.model;

public enum ProjectState {

    NORMAL(0), HIDDEN(1);

    private int code;

    ProjectState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ProjectState valueOf(int code) {
        // CHECKSTYLE IGNORE MagicNumber FOR NEXT 8 LINES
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
