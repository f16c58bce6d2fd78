package ch.talnofen.tm.androidtimerecorder.logging;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll view around the log text, inflated from the log layout.
 */
public class ScrollPane extends ScrollView {

    public ScrollPane(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
