/*
 * Shows a thank-you screen with HTML content, a checkbox and a close button, or finishes at once
 * when DataMediator reports tips as disabled. Like the other guide screen, it stores a creation
 * timestamp in TimeRecorderActivity, which onStop and the early exit reset to 0. Pressing the
 * button saves a "SuppressThanksMenu" flag in the "TimeRecorderActivity" preferences when the
 * checkbox is ticked, and then closes the screen. The back key's key-up is swallowed, and a
 * configuration change that reaches this activity closes it.
 */
package ch.talnofen.tm.androidtimerecorder.guide;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.talnofen.tm.androidtimerecorder.DataMediator;
import ch.talnofen.tm.androidtimerecorder.R;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderColors;
import ch.talnofen.tm.androidtimerecorder.util.SharedPreferencesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ThanksActivity extends Activity {

	private static final String TAG = "ThanksActivity";
	
	private static final Logger LOG = Logger.getLogger(ThanksActivity.class.getName());
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Whenever this callback runs, the screen closes instead of adapting its layout.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	TimeRecorderActivity.tsOnCreateThanksActivity = System.currentTimeMillis();
    	LOG.log(Level.INFO, "[STPRZ] - onCreate(): TimeRecorderActivity.tsOnCreateThanksActivity = "
				+ TimeRecorderActivity.tsOnCreateThanksActivity);

		// With tips disabled the screen closes at once without any content. onStop is not called
		// then, so the timestamp above is reset here.
		if (!DataMediator.INSTANCE.isShowTipsEnabled()) {
			TimeRecorderActivity.tsOnCreateThanksActivity = 0L;
			finish();
			return;
		}

		setContentView(R.layout.thanks_screen);

		// Final because the click listener reads its checked state when the button is pressed.
		final CheckBox checkBox = findViewById(R.id.checkBoxHideMenuItem);
		checkBox.setTextColor(TimeRecorderColors.getInfoActivityContentForegroundColor());

		View mainViewBorder = findViewById(R.id.mainViewBorder);
		mainViewBorder.setBackgroundColor(TimeRecorderColors.getInfoActivityBorderColor());

		View mainViewContent = findViewById(R.id.mainViewContent);
		mainViewContent.setBackgroundColor(TimeRecorderColors.getInfoActivityContentBackgroundColor());

        final TextView textViewVisitMarket = findViewById(R.id.textViewVisitMarket);
        textViewVisitMarket.setBackgroundColor(TimeRecorderColors.getInfoActivityButtonBackgroundColor());
        textViewVisitMarket.setTextColor(TimeRecorderColors.getInfoActivityButtonForegroundColor());

		// In the dark theme the layered drawable replaces the flat content color, using
		// setBackground on API 16 and later.
		if (!TimeRecorderColors.isLightThemeEnabled()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				//noinspection deprecation
				mainViewContent.setBackground(getResources().getDrawable(R.drawable.layered_drawable));
			} else {
				//noinspection deprecation
				mainViewContent.setBackgroundDrawable(getResources().getDrawable(R.drawable.layered_drawable));
			}
		}

		WebView webViewContent = findViewById(R.id.webViewContent);
		// The HTML string resource contains the placeholder tokens LINK_COLOR and
		// FOREGROUND_COLOR, and every occurrence is replaced with the theme's color string before
		// loading.
		String str = getResources().getString(R.string.thanks_content);
		str = str.replace("LINK_COLOR", TimeRecorderColors.getInfoActivityHtmlContentLinkColor());
		str = str.replace("FOREGROUND_COLOR", TimeRecorderColors.getInfoActivityHtmlContentForegroundColor());
		// The content is loaded with an empty base URL and an empty history URL.
		webViewContent.loadDataWithBaseURL("", str, "text/html", "UTF-8", "");
		// A fully transparent WebView lets the content background set above show through.
		webViewContent.setBackgroundColor(0x00000000);
		webViewContent.getSettings().setTextSize(WebSettings.TextSize.SMALLER);

		// The close row gets its selector background through setBackgroundDrawable on every API
		// level.
		@SuppressWarnings("deprecation")
		Drawable bgCloseBtn = getResources().getDrawable(R.drawable.welcome_close_button_selector_blue);
		LinearLayout linearLayoutClose = findViewById(R.id.linearLayoutClose);
		linearLayoutClose.setBackgroundDrawable(bgCloseBtn);

        textViewVisitMarket.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The flag is written only when the box is ticked, so leaving it unticked never
                // clears an earlier true. The screen finishes either way.
                if (checkBox.isChecked()) {
                    SharedPreferences.Editor prefs = getSharedPreferences("TimeRecorderActivity", Activity.MODE_PRIVATE).edit();
                    prefs.putBoolean("SuppressThanksMenu", true);
                    SharedPreferencesUtil.applyOrCommit(prefs);
                }

                finish();
            }
        });
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Clears the timestamp set in onCreate when the screen is stopped after showing its
		// content.
		TimeRecorderActivity.tsOnCreateThanksActivity = 0L;
		LOG.log(Level.INFO, "[STPRZ] - onStop(): TimeRecorderActivity.tsOnCreateThanksActivity = "
				+ TimeRecorderActivity.tsOnCreateThanksActivity);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// The back key's key-up is consumed here and never reaches the default handling,
				// so the screen is left through the button or a configuration change.
				return true;
			default:
				return super.onKeyUp(keyCode, event);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void finish() {
		super.finish();
		
		// Called after super.finish() so that every exit plays the shrink animation with no enter
		// animation.
		overridePendingTransition(0, R.anim.shrink_100_0);
	}
}
