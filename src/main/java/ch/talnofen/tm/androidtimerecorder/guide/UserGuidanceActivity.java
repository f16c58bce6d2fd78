/*
 * Shows a series of tips from the launching intent's extras, one at a time, with Next/Close and
 * Back buttons. onCreate reads the extras bundle, whose keys are the tip indexes as strings plus
 * "suppressSyncOnResume" and "ViewType". It shows the first tip, or closes at once if tips are
 * disabled or the recorder screen's current view type no longer matches "ViewType". Each button
 * click moves tipIndexCurrent and calls handleTip, which draws that tip or finishes after the last
 * one. The open state is published through TimeRecorderActivity.tsOnCreateUserGuidanceActivity,
 * and onDestroy hands the sync flag to SyncUtil and clears DataMediator's tip-in-process flag.
 */
package ch.talnofen.tm.androidtimerecorder.guide;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import ch.talnofen.tm.androidtimerecorder.DataMediator;
import ch.talnofen.tm.androidtimerecorder.R;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;
import ch.talnofen.tm.androidtimerecorder.sync.SyncUtil;
import ch.talnofen.tm.androidtimerecorder.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserGuidanceActivity extends Activity
{
    private static final String TAG = "UserGuidanceActivity";
    private static final Logger LOG = Logger.getLogger(UserGuidanceActivity.class.getName());

    /**
     * Number of tips in the extras: all keys minus the two non-tip entries.
     */
    private int tipCount;
    /**
     * Zero-based index of the shown tip, which is also that tip's bundle key as a string, so "0"
     * is the first tip.
     */
    private int tipIndexCurrent = 0;
    /**
     * The default true is what onDestroy passes on when onCreate finishes before reading the
     * extra.
     */
    private boolean suppressSyncOnResume = true;
    private Bundle bundle;
    private TipView tipView;
    private Button buttonNextTip;
    private Button buttonPreviousTip;
    private TipData tipDataCurrent;
    private List<String> keys;


// **************************************************************************
// configuration changed - begin
// **************************************************************************
    @Override
    public void onConfigurationChanged(final Configuration newConfig) 
    {
 		// Finishing here closes the guide on a configuration change rather than laying it out
 		// again.
 		super.onConfigurationChanged(newConfig);
        finish();
	}


// *******************************************************************************************************
// onCreate - begin
// *******************************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Set on create and reset to 0 in onStop, or when the tips check below closes the guide at
        // once, so a non-zero value means the guide is up.
        TimeRecorderActivity.tsOnCreateUserGuidanceActivity = System.currentTimeMillis();
        LOG.log(Level.INFO, "[STPRZ] - onCreate(): TimeRecorderActivity.tsOnCreateUserGuidanceActivity = " + TimeRecorderActivity.tsOnCreateUserGuidanceActivity);

        // Tips switched off: the timestamp is cleared here because the guide closes right away.
        if (!DataMediator.INSTANCE.isShowTipsEnabled()) { TimeRecorderActivity.tsOnCreateUserGuidanceActivity = 0; finish(); return; }

        setContentView(R.layout.user_guidance_screen);
        tipView = findViewById(R.id.tipView);
        bundle = getIntent().getExtras();
        Set<String> set = bundle.keySet();
        keys = new ArrayList<String>();
        for(String item : set)
        {
            keys.add(item);
        }
        // String order puts digits before letters and uppercase before lowercase, so with three
        // tips the keys become "0", "1", "2", "ViewType", "suppressSyncOnResume" and tipCount is
        // 3.
        Collections.sort(keys);
        tipCount = keys.size() - 2; // exclude suppressSyncOnResume and ViewType from list
        if (keys.isEmpty()) {
            // DO NOT SHOW ANY TIP
        } else
        {
            // The first tip is fetched by the first sorted key; later tips are fetched by
            // String.valueOf(index) in handleTip.
            tipDataCurrent = (TipData) bundle.get(keys.get(tipIndexCurrent));
            tipView.setTip(tipDataCurrent, tipCount, 1);
        }

        buttonNextTip = ((Button) findViewById(R.id.userGuidanceButton));
        buttonPreviousTip = ((Button) findViewById(R.id.userGuidanceButtonBack));
        // With a single tip, the first button already closes the guide.
        if (tipCount > 1) {
            buttonNextTip.setText(R.string.nextTip);
        } else {
            buttonNextTip.setText(R.string.closeTip);
        }
        buttonPreviousTip.setVisibility(View.GONE);

        buttonNextTip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = getSharedPreferences("TimeRecorderActivity", MODE_PRIVATE).edit();
                // Marks the shown tip as seen under its state key before moving on, in the same
                // preferences file WelcomeActivity writes.
                editor.putBoolean(tipDataCurrent.getStateKey(), true);
                SharedPreferencesUtil.applyOrCommit(editor);

                tipIndexCurrent++;
                handleTip();
            }
        });
        buttonPreviousTip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tipIndexCurrent--;
                handleTip();
            }
        });

        // Consumes every touch on the tip itself; lifting the finger bounces the Next button to
        // point the user to it.
        tipView.setOnTouchListener(
                new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_UP: {
                                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
                                buttonNextTip.startAnimation(anim);
                                break;
                            }
                        }
                        return true;
                    }
                });


        suppressSyncOnResume = bundle.getBoolean("suppressSyncOnResume");
        // Names the recorder view the tips were made for.
        String viewType = bundle.getString("ViewType");

        // The guide stays open only if the recorder activity is known and its current view type
        // name equals the requested one; otherwise each branch finishes, even though the layout is
        // already set.
        if(DataMediator.INSTANCE.getTimeRecorderActivity() == null)
        {
            ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "Do not start tip. DataMediator.INSTANCE.getTimeRecorderActivity() == null");
            finish();
        }
        else if(DataMediator.INSTANCE.getTimeRecorderActivity().getViewTypeCurrent() == null)
        {
            ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "Do not start tip. ViewType expected =  " + viewType + " - DataMediator.INSTANCE.getTimeRecorderActivity().getViewTypeCurrent() == null");
            finish();
        }
        else if(!DataMediator.INSTANCE.getTimeRecorderActivity().getViewTypeCurrent().name().equals(viewType))
        {
            ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "Do not start tip. ViewType expected =  " + viewType + " - ViewTpe found = " + DataMediator.INSTANCE.getTimeRecorderActivity().getViewTypeCurrent().name());
            finish();
        }
    }
    // onCreate - end



// *******************************************************************************************************
// onStop - begin
// *******************************************************************************************************
    @Override
    protected void onStop() {
        super.onStop();

        // Clearing the timestamp marks the guide as no longer shown.
        TimeRecorderActivity.tsOnCreateUserGuidanceActivity = 0;
        LOG.log(Level.INFO, "[STPRZ] - onStop(): TimeRecorderActivity.tsOnCreateUserGuidanceActivity = " + TimeRecorderActivity.tsOnCreateUserGuidanceActivity);
    }
// onStop - end



// *******************************************************************************************************
// handleTip - begin
// *******************************************************************************************************
    private void handleTip()
    {
        // The Back button shows from the second tip on and hides on the first; other cases leave
        // its visibility as it is.
        if((tipIndexCurrent > 0) && (tipCount > 1)) {
            buttonPreviousTip.setVisibility(View.VISIBLE);
        }
        else if(tipIndexCurrent == 0)
        {
            buttonPreviousTip.setVisibility(View.GONE);
        }

        // With tipCount 3, indexes 0 and 1 show "next", index 2 shows "close", and index 3 (Next
        // pressed on the last tip) finishes. The counter shown is index + 1.
        if (tipIndexCurrent < (tipCount - 1)) {
            buttonNextTip.setText(R.string.nextTip);
            tipDataCurrent = (TipData) bundle.get(String.valueOf(tipIndexCurrent));
            tipView.setTip(tipDataCurrent, tipCount, tipIndexCurrent+1);
            tipView.invalidate();
        } else if (tipIndexCurrent == (tipCount - 1)) {
            buttonNextTip.setText(R.string.closeTip);
            tipDataCurrent = (TipData) bundle.get(String.valueOf(tipIndexCurrent));
            tipView.setTip(tipDataCurrent, tipCount, tipIndexCurrent+1);
            tipView.invalidate();
        }
        else
        {
            finish();
        }
    }
// handleTip - end



    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event)
    {
        // Returning true before super skips Activity's default back handling, so the back key
        // cannot close the guide; the buttons do that.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // disable regular functionality
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }


    @Override
    protected void onDestroy()
    {
        // Runs on every close path, including the early finishes in onCreate.
        DataMediator.INSTANCE.setUserGuidanceTipInProcess(false);
        SyncUtil.getInstance().setSuppressSyncOnResume(suppressSyncOnResume);
        super.onDestroy();
    }


    @Override
    public void finish() {
        // Overriding finish gives every close path, including the early exits in onCreate and Next
        // on the last tip, the shrink exit animation.
        super.finish();
        overridePendingTransition(0, R.anim.shrink_100_0);
    }
}
