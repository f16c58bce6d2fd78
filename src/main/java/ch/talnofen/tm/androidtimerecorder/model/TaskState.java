/*
 * Visibility state of a task, with a fixed int code per constant; Task.compareTo sorts NORMAL
 * tasks first. valueOf(int) maps 0 and 1 back to constants and throws IllegalArgumentException for
 * anything else.
 */
package ch.talnofen.tm.androidtimerecorder.model;

public enum TaskState {

    NORMAL(0), HIDDEN(1);

    private int code;

    TaskState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static TaskState valueOf(int code) {
        // CHECKSTYLE IGNORE MagicNumber FOR NEXT 8 LINES
        switch (code) {
            case 0:
                return NORMAL;
            case 1:
                return HIDDEN;
            default:
                throw new IllegalArgumentException("task state " + code + " does not exist.");
        }
    }

}
