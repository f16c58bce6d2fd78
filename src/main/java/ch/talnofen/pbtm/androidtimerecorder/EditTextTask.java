/*
 * Subclasses AutoCompleteTextView without adding behaviour; each constructor only passes its
 * arguments to the matching superclass constructor, so the view can be built in code or inflated
 * from XML.
 */
package ch.talnofen.pbtm.androidtimerecorder;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class EditTextTask extends AutoCompleteTextView {

  public EditTextTask(Context context) {
    super(context);
  }

  public EditTextTask(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public EditTextTask(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
}
