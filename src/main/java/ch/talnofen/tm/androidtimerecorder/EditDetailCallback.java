/*
 * Carries a fixed list position and receives an edited detail string through update.
 */
package ch.talnofen.tm.androidtimerecorder;

public abstract class EditDetailCallback {

  int position;

  public EditDetailCallback(int position) {
    this.position = position;
  }

  public int getPosition() {
    return position;
  }

  abstract void update(String detail);

}
