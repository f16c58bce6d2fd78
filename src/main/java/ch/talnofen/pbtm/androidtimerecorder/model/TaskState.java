/*
 * Lists task states NORMAL and HIDDEN with codes 0 and 1; valueOf(int) turns a code back into a
 * state and throws IllegalArgumentException for unknown codes.
 */
package ch.talnofen.pbtm.androidtimerecorder.model;

public enum TaskState
{
  NORMAL(0), HIDDEN(1);

  private int code;

  TaskState(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  public static TaskState valueOf(int code) {
    switch (code) {
      case 0:
        return NORMAL;
      case 1:
        return HIDDEN;
      default: throw new IllegalArgumentException("task state " + code + " does not exist.");
    }
  }
}
