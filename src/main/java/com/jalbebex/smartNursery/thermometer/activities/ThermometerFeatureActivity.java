/*
 * Introduces a thermometer model before setup. The DeviceType passed in the "device_type" extra
 * selects the label and product image, feeds each of the three slides in the pager, and is
 * forwarded to ThermometerInstructionActivity. When the content is created, the image slides in
 * from the right over an animated background, and the purchase link is made tappable without an
 * underline. The skip button leads to login when no registration flag is stored, and to the
 * instruction screen otherwise.
 */
package com.jalbebex.smartNursery.thermometer.activities;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.smartNurseryMain.LoginActivity;
import com.jalbebex.smartNursery.thermometer.base.ProgressDialogSupportActivity;
import com.jalbebex.smartNursery.thermometer.fragments.ThermometerFeatureSlideFragment;
import com.jalbebex.smartNursery.thermometer.models.DeviceType;
import com.jalbebex.smartNursery.thermometer.util.DisplayUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import me.relex.circleindicator.CircleIndicator;

public class ThermometerFeatureActivity extends ProgressDialogSupportActivity
{
	@BindView(R.id.viewPager)
	ViewPager mViewPager;

	@BindView(R.id.btn_devicefeatures_skiptosetup)
	TextView mSkipToSetup;

	@BindView(R.id.img_thermometer)
	ImageView mImageView;

	@BindView(R.id.rootlayout)
	View mRootView;

	@BindView(R.id.textViewDontHaveDevice)
	TextView mLinkTextView;

	@BindView(R.id.slider)
	CircleIndicator mIndicator;

	@BindView(R.id.img_bg_anim)
	ImageView mAnimationImage;

	@BindView(R.id.tv_device)
	TextView mDeviceTypeTextView;

	/**
	 * Read once in onContentViewCreated. It is null when the extra is missing; in that case no
	 * image or label is set and the slides receive null.
	 */
	private DeviceType deviceType;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppLog.logNavigation("ThermometerFeatureActivity", "onCreate");
	}

	@Override
	public int getLayoutResId()
	{
		// Android only accepts requestWindowFeature before any content is added, so this call
		// takes effect only while the layout id is read ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		return R.layout.activity_thermometer_features;
	}

	@Override
	protected void onContentViewCreated()
	{
		deviceType = (DeviceType) getIntent().getSerializableExtra("device_type");

		updateSkipButtonText();
		setupDeviceImage();
		startImageAnimation();
		setupLinkText();

		// With three pages, a limit of two keeps every slide's fragment alive from any position,
		// so swiping never recreates one.
		mViewPager.setOffscreenPageLimit(2);
		final SlidePagerAdapter adapter = new SlidePagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(adapter);
		mIndicator.setViewPager(mViewPager);
	}

	private void updateSkipButtonText()
	{
		if (isLoginRequired())
		{
			mSkipToSetup.setText(R.string.login_to_setup);
		}
		else
		{
			mSkipToSetup.setText(R.string.skip_to_setup);
		}
	}

	// Login is needed while no successful registration has been stored
	private boolean isLoginRequired()
	{
		String registerSuccessFlag = SharedPreferenceManager.getInstance().getStringOrEmpty("register_success");
		// A null or empty stored flag both count as not registered.
		return TextUtils.isEmpty(registerSuccessFlag);
	}

	private void setupDeviceImage()
	{
		if (deviceType == DeviceType.IN_EAR)
		{
			mDeviceTypeTextView.setText(R.string.ear_in_thermo_label);
			mImageView.setPadding(0, (int) Util.dpToPx(57.0f, this), 0, 0);
			mImageView.setImageResource(R.drawable.mbp_69_sn);
		}
		else if (deviceType == DeviceType.TOUCHLESS)
		{
			mDeviceTypeTextView.setText(R.string.non_contact_thermo_label);
			mImageView.setPadding(0, (int) Util.dpToPx(90.0f, this), 0, 0);
			mImageView.setImageResource(R.drawable.mbp_70_sn);
		}
	}

	private void startImageAnimation()
	{
		// The background drawable must be an AnimationDrawable, or this cast throws
		// ClassCastException.
		final AnimationDrawable frameAnimation = (AnimationDrawable) mAnimationImage.getBackground();
		frameAnimation.start();

		int[] location = new int[2];
		mImageView.getLocationOnScreen(location);
		DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics(this);
		int width = displayMetrics.widthPixels;
		int middle = width / 2;
		// The image starts shifted right by half the screen width, for example 540 px on a 1080 px
		// wide display. It then slides back into place over one second, after a half-second delay.
		mImageView.setTranslationX(middle);
		mImageView.animate().translationX(0).setDuration(1000).setStartDelay(500);
	}

	private void setupLinkText()
	{
		Spannable s = (Spannable) Html.fromHtml(getString(R.string.dont_have_device_buy_now_thermo));
		for (URLSpan u : s.getSpans(0, s.length(), URLSpan.class))
		{
			// Each link range gets an extra span over the same characters, and its draw state sets
			// underlining off.
			s.setSpan(new UnderlineSpan()
			{
				@Override
				public void updateDrawState(TextPaint tp)
				{
					tp.setUnderlineText(false);
				}
			}, s.getSpanStart(u), s.getSpanEnd(u), 0);
		}
		mLinkTextView.setText(s);
		// Without LinkMovementMethod the URL spans would still render, but tapping them would not
		// open the link.
		mLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@OnClick(R.id.btn_devicefeatures_skiptosetup)
	public void onSkipClick()
	{
		if (isLoginRequired())
		{
			final Intent intent = new Intent(ThermometerFeatureActivity.this, LoginActivity.class);
			startActivity(intent);
			// finishAffinity closes this screen and the activities below it in the task, so
			// pressing back from login does not return to the tour.
			finishAffinity();
		}
		else
		{
			Intent intent = new Intent(this, ThermometerInstructionActivity.class);
			intent.putExtra("device_type", deviceType);
			startActivity(intent);
			// The tour is finished, so pressing back from the instruction screen skips it.
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		AppLog.logNavigation("ThermometerFeatureActivity", "onDestroy");
		super.onDestroy();
	}

	private class SlidePagerAdapter extends FragmentStatePagerAdapter
	{
		public SlidePagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			return ThermometerFeatureSlideFragment.newInstance(position, deviceType);
		}

		@Override
		public int getCount()
		{
			return 3;
		}
	}
}
