/*
 * Shows a four-page swipeable info screen with page bullets, a learn-more link and Activate/Cancel
 * buttons, all colored through TimeRecorderColors. onCreate stores a creation timestamp in a
 * static field of TimeRecorderActivity, and onStop sets it back to 0. The nested adapter builds
 * one page per ModelObject constant in declaration order, and a page-change listener highlights
 * the bullet whose index matches the selected page. Activate returns RESULT_OK to the caller,
 * while Cancel finishes without setting a result, so Android reports RESULT_CANCELED. Both buttons
 * close the screen through finish(), which plays a shrink animation.
 */
package ch.talnofen.tm.androidtimerecorder.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ch.talnofen.tm.androidtimerecorder.R;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderColors;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncAndTeamInfoActivity extends Activity {
	
	private static final Logger LOG = Logger.getLogger(SyncAndTeamInfoActivity.class.getName());
	
	private ViewPager viewPager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// The timestamp is set before any layout work and stays non-zero until onStop resets it to
    	// 0L.
    	TimeRecorderActivity.tsOnCreateSyncAndTeamInfoActivity = System.currentTimeMillis();
    	LOG.log(Level.INFO, "[STPRZ] - onCreate(): TimeRecorderActivity.tsOnCreateSupportActivity = "
				+ TimeRecorderActivity.tsOnCreateSyncAndTeamInfoActivity);
		
		setContentView(R.layout.sync_and_team_info_screen);

		// The bullets are final because the page-change listener below captures them. Bullet 1
		// starts out active (active color, 30sp) and the others inactive (20sp), which matches
		// page 0, the page the pager shows first.
		final TextView textViewBullet1 = findViewById(R.id.bullet1);
		final TextView textViewBullet2 = findViewById(R.id.bullet2);
		final TextView textViewBullet3 = findViewById(R.id.bullet3);
		final TextView textViewBullet4 = findViewById(R.id.bullet4);
		
		textViewBullet1.setTextColor(TimeRecorderColors.getInfoActivityActiveBulletColor());
		textViewBullet1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		textViewBullet2.setTextColor(TimeRecorderColors.getInfoActivityInactiveBulletColor());
		textViewBullet2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		textViewBullet3.setTextColor(TimeRecorderColors.getInfoActivityInactiveBulletColor());
		textViewBullet3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		textViewBullet4.setTextColor(TimeRecorderColors.getInfoActivityInactiveBulletColor());
		textViewBullet4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

		final TextView textViewTitle = findViewById(R.id.textViewTitle);
		textViewTitle.setTextColor(TimeRecorderColors.getInfoActivityTitleColor());

		TextView textViewLearnMore = findViewById(R.id.textViewLearnMore);
		textViewLearnMore.setTextColor(TimeRecorderColors.getInfoActivityLinkColor());
		textViewLearnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The target address is read from a string resource on each click and handed to
				// whatever app handles ACTION_VIEW for that URI.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.sync_and_team_learn_more_url)));
				startActivity(intent);
			}
		});

		((TextView) findViewById(R.id.textViewPaymentPolicyBullet1)).setTextColor(TimeRecorderColors.getInfoActivityTextColor());
		((TextView) findViewById(R.id.textViewPaymentPolicyText1)).setTextColor(TimeRecorderColors.getInfoActivityTextColor());

		((TextView) findViewById(R.id.textViewPaymentPolicyBullet2)).setTextColor(TimeRecorderColors.getInfoActivityTextColor());
		((TextView) findViewById(R.id.textViewPaymentPolicyText2)).setTextColor(TimeRecorderColors.getInfoActivityTextColor());

		((TextView) findViewById(R.id.textViewPaymentPolicyBullet3)).setTextColor(TimeRecorderColors.getInfoActivityTextColor());
		((TextView) findViewById(R.id.textViewPaymentPolicyText3)).setTextColor(TimeRecorderColors.getInfoActivityTextColor());

		View mainViewBorder = findViewById(R.id.mainViewBorder);
		mainViewBorder.setBackgroundColor(TimeRecorderColors.getInfoActivityBorderColor());

		View mainViewContent = findViewById(R.id.mainViewContent);
		mainViewContent.setBackgroundColor(TimeRecorderColors.getInfoActivityContentBackgroundColor());
		
		// Kept in a field because dispatchTouchEvent reads it on every touch.
		viewPager = findViewById(R.id.pager);
		
		// The adapter takes its page count and page order from ModelObject, whose four constants
		// line up with the four bullets.
		PagerAdapter pagerAdapter = new CustomPagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);
		
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i2) {
			}
			
			@Override
			public void onPageSelected(int i) {
				// All four bullets are first reset to inactive at 20sp, then only the bullet for
				// index i is enlarged. For example, swiping to page 2 (WEBAPP) leaves bullets 1, 2
				// and 4 inactive and turns bullet 3 active at 30sp. With four ModelObject
				// constants only indices 0 to 3 occur.
				textViewBullet1.setTextColor(TimeRecorderColors.getInfoActivityInactiveBulletColor());
				textViewBullet1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				textViewBullet2.setTextColor(TimeRecorderColors.getInfoActivityInactiveBulletColor());
				textViewBullet2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				textViewBullet3.setTextColor(TimeRecorderColors.getInfoActivityInactiveBulletColor());
				textViewBullet3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				textViewBullet4.setTextColor(TimeRecorderColors.getInfoActivityInactiveBulletColor());
				textViewBullet4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

				if (i == 0) {
					textViewBullet1.setTextColor(TimeRecorderColors.getInfoActivityActiveBulletColor());
					textViewBullet1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
				} else if (i == 1) {
					textViewBullet2.setTextColor(TimeRecorderColors.getInfoActivityActiveBulletColor());
					textViewBullet2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
				} else if (i == 2) {
					textViewBullet3.setTextColor(TimeRecorderColors.getInfoActivityActiveBulletColor());
					textViewBullet3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
				} else if (i == 3) {
					textViewBullet4.setTextColor(TimeRecorderColors.getInfoActivityActiveBulletColor());
					textViewBullet4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int i) {
			}
		});

		final Button buttonActivate = findViewById(R.id.buttonActivate);
		buttonActivate.setBackgroundColor(TimeRecorderColors.getInfoActivityButtonPrimaryActionBackgroundColor());
		buttonActivate.setTextColor(TimeRecorderColors.getInfoActivityButtonPrimaryActionForegroundColor());
		
		final Button buttonCancel = findViewById(R.id.buttonCancel);
		buttonCancel.setBackgroundColor(TimeRecorderColors.getInfoActivityButtonBackgroundColor());
		buttonCancel.setTextColor(TimeRecorderColors.getInfoActivityButtonForegroundColor());
		
		// In the dark theme the layered drawable replaces the flat content color set above. API 16
		// and later use setBackground, and older versions use setBackgroundDrawable.
		if (!TimeRecorderColors.isLightThemeEnabled()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				//noinspection deprecation
				mainViewContent.setBackground(getResources().getDrawable(R.drawable.layered_drawable));
			} else {
				//noinspection deprecation
				mainViewContent.setBackgroundDrawable(getResources().getDrawable(R.drawable.layered_drawable));
			}
		}
		
		buttonActivate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result has to be set before finish() so that the caller receives RESULT_OK.
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch in the window is fed to the pager first, so touches that start outside its
		// bounds also reach it. The event then still goes through normal dispatch, whose return
		// value is passed back.
		viewPager.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Undoes the timestamp set in onCreate, so a value of 0 means the screen has been stopped.
		TimeRecorderActivity.tsOnCreateSyncAndTeamInfoActivity = 0L;
		LOG.log(Level.INFO, "[STPRZ] - onStop(): TimeRecorderActivity.tsOnCreateSyncAndTeamInfoActivity = "
				+ TimeRecorderActivity.tsOnCreateSyncAndTeamInfoActivity);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void finish() {
		super.finish();
		
		// Runs after super.finish() so that the exit plays with no enter animation and the shrink
		// animation for the closing screen. Both buttons close the screen through this method.
		overridePendingTransition(0, R.anim.shrink_100_0);
	}

	/**
	 * Builds page views on demand and uses the given context only for inflating layouts.
	 */
	public static class CustomPagerAdapter extends PagerAdapter {
		
		private Context context;
		
		public CustomPagerAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			// The position indexes ModelObject.values(), so page 0 is SHARE, 1 SYNC, 2 WEBAPP and
			// 3 BACKUP.
			ModelObject modelObject = ModelObject.values()[position];
			// The layout is inflated without attaching it and then added explicitly. The view
			// itself is returned as the page key, which is why destroyItem casts the key back to a
			// View and isViewFromObject compares by identity.
			final ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(modelObject.getLayoutId(), collection, false);
			collection.addView(layout);

			// Every page layout must contain textViewTitle, textViewDescription and
			// linearLayoutImages; otherwise findViewById returns null and the following call
			// throws.
			TextView textViewTitle = layout.findViewById(R.id.textViewTitle);
			textViewTitle.setTextColor(TimeRecorderColors.getInfoActivityTextColor());

			TextView textViewDescription = layout.findViewById(R.id.textViewDescription);
			textViewDescription.setTextColor(TimeRecorderColors.getInfoActivityTextColor());

			LinearLayout linearLayoutImages = layout.findViewById(R.id.linearLayoutImages);
			// Only direct ImageView children of the images row are re-tinted, and any other child
			// is skipped. Each image's drawable is replaced by the one
			// TimeRecorderColors.getDrawable builds from it with the user_guidance_tip color.
			for (int i = 0; i < linearLayoutImages.getChildCount(); i++) {
				View child = linearLayoutImages.getChildAt(i);
				if (child instanceof ImageView) {
					ImageView imageView = (ImageView) child;
					imageView.setImageDrawable(TimeRecorderColors.getDrawable(collection.getContext(), imageView.getDrawable(), R.color.user_guidance_tip, false));
				}
			}

			return layout;
		}
		
		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			// The key object is the page view returned by instantiateItem, so the view is removed
			// directly.
			collection.removeView((View) view);
		}
		
		@Override
		public int getCount() {
			return ModelObject.values().length;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
	
	/**
	 * The declaration order of the constants sets both the page order and which bullet each page
	 * lights up.
	 */
	public enum ModelObject {
		
		SHARE(R.layout.sync_and_team_pager_share),
		SYNC(R.layout.sync_and_team_pager_sync),
		WEBAPP(R.layout.sync_and_team_pager_webapp),
		BACKUP(R.layout.sync_and_team_pager_backup);
		
		private int layoutId;
		
		ModelObject(int layoutId) {
			this.layoutId = layoutId;
		}
		
		public int getLayoutId() {
			return layoutId;
		}
	}
}
