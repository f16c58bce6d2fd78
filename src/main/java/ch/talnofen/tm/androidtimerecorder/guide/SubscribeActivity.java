/*
 * Lets the user pick one of three subscription paths, each described by HTML text in its own
 * WebView beside a radio button. When the close button is tapped, the pick is reported to the
 * caller as an activity result. Tapping the first or third WebView without dragging checks its
 * radio button. The touch is judged by the vertical distance from down to up, measured in a task
 * posted to the enclosing ScrollView. Like SupportActivity and ChangeSubscribtionActivity, it sets
 * TimeRecorderActivity.tsOnCreateSupportActivity in onCreate and clears it in onStop. The back key
 * is swallowed, and each finish plays the shrink exit animation.
 */
package ch.talnofen.tm.androidtimerecorder.guide;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.talnofen.tm.androidtimerecorder.R;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderColors;
import ch.talnofen.tm.androidtimerecorder.util.DisplayUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SubscribeActivity extends Activity {
    private static final String TAG = "SupportActivity";
    private static final Logger LOG = Logger.getLogger(SubscribeActivity.class.getName());


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Wall-clock milliseconds in the static shared with the other guide screens; onStop resets
        // it to 0.
        TimeRecorderActivity.tsOnCreateSupportActivity = System.currentTimeMillis();
        LOG.log(Level.INFO, "[STPRZ] - onCreate(): TimeRecorderActivity.tsOnCreateSupportActivity = "
                + TimeRecorderActivity.tsOnCreateSupportActivity);

        setContentView(R.layout.subscribe_screen);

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

        // The three choices are final so the listeners below can read them. Which one is checked
        // decides the result code on close.
        final RadioButton radioButtonWebNew = findViewById(R.id.radioNewSubscriptionWeb);
        final RadioButton radioButtonWebChange = findViewById(R.id.radioExistingSubscriptionWeb);
        final RadioButton radioButtonGooglePlayNew = findViewById(R.id.radioNewGooglePlaySubscription);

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

        // Final so the touch listeners can post to it and scroll it.
        final ScrollView scrollView = findViewById(R.id.scrollView);

        WebView webViewSubscribeWeb = findViewById(R.id.webViewChangeSubscription);

        // Each of the three texts gets the same treatment. The LINK_COLOR and FOREGROUND_COLOR
        // tokens in its HTML resource are replaced with the theme's color strings. The page is
        // then loaded with empty base and history URLs, shown in a smaller font and drawn on a
        // transparent background so the screen background shows through.
        String subscribeWebNewSubscriptionText = getResources().getString(R.string.subscribe_NewSubscriptionWeb);

        subscribeWebNewSubscriptionText = subscribeWebNewSubscriptionText
                .replace("LINK_COLOR", TimeRecorderColors.getInfoActivityHtmlContentLinkColor());

        subscribeWebNewSubscriptionText = subscribeWebNewSubscriptionText
                .replace("FOREGROUND_COLOR", TimeRecorderColors.getInfoActivityHtmlContentForegroundColor());

        webViewSubscribeWeb.loadDataWithBaseURL("", subscribeWebNewSubscriptionText, "text/html", "UTF-8", "");
        webViewSubscribeWeb.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
        webViewSubscribeWeb.setBackgroundColor(Color.TRANSPARENT);


        // Second choice, prepared the same way as the first; it has no touch listener of its own.
        WebView webViewSubscribeExistingWeb = findViewById(R.id.webViewExistingSubscriptionWeb);

        String subscribeWebExistingSubscriptionText = getResources().getString(R.string.subscribe_ExistingSubscriptionWeb);

        subscribeWebExistingSubscriptionText = subscribeWebExistingSubscriptionText
                .replace("LINK_COLOR", TimeRecorderColors.getInfoActivityHtmlContentLinkColor());

        subscribeWebExistingSubscriptionText = subscribeWebExistingSubscriptionText
                .replace("FOREGROUND_COLOR", TimeRecorderColors.getInfoActivityHtmlContentForegroundColor());

        webViewSubscribeExistingWeb.loadDataWithBaseURL("", subscribeWebExistingSubscriptionText, "text/html", "UTF-8", "");
        webViewSubscribeExistingWeb.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
        webViewSubscribeExistingWeb.setBackgroundColor(Color.TRANSPARENT);


        // Third choice, prepared the same way.
        WebView webViewSubscribeGooglePlay = findViewById(R.id.webViewNewGooglePlaySubscription);

        String subscribeNewSubscriptionGooglePlayText = getResources().getString(R.string.subscribe_NewGooglePlaySubscription);

        subscribeNewSubscriptionGooglePlayText = subscribeNewSubscriptionGooglePlayText
                .replace("LINK_COLOR", TimeRecorderColors.getInfoActivityHtmlContentLinkColor());

        subscribeNewSubscriptionGooglePlayText = subscribeNewSubscriptionGooglePlayText
                .replace("FOREGROUND_COLOR", TimeRecorderColors.getInfoActivityHtmlContentForegroundColor());

        webViewSubscribeGooglePlay.loadDataWithBaseURL("", subscribeNewSubscriptionGooglePlayText, "text/html", "UTF-8", "");
        webViewSubscribeGooglePlay.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
        webViewSubscribeGooglePlay.setBackgroundColor(Color.TRANSPARENT);


        LinearLayout linearLayoutClose = findViewById(R.id.linearLayoutClose);
        linearLayoutClose.setBackgroundDrawable(getResources().getDrawable(R.drawable.welcome_close_button_selector_blue));


        // a tap (no scrolling) on the text selects the matching radio button
        webViewSubscribeWeb.setOnTouchListener(new View.OnTouchListener() {
            // Y of the last ACTION_DOWN, kept across events by this listener instance; it is -1
            // until the first down arrives.
            float y1 = -1;

            @SuppressWarnings("SuspiciousNameCombination")
            public boolean onTouch(View v, final MotionEvent event) {

                // On every touch event while the first choice is unchecked, the scroll view jumps
                // to its top.
                if (!radioButtonWebNew.isChecked()) {
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                }

                // The check runs in a task posted to the scroll view, so it happens after the
                // current dispatch. A down stores y, and an up checks the radio button only if the
                // finger moved less than 50 dp vertically. At a density where 50 dp is 100 px, a
                // down at y=200 and an up at y=260 differ by 60, which is below 100, so the choice
                // is selected. An up at y=320 differs by 120, counts as a drag and selects
                // nothing.
                scrollView.post(new Runnable() {
                    public void run() {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            y1 = event.getY();
                        } else if (event.getAction() == MotionEvent.ACTION_UP
                                && Math.abs(event.getY() - y1) < DisplayUtils.convertDIPtoPixel(SubscribeActivity.this, 50)) {
                            radioButtonWebNew.setChecked(true);
                        }
                    }
                });

                // Returning false leaves the event to the WebView, so its own scrolling and link
                // taps keep working.
                return false;
            }
        });


        // Same tap detection for the third choice, without the jump to the top. Its own y1 field
        // keeps the two listeners' down positions apart.
        webViewSubscribeGooglePlay.setOnTouchListener(new View.OnTouchListener() {
            float y1 = -1;

            @SuppressWarnings("SuspiciousNameCombination")
            public boolean onTouch(View v, final MotionEvent event) {
                scrollView.post(new Runnable() {
                    public void run() {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            y1 = event.getY();
                        } else if (event.getAction() == MotionEvent.ACTION_UP
                                && Math.abs(event.getY() - y1) < DisplayUtils.convertDIPtoPixel(SubscribeActivity.this, 50)) {


                            radioButtonGooglePlayNew.setChecked(true);
                        }
                    }
                });


                return false;
            }
        });

        // Clicking this radio button scrolls the ScrollView to its end.
        radioButtonGooglePlayNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                scrollView.fullScroll(ScrollView.FOCUS_DOWN);

            }
        });


        textViewClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The first checked button in this order decides the result: 131, 132 or 133. With
                // none checked no result is set, so the caller gets Activity's default,
                // RESULT_CANCELED.
                if (radioButtonWebNew.isChecked()) {
                    setResult(131);
                } else if (radioButtonWebChange.isChecked()) {
                    setResult(132);
                } else if (radioButtonGooglePlayNew.isChecked()) {
                    setResult(133);
                }

                finish();
            }
        });


        // This button closes the screen without setting a result.
        textViewVisitMarket.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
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
        // runs. Only the two buttons close this screen.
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
