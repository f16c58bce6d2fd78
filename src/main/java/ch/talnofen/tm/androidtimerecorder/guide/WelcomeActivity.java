/*
 * Shows the welcome screen with animated intro text, a switch that turns the user guidance tips on
 * or off, and a close button. Both the switch state and the close action are written to the
 * "TimeRecorderActivity" preferences, the same file the tip guide writes its seen-flags to. The
 * static active flag and TimeRecorderActivity.tsOnCreateWelcomeActivity expose whether the screen
 * is up; onStop resets both, and the close button clears active early.
 */
package ch.talnofen.tm.androidtimerecorder.guide;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import ch.talnofen.tm.androidtimerecorder.R;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;
import ch.talnofen.tm.androidtimerecorder.util.SharedPreferencesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WelcomeActivity extends Activity 
{
    private static final Logger LOG = Logger.getLogger(WelcomeActivity.class.getName());
    /**
     * True from onStart until the close button or onStop; static so other classes can check it
     * without a reference to the activity.
     */
    public static boolean active = false;
    private TextView textView1;
    private ImageView imageView1;

    @Override
    public void onStart() {
    	super.onStart();
    	active = true;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

        // Non-zero while the screen is up; onStop resets it to 0.
        TimeRecorderActivity.tsOnCreateWelcomeActivity = System.currentTimeMillis();
        LOG.log(Level.INFO, "[STPRZ] - onCreate(): TimeRecorderActivity.tsOnCreateWelcomeActivity = " + TimeRecorderActivity.tsOnCreateWelcomeActivity);

        setContentView(R.layout.welcome_screen);

        LinearLayout buttonClose = findViewById(R.id.linearLayoutClose);
        buttonClose.setBackgroundDrawable(getResources().getDrawable(R.drawable.welcome_close_button_selector_blue));

        buttonClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				 SharedPreferences.Editor editor = getSharedPreferences("TimeRecorderActivity", MODE_PRIVATE).edit();
				 // Records that the user closed the welcome screen; since onBackPressed is empty,
				 // this button is how the user leaves it.
				 editor.putBoolean("SuppressWelcomeScreen", true);
				 SharedPreferencesUtil.applyOrCommit(editor);
				 active = false;
				 finish();
				 // The transition is overridden right after finish so the screen shrinks away
				 // instead of using the default exit.
				 overridePendingTransition(0, R.anim.shrink_100_0);
			}
		});

		TextView textView0 = findViewById(R.id.textViewTextBlock0);
		textView0.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

		textView1 = findViewById(R.id.textViewTextBlock1);
		textView1.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		final TextView textView2 = findViewById(R.id.textViewTextBlock2);

		// The welcome strings hold HTML markup, rendered through Html.fromHtml.
		textView1.setText(Html.fromHtml(getResources().getString(
				R.string.welcomeTextBlock1)));
		textView2.setText(Html.fromHtml(getResources().getString(
				R.string.welcomeTextBlock2)));

		imageView1 = findViewById(R.id.imageViewTextBlock1);
		final Switch switchView = findViewById(R.id.switchWelcomeTextBlockTips);

		// Every toggle rewrites both the text and the stored preference.
		switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				handleTipsSwitchSelection(switchView, textView2);
			}
		});

		// Called once at start so the text matches the switch's initial state and that state is
		// stored even if the user never toggles it.
		handleTipsSwitchSelection(switchView, textView2);
		runAnimation();
	}

    
    /**
     * An empty body ignores the back key.
     */
    @Override
    public void onBackPressed() {
    }
        
    /**
     * Handles the checked state of the tips switch.
     * 
     * @param tipsSwitch
     *            the switch view
     * @param textView2
     *            the text view
     */
	private void handleTipsSwitchSelection(Switch tipsSwitch,
			TextView textView2) {
		boolean tipsEnabled;
		tipsEnabled = tipsSwitch.isChecked();
		// Block 2 text goes with tips on, block 3 with tips off.
		if (tipsEnabled) {
			textView2.setText(Html.fromHtml(getResources().getString(
					R.string.welcomeTextBlock2)));
		} else {
			textView2.setText(Html.fromHtml(getResources().getString(
					R.string.welcomeTextBlock3)));
		}
		SharedPreferences.Editor editor = getSharedPreferences(
				"TimeRecorderActivity", MODE_PRIVATE).edit();
		// The choice is saved on every call, not only when the screen closes.
		editor.putBoolean("ShowUserGuidanceTips",
				tipsEnabled);
		SharedPreferencesUtil.applyOrCommit(editor);
	}


    
	@Override
    public void onStop() {
    	super.onStop();
		active = false;

        TimeRecorderActivity.tsOnCreateWelcomeActivity = 0;
        LOG.log(Level.INFO, "[STPRZ] - onStop(): TimeRecorderActivity.tsOnCreateWelcomeActivity = " + TimeRecorderActivity.tsOnCreateWelcomeActivity);
	}
	
    
    /**
     * Runs the animation.
     */
	private void runAnimation() {
        Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.slide_from_left);

        // reset and clearAnimation restart the slide from its beginning even if an earlier
        // animation is still attached to the view.
        animation1.reset();
        textView1.clearAnimation();
        textView1.startAnimation(animation1);

        // The image slides in from the opposite side to the text.
        Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.slide_from_right);

        animation2.reset();
        imageView1.clearAnimation();
        imageView1.startAnimation(animation2);
	}
}
