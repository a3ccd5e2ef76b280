/*
 * Shows an introduction to the sensor: an animated background, a sensor image that slides in from
 * mid-screen, a two-page pager of feature slides tied to a dot indicator, and a hint text with
 * links. A stored registration status, read once in onCreate, sets both the bottom button's label
 * and where it leads, so the two agree. Leaving through that button or the back arrow finishes the
 * activity. The layout's background image must be an AnimationDrawable, since it is cast and
 * started.
 */
package com.jalbebex.smartNursery.doorsensor;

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
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.smartNurseryMain.DeviceConfigureActivity;
import com.jalbebex.smartNursery.smartNurseryMain.LoginActivity;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

/**
 * Introduces sensor feature.
 */

public class SensorFeatureActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView skipButton, deviceHintText;
    private ViewPager viewPager;
    private SensorFeatureSlider slider;
    private ImageView backgroundAnimView, sensorAnimView, backButton;
    private SlidePagerAdapter pagerAdapter;
    /**
     * Stays empty until onCreate reads the stored value, and only the exact string "success"
     * counts as registered.
     */
    private String registerStatus = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("SensorFeatureActivity", "onCreate");
        // Must come before setContentView, because the platform rejects window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sensor_features);

        // Uses left-sliding transitions on entry, and onBackPressed uses the right-sliding pair on
        // the way out.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        sensorAnimView = (ImageView) findViewById(R.id.img_sensor_anim);
        backgroundAnimView = (ImageView) findViewById(R.id.img_bg_anim);
        backButton = (ImageView) findViewById(R.id.imageViewBack);
        RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootlayout);

        backButton.setOnClickListener(this);

        // Called with this context ahead of the no-argument getInstance call further down.
        SharedPreferenceManager.getInstance(this);

        ((AnimationDrawable) backgroundAnimView.getBackground()).start();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int heightDifference = displayMetrics.heightPixels - rootView.getMeasuredHeight();

        int[] coordinates = new int[2];
        sensorAnimView.getLocationOnScreen(coordinates);

        int screenWidth = displayMetrics.widthPixels;
        int windowMiddle = screenWidth / 2;

        // The image starts offset by half the screen width, such as 540 px on a 1080 px screen. It
        // glides back to its layout place over one second after a half-second delay.
        sensorAnimView.setTranslationX(windowMiddle);
        sensorAnimView.animate().translationX(0).setDuration(1000).setStartDelay(500);

        deviceHintText = (TextView) findViewById(R.id.textViewDontHaveDevice);
        linkifyHint();

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        pagerAdapter = new SlidePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        slider = (SensorFeatureSlider) findViewById(R.id.slider);
        // Binding the slider registers it as a page change listener, so swipes move the dots.
        slider.setViewPager(viewPager);
        skipButton = (TextView) findViewById(R.id.btn_devicefeatures_skiptosetup);
        skipButton.setOnClickListener(this);
        registerStatus = SharedPreferenceManager.getInstance().getString("register_success", "");
        if (registerStatus.equals("success")) {
            skipButton.setText(getString(R.string.skip_to_setup));
        } else {
            skipButton.setText(getString(R.string.login_to_setup));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageViewBack:
                finish();
                break;
            case R.id.btn_devicefeatures_skiptosetup:
                // Registered users go to device setup in sensor mode and others go to login. Both
                // paths finish this activity, so going back does not return here.
                if (registerStatus.equals("success")) {
                    Intent intent = new Intent(this, DeviceConfigureActivity.class);
                    intent.putExtra("mode_device", "mode_sensor");
                    startActivity(intent);
                    finish();
                } else {
                    startActivity(new Intent(SensorFeatureActivity.this, LoginActivity.class));
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
         // super finishes the activity, and the override right after replaces its default exit
         // animation.
         super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }


    @Override
    protected void onDestroy() {
        AppLog.logNavigation("SensorFeatureActivity", "onDestroy");
        super.onDestroy();
    }

    private void linkifyHint() {
        // The string resource holds HTML, and the cast lets spans be added to the parsed text.
        Spannable hintString = (Spannable) Html.fromHtml(getString(R.string.dont_have_device_buy_now_open_close_sensor));
        for (URLSpan urlSpan : hintString.getSpans(0, hintString.length(), URLSpan.class)) {
            int start = hintString.getSpanStart(urlSpan);
            int end = hintString.getSpanEnd(urlSpan);
            // Each link gets an extra span over the same range whose draw state turns underlining
            // off.
            hintString.setSpan(new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                }
            }, start, end, 0);
        }
        deviceHintText.setText(hintString);
        // Without LinkMovementMethod the link spans would show but not respond to taps.
        deviceHintText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Serves the two feature slides, and each page is a new SensorSlideFragment built for its
     * position.
     */
    private class SlidePagerAdapter extends FragmentStatePagerAdapter {

        public SlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return SensorSlideFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Must stay in step with the two dots in SensorFeatureSlider and the two cases in
            // SensorSlideFragment.showSlide.
            return 2;
        }
    }
}
