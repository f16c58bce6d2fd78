/*
 * Shows the release notes as themed HTML in a WebView, unless tips are switched off in
 * DataMediator; in that case the screen closes straight from onCreate. The caller passes a release
 * code in the intent extras under KEY_RELEASE_CODE. The market-styled button stores that code in
 * the "TimeRecorderActivity" shared preferences as "ReleasenotesVersion" and then closes the
 * screen. TimeRecorderActivity.tsOnCreateReleaseNotesActivity holds the creation time while the
 * screen lives and is 0 otherwise. Back is ignored, a delivered configuration change closes the
 * screen, and every close plays the shrink exit animation.
 */
package ch.talnofen.tm.androidtimerecorder.guide;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.talnofen.tm.androidtimerecorder.DataMediator;
import ch.talnofen.tm.androidtimerecorder.R;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderColors;
import ch.talnofen.tm.androidtimerecorder.util.SharedPreferencesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ReleaseNotesActivity extends Activity {
    public static final String KEY_RELEASE_CODE = "ReleaseCode";
    public static final String KEY_RELEASE_TEXT = "ReleaseText";

    private TextView textViewClose;
    private Bundle bundle;
    /**
     * Read once in onCreate from the extras and written to preferences when the button is tapped.
     */
    private int releaseCode;

    private static final String TAG = "ReleaseNotesActivity";
    private static final Logger LOG = Logger.getLogger(ReleaseNotesActivity.class.getName());

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The screen closes instead of laying itself out again, and the finish override below
        // supplies the exit animation.
        finish();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Holds the creation time while open and is reset to 0 in onStop, or in the tips check
        // below, which closes the screen before it is started.
        TimeRecorderActivity.tsOnCreateReleaseNotesActivity = System.currentTimeMillis();
        LOG.log(Level.INFO, "[STPRZ] - onCreate(): TimeRecorderActivity.tsOnCreateReleaseNotesActivity = " + TimeRecorderActivity.tsOnCreateReleaseNotesActivity);

        boolean showTips = DataMediator.INSTANCE.isShowTipsEnabled();
        if (!showTips) {
            // With tips disabled the screen closes and the method returns before any layout,
            // colors, extras or listeners are set up.
            TimeRecorderActivity.tsOnCreateReleaseNotesActivity = 0;
            finish();
            return;
        }

        setContentView(R.layout.release_notes_screen);

        View mainViewBorder = findViewById(R.id.mainViewBorder);
        mainViewBorder.setBackgroundColor(TimeRecorderColors.getInfoActivityBorderColor());

        View mainViewContent = findViewById(R.id.mainViewContent);
        mainViewContent.setBackgroundColor(TimeRecorderColors.getInfoActivityContentBackgroundColor());

        TextView textViewVisitMarket = findViewById(R.id.textViewVisitMarket);
        textViewVisitMarket.setBackgroundColor(TimeRecorderColors.getInfoActivityButtonBackgroundColor());
        textViewVisitMarket.setTextColor(TimeRecorderColors.getInfoActivityButtonForegroundColor());

        // In the dark theme the layered drawable replaces the content color set above. API 16 and
        // later use setBackground, and older releases use the deprecated setBackgroundDrawable.
        if (!TimeRecorderColors.isLightThemeEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                mainViewContent.setBackground(getResources().getDrawable(R.drawable.layered_drawable));
            } else {
                //noinspection deprecation
                mainViewContent.setBackgroundDrawable(getResources().getDrawable(R.drawable.layered_drawable));
            }

        }

        TextView textViewSupportTitle = findViewById(R.id.
                textViewReleaseNotesTitle);
        // The title takes the plain content foreground color, while the HTML below gets its colors
        // through token replacement.
        textViewSupportTitle.setTextColor(TimeRecorderColors.getInfoActivityContentForegroundColor());

        WebView webViewReleaseNotes = findViewById(R.id.webViewContent);

        String releaseNotes = getResources().getString(R.string.release_notes);
        // Every LINK_COLOR and FOREGROUND_COLOR token in the HTML resource is swapped for the
        // theme's color strings before loading.
        releaseNotes = releaseNotes.replace("LINK_COLOR", TimeRecorderColors.getInfoActivityHtmlContentLinkColor());
        releaseNotes = releaseNotes.replace("FOREGROUND_COLOR", TimeRecorderColors.getInfoActivityHtmlContentForegroundColor());

        // Loaded with empty base and history URLs. The transparent background lets the themed
        // content background show behind the text.
        webViewReleaseNotes.loadDataWithBaseURL("", releaseNotes, "text/html", "UTF-8", "");
        webViewReleaseNotes.setBackgroundColor(Color.TRANSPARENT);
        webViewReleaseNotes.getSettings().setTextSize(WebSettings.TextSize.SMALLER);

        bundle = getIntent().getExtras();
        // getInt yields 0 when KEY_RELEASE_CODE is absent from the extras, and that 0 is then what
        // the button stores.
        releaseCode = bundle.getInt(KEY_RELEASE_CODE);


        LinearLayout linearLayoutClose = findViewById(R.id.linearLayoutClose);
        linearLayoutClose.setBackgroundDrawable(getResources().getDrawable(R.drawable.welcome_close_button_selector_blue));
        textViewVisitMarket.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // remember which release notes have been shown
                SharedPreferences userPrefs = getSharedPreferences("TimeRecorderActivity", MODE_PRIVATE);
                SharedPreferences.Editor settings = userPrefs.edit();
                // Uses the field captured in onCreate, so an intent carrying ReleaseCode 42 leaves
                // ReleasenotesVersion at 42.
                settings.putInt("ReleasenotesVersion", releaseCode);
                // Saves the edit through SharedPreferencesUtil before the screen closes.
                SharedPreferencesUtil.applyOrCommit(settings);


                finish();
            }
        });


    }


    @Override
    protected void onStop() {
        super.onStop();

        // Clearing it on stop keeps the field at 0 whenever the screen is not visible.
        TimeRecorderActivity.tsOnCreateReleaseNotesActivity = 0;
        LOG.log(Level.INFO, "[STPRZ] - onStop(): TimeRecorderActivity.tsOnCreateReleaseNotesActivity = " + TimeRecorderActivity.tsOnCreateReleaseNotesActivity);
    }

    /**
     * Backbutton deaktivieren
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning true consumes the back key's key-up, so Activity's default back handling never
        // runs. Only the button or a configuration change closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {


            return true;
        } else {


            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void finish() {
        super.finish();

        // Runs after super.finish(), where the platform expects it. It gives no enter animation to
        // the screen underneath and a shrinking exit to this one.
        overridePendingTransition(0, R.anim.shrink_100_0);
    }
}
