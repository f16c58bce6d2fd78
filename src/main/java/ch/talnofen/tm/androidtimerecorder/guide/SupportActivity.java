/*
 * Shows the support screen: two HTML texts in WebViews, colored from TimeRecorderColors, and one
 * button that closes it. Like SubscribeActivity and ChangeSubscribtionActivity, it writes
 * TimeRecorderActivity.tsOnCreateSupportActivity, setting it to the current time in onCreate and
 * back to 0 in onStop. Back is ignored, a delivered configuration change closes the screen, and
 * every close plays the shrink exit animation.
 */
package ch.talnofen.tm.androidtimerecorder.guide;

import android.app.Activity;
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

import ch.talnofen.tm.androidtimerecorder.R;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderColors;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SupportActivity extends Activity {
    private static final String TAG = "SupportActivity";
    private static final Logger LOG = Logger.getLogger(SupportActivity.class.getName());


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change delivered to this activity closes it rather than laying it out
        // again, and the finish override still animates the exit.
        finish();
    }


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Wall-clock milliseconds; onStop resets the same static to 0.
        TimeRecorderActivity.tsOnCreateSupportActivity = System.currentTimeMillis();
        LOG.log(Level.INFO, "[STPRZ] - onCreate(): TimeRecorderActivity.tsOnCreateSupportActivity = "
                + TimeRecorderActivity.tsOnCreateSupportActivity);

        setContentView(R.layout.supportgleeo_screen);

        View mainViewBorder = findViewById(R.id.mainViewBorder);
        mainViewBorder.setBackgroundColor(TimeRecorderColors.getInfoActivityBorderColor());

        View mainViewContent = findViewById(R.id.mainViewContent);
        mainViewContent.setBackgroundColor(TimeRecorderColors.getInfoActivityContentBackgroundColor());

        TextView textViewVisitMarket = findViewById(R.id.textViewVisitMarket);
        textViewVisitMarket.setBackgroundColor(TimeRecorderColors.getInfoActivityButtonBackgroundColor());
        textViewVisitMarket.setTextColor(TimeRecorderColors.getInfoActivityButtonForegroundColor());

        // In the dark theme the layered drawable replaces the content color set above. API 16 and
        // later use setBackground, and older releases use setBackgroundDrawable.
        if (!TimeRecorderColors.isLightThemeEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                mainViewContent.setBackground(getResources().getDrawable(R.drawable.layered_drawable));
            } else {
                //noinspection deprecation
                mainViewContent.setBackgroundDrawable(getResources().getDrawable(R.drawable.layered_drawable));
            }

        }

        WebView webViewSupport1 = findViewById(R.id.webViewContent1);

        java.lang.String supportText = getResources().getString(R.string.support_content1);
        // Every LINK_COLOR and FOREGROUND_COLOR token in the HTML resource is replaced with the
        // theme's color strings, so the text and links match the theme.
        supportText = supportText.replace("LINK_COLOR", TimeRecorderColors.getInfoActivityHtmlContentLinkColor());
        supportText = supportText.replace("FOREGROUND_COLOR", TimeRecorderColors.getInfoActivityHtmlContentForegroundColor());

        // Loaded with empty base and history URLs. The transparent background below lets the
        // themed content background show through.
        webViewSupport1.loadDataWithBaseURL("", supportText, "text/html", "UTF-8", "");

        webViewSupport1.setBackgroundColor(Color.TRANSPARENT);
        webViewSupport1.getSettings().setTextSize(WebSettings.TextSize.SMALLER);


        WebView webViewSupport2 = findViewById(R.id.webViewContent2);

        // The second text goes through the same token replacement, loading and styling as the
        // first.
        java.lang.String support2Text = getResources().getString(R.string.support_content2);
        support2Text = support2Text.replace("LINK_COLOR", TimeRecorderColors.getInfoActivityHtmlContentLinkColor());
        support2Text = support2Text.replace("FOREGROUND_COLOR", TimeRecorderColors.getInfoActivityHtmlContentForegroundColor());

        webViewSupport2.loadDataWithBaseURL("", support2Text, "text/html", "UTF-8", "");
        webViewSupport2.setBackgroundColor(Color.TRANSPARENT);
        webViewSupport2.getSettings().setTextSize(WebSettings.TextSize.SMALLER);


        LinearLayout linearLayoutClose = findViewById(R.id.linearLayoutClose);
        linearLayoutClose.setBackgroundDrawable(getResources().getDrawable(R.drawable.welcome_close_button_selector_blue));

        // Closes the screen without setting a result; apart from a configuration change, this
        // button is the only way out.
        textViewVisitMarket.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                finish();


            }
        });


    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Cleared on stop, so the shared field reads 0 once this screen is no longer visible.
        TimeRecorderActivity.tsOnCreateSupportActivity = 0;
        LOG.log(Level.INFO, "[STPRZ] - onStop(): TimeRecorderActivity.tsOnCreateSupportActivity = "
                + TimeRecorderActivity.tsOnCreateSupportActivity);
    }

    /**
     * Backbutton deaktivieren
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning true consumes the back key's key-up, so Activity's default back handling never
        // runs.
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
