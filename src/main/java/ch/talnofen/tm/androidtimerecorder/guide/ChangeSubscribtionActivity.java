/*
 * Shows a themed dialog-style screen with HTML text about changing a subscription, with a close
 * button and a button that opens the app's store listing. onCreate sets the static
 * TimeRecorderActivity.tsOnCreateSupportActivity to the current time and onStop resets it to 0, so
 * the field is non-zero only between those two callbacks; SubscribeActivity and SupportActivity
 * write the same field. Colors come from TimeRecorderColors. The back key is swallowed, and every
 * close, including one triggered by a configuration change, plays the shrink exit animation.
 */
package ch.talnofen.tm.androidtimerecorder.guide;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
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

public class ChangeSubscribtionActivity extends Activity {
    private static final String TAG = "SupportActivity";
    private static final Logger LOG = Logger.getLogger(ChangeSubscribtionActivity.class.getName());

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change delivered to this activity closes the screen instead of laying it
        // out again, and the overridden finish below still plays its exit animation.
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


        setContentView(R.layout.change_subscribtion_screen);

        View mainViewBorder = findViewById(R.id.mainViewBorder);
        mainViewBorder.setBackgroundColor(TimeRecorderColors.getInfoActivityBorderColor());

        View mainViewContent = findViewById(R.id.mainViewContent);
        mainViewContent.setBackgroundColor(TimeRecorderColors.getInfoActivityContentBackgroundColor());

        TextView textViewClose = findViewById(R.id.textViewClose);
        textViewClose.setBackgroundColor(TimeRecorderColors.getInfoActivityButtonBackgroundColor());
        textViewClose.setTextColor(TimeRecorderColors.getInfoActivityButtonForegroundColor());

        TextView textViewVisitMarket = findViewById(R.id.textViewVisitMarket);
        textViewVisitMarket.setBackgroundColor(TimeRecorderColors.getInfoActivityButtonBackgroundColor());
        textViewVisitMarket.setTextColor(TimeRecorderColors.getInfoActivityButtonForegroundColor());

        // In the dark theme the layered drawable replaces the plain content color set above. API
        // 16 (JELLY_BEAN) and later use setBackground, and older releases use the deprecated
        // setBackgroundDrawable.
        if (!TimeRecorderColors.isLightThemeEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                mainViewContent.setBackground(getResources().getDrawable(R.drawable.layered_drawable));
            } else {
                //noinspection deprecation
                mainViewContent.setBackgroundDrawable(getResources().getDrawable(R.drawable.layered_drawable));
            }
        }

        WebView webViewChangeSubscription = findViewById(R.id.webViewChangeSubscription);

        String changeSubscription = getResources().getString(R.string.subscribe_ChangeSubscription);


        // The string resource is HTML that holds the tokens LINK_COLOR and FOREGROUND_COLOR.
        // String.replace swaps every occurrence for the theme's color strings, so text and links
        // follow the current theme.
        changeSubscription = changeSubscription
                .replace("LINK_COLOR", TimeRecorderColors.getInfoActivityHtmlContentLinkColor());

        changeSubscription = changeSubscription
                .replace("FOREGROUND_COLOR", TimeRecorderColors.getInfoActivityHtmlContentForegroundColor());


        // Loaded with empty base and history URLs. The transparent background set below lets the
        // content color or the layered drawable show through the page.
        webViewChangeSubscription.loadDataWithBaseURL("", changeSubscription, "text/html", "UTF-8", "");
        webViewChangeSubscription.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
        webViewChangeSubscription.setBackgroundColor(Color.TRANSPARENT);

        LinearLayout linearLayoutClose = findViewById(R.id.linearLayoutClose);
        linearLayoutClose.setBackgroundDrawable(getResources().getDrawable(R.drawable.welcome_close_button_selector_blue));

        textViewClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Opens the store page through an ACTION_VIEW intent with a market URI. It sets result
        // code 137 before finishing so the calling activity receives that code in
        // onActivityResult.
        textViewVisitMarket.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ch.talnofen.pbtm.androidtimerecorder")));
                setResult(137);
                finish();
            }
        });
    }


    @Override
    protected void onStop() {
        super.onStop();

        // The reset happens on stop, not on destroy, so the timestamp is cleared as soon as the
        // screen is no longer visible.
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
        // runs. The screen closes only through its buttons or a configuration change.
        if (keyCode == KeyEvent.KEYCODE_BACK) {


            return true;
        } else {


            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void finish() {
        super.finish();

        // Runs after super.finish(), where the platform expects it. 0 gives the screen underneath
        // no enter animation while this one leaves with the shrink animation.
        overridePendingTransition(0, R.anim.shrink_100_0);

    }
}
