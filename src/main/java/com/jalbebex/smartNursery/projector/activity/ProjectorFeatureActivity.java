/*
 * Shows the projector feature introduction: an animated background, a projector image that slides
 * in, a three-page pager of SlideFragment slides with a ProjectorFeatureSlider bound to it, and a
 * link text. A stored registration status decides what the bottom button does. With "success" it
 * reads skip to setup and opens device configuration in projector mode. Otherwise it reads log in
 * to setup and opens the login screen. Entry and Back exit use matching slide transitions.
 */
package com.jalbebex.smartNursery.projector.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.projector.ProjectorFeatureSlider;
import com.jalbebex.smartNursery.projector.SlideFragment;
import com.jalbebex.smartNursery.smartNurseryMain.DeviceConfigureActivity;
import com.jalbebex.smartNursery.smartNurseryMain.LoginActivity;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

public class ProjectorFeatureActivity extends AppCompatActivity implements OnClickListener{

	private ViewPager viewPager;
	private ProjectorFeaturePagerAdapter adapter;
	private ProjectorFeatureSlider slider;
	private TextView dontHaveDeviceText;
	private TextView skipToSetupButton;
	private ImageView backgroundAnimImage;
	private String registerStatus = "";
	private ImageView projectorImage;
	private ImageView backButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String tag = "ProjectorFeatureActivity";
		AppLog.logNavigation(tag, "onCreate");

		// Window features have to be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_projector_features);

		// Replaces the default entry animation with the left-slide pair; onBackPressed plays the
		// right-slide pair on exit.
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		projectorImage = (ImageView) findViewById(R.id.img_projector);
		// Called with this context ahead of the no-argument getInstance used at the end of
		// onCreate.
		SharedPreferenceManager.getInstance(this);
		
		backButton = (ImageView) findViewById(R.id.imageViewBack);
		backButton.setOnClickListener(this);
		
		backgroundAnimImage= (ImageView)findViewById(R.id.img_bg_anim);
		// The cast requires the view's background in the layout to be an AnimationDrawable; start
		// runs its frames.
		AnimationDrawable backgroundAnimation = (AnimationDrawable)backgroundAnimImage.getBackground();
		backgroundAnimation.start();

		RelativeLayout linearLayout = (RelativeLayout) findViewById(R.id.rootlayout);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int screenHeight = metrics.heightPixels;

		int headerHeight = linearLayout.getMeasuredHeight();
		int descriptionHeight = screenHeight - headerHeight;
		int[] descriptionLocation = new int[2];
		projectorImage.getLocationOnScreen(descriptionLocation);

		// Example: on a 1080-pixel-wide screen the image starts 540 pixels right of its place and
		// moves back to 0 over 1000 ms after a 500 ms delay.
		int transX = metrics.widthPixels / 2 ;

		projectorImage.setTranslationX(transX);

		projectorImage.animate()
						.translationX(0)
						.setDuration(1000)
						.setStartDelay(500);

		dontHaveDeviceText = (TextView) findViewById(R.id.textViewDontHaveDevice);
		linkifyDontHaveDeviceText();
		
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		adapter = new ProjectorFeaturePagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		
		slider = (ProjectorFeatureSlider) findViewById(R.id.slider);
		slider.setViewPager(viewPager);
		
		skipToSetupButton = (TextView) findViewById(R.id.btn_devicefeatures_skiptosetup);
		skipToSetupButton.setOnClickListener(this);
		
		// Read only here, so onClick acts on the status as it was when the activity was created.
		registerStatus = SharedPreferenceManager.getInstance().getString("register_success", "");
		if (registerStatus.equals("success"))
			skipToSetupButton.setText(getString(R.string.skip_to_setup));
		else
			skipToSetupButton.setText(getString(R.string.login_to_setup));
		
	}

	@Override
	public void onClick(View view) {
		Intent  intent = null;
		switch(view.getId()){
			case R.id.btn_devicefeatures_skiptosetup:{
				// Only this branch finishes the activity; the login branch leaves it on the back
				// stack.
				if (registerStatus.equals("success")) {
					intent = new Intent(this, DeviceConfigureActivity.class);
					intent.putExtra("mode_device", "mode_projector");
					this.startActivity(intent);
					finish();
				} else {
					intent = new Intent(this, LoginActivity.class);
					this.startActivity(intent);
				}
				break;
			}
			case R.id.imageViewBack:{
				finish();
				break;
			}
		}
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super so the right-slide pair replaces the default exit transition.
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}
	
	@Override
	protected void onDestroy() {
		String tag = "ProjectorFeatureActivity";
		AppLog.logNavigation(tag, "onDestroy");
    	super.onDestroy();
	}



	/**
	 * Same link handling as in PreSetupActivity, but with the projector string resource.
	 */
	private void linkifyDontHaveDeviceText() {

		Spannable s = (Spannable) Html.fromHtml(getString(R.string.dont_have_device_buy_now_projector));
		for (URLSpan u : s.getSpans(0, s.length(), URLSpan.class)) {
			s.setSpan(new UnderlineSpan() {
				public void updateDrawState(TextPaint tp) {
					tp.setUnderlineText(false);
				}
			}, s.getSpanStart(u), s.getSpanEnd(u), 0);
		}

		dontHaveDeviceText.setText(s);
		dontHaveDeviceText.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	private class ProjectorFeaturePagerAdapter extends FragmentStatePagerAdapter{

		public ProjectorFeaturePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int arg0) {
			SlideFragment slideFragment = null;
			slideFragment = SlideFragment.newInstance(arg0);
			return slideFragment;
		}

		@Override
		public int getCount() {
			return 3;
		}
		
		
	}
}
