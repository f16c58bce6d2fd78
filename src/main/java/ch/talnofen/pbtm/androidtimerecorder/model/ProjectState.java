/*
 * Lists project states NORMAL and HIDDEN with int codes 0 and 1; valueOf(int) maps a code back and
 * throws IllegalArgumentException for any other value.
 */
package ch.talnofen.pbtm.androidtimerecorder.model;

public enum ProjectState
{
  NORMAL(0), HIDDEN(1);

  private int code;

  ProjectState(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  public static ProjectState valueOf(int code) {
    switch (code) {
      case 0:
        return NORMAL;
      case 1:
        return HIDDEN;
      default: throw new IllegalArgumentException("project state " + code + " does not exist.");
    }
  }
}
