/*
 * Shows a three-slide feature tour for the current device type. The layout is picked from
 * DeviceInfo, a scale image runs a frame animation and a slide-in, and a buy-now text gets
 * clickable links. A fragment pager supplies the slides, and the custom dot slider follows the
 * pager. A registration flag is read once in onCreate, and onClick uses it to open setup or login,
 * then finishes.
 */
package com.jalbebex.smartNursery.humidifier;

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
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.smartNurseryMain.LoginActivity;
import com.jalbebex.smartNursery.utils.DeviceInfo;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

public class HumidifierFeatureActivity extends AppCompatActivity implements View.OnClickListener {

    private HumidifierFeaturePagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private HumidifierFeatureSlider slider;
    private TextView skipToSetupText;
    private TextView dontHaveDeviceText;
    private TextView scaleText;
    private ImageView scaleAnimView;
    private ImageView scaleAnimImage;
    /**
     * Starts empty and is filled in onCreate; only the exact value "success" leads to the setup
     * path.
     */
    private String registerStatus = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("HumFeatureActivity","onCreate");
        // Must come before setContentView, because requesting a window feature after content is
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // HUM2 and AIR_PURIFIER get their own layouts and every other type gets the base one; each
        // layout must contain all the ids looked up below.
        if(DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.HUM2) {
            setContentView(R.layout.activity_humidifier_v2_features);
        } else if(DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.AIR_PURIFIER) {
            setContentView(R.layout.activity_air_purifier_features);
        }else {
            setContentView(R.layout.activity_humidifier_features);
        }
        FrameLayout backBtn = (FrameLayout) findViewById(R.id.device_setup_toolbar_frame_back);
        backBtn.setOnClickListener(HumidifierFeatureActivity.this);
        TextView header = (TextView) findViewById(R.id.device_setup_toolbar_tv_title);
        header.setText(getResources().getString(R.string.features));
        // Paired with the reverse animations set in onBackPressed.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        scaleText = (TextView) findViewById(R.id.textViewscale);
        scaleAnimView = (ImageView) findViewById(R.id.scaleanim);
        // Called with this context before the no-argument getInstance used further down; its
        // return value is discarded.
        SharedPreferenceManager.getInstance(this);
        scaleAnimImage = (ImageView) findViewById(R.id.scaleFeaturesAnim);
        // The cast requires the image's background to be an AnimationDrawable; otherwise onCreate
        // throws ClassCastException.
        AnimationDrawable anim = (AnimationDrawable) scaleAnimImage.getBackground();
        anim.start();
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.rootlayout);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        int toolbarheight = metrics.heightPixels - layout.getMeasuredHeight();
        int[] rootlocation = new int[2];
        scaleAnimView.getLocationOnScreen(rootlocation);
        // Half the screen width: on a 1080 px wide display the image starts 540 px to the right,
        // then slides back to 0 over 1000 ms after a 500 ms delay.
        int offset = metrics.widthPixels / 2;
        scaleAnimView.setTranslationX(offset);
        // ViewPropertyAnimator starts by itself on the next frame, so no start call is needed.
        scaleAnimView.animate().translationX(0.f).setDuration(1000)
                .setStartDelay(500);
        dontHaveDeviceText = (TextView) findViewById(R.id.textViewDontHaveDevice);
        setupBuyNowLink();
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        pagerAdapter = new HumidifierFeaturePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Reset to 0 each time this screen is created.
        HumidifierFeatureSlideFragment.animationCount = 0;
        slider = (HumidifierFeatureSlider) findViewById(R.id.slider);
        slider.setViewPager(viewPager);
        skipToSetupText = (TextView) findViewById(R.id.btn_devicefeatures_skiptosetup);
        skipToSetupText.setOnClickListener(HumidifierFeatureActivity.this);
        // Read once here, and onClick relies on this cached value rather than reading the
        // preference again.
        registerStatus = SharedPreferenceManager.getInstance().getString("register_success", "");
        if (registerStatus.equals("success")) {
            skipToSetupText.setText(getString(R.string.skip_to_setup));
        } else{
            skipToSetupText.setText(getString(R.string.login_to_setup));
        }

    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view id are ignored.
        switch (v.getId()) {
            case R.id.btn_devicefeatures_skiptosetup:
                if(registerStatus.equals("success")) {
                    Intent intent = new Intent(this,HumidifierSetupActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent1 = new Intent(this,LoginActivity.class);
                    startActivity(intent1);
                }
                // Runs after either branch, so pressing back from setup or login does not return
                // to this tour.
                finish();
                break;
            case R.id.device_setup_toolbar_frame_back:
                onBackPressed();
                break;
        }

    }

    private class HumidifierFeaturePagerAdapter extends FragmentStatePagerAdapter {

        public HumidifierFeaturePagerAdapter(FragmentManager fragmentManager){
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return HumidifierFeatureSlideFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Fixed at three slides, which matches the three dots in HumidifierFeatureSlider;
            // positions 0 to 2 reach getItem.
            return 3;
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super so the right-side animations replace the default exit transition.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation("HumFeatureActivity","onDestroy");
        super.onDestroy();
    }

    private void setupBuyNowLink()
    {
        // The cast relies on Html.fromHtml returning a mutable spannable, so spans can be added to
        // it in place.
        Spannable spannable = (Spannable) Html.fromHtml(getString(R.string.dont_have_device_buy_now_humidifier));

        // Each link range is covered by an extra span whose draw state turns underlining off,
        // while the URLSpan still handles the click.
        for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class))
        {
            UnderlineSpan underlineSpan = new UnderlineSpan()
            {
                @Override
                public void updateDrawState(TextPaint tp)
                {
                    tp.setUnderlineText(false);
                }
            };
            spannable.setSpan(underlineSpan, spannable.getSpanStart(span),
                    spannable.getSpanEnd(span), 0);
        }
        dontHaveDeviceText.setText(spannable);
        // Without LinkMovementMethod, taps on the URLSpans would not open their links.
        dontHaveDeviceText.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
