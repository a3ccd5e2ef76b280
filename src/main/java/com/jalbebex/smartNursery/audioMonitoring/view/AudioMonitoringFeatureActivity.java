package com.jalbebex.smartNursery.audioMonitoring.view;

import android.content.Context;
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
import android.widget.TextView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.projector.ProjectorFeatureSlider;
import com.jalbebex.smartNursery.smartNurseryMain.LoginActivity;
import com.jalbebex.smartNursery.utils.DeviceInfo;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

/**
 * Presents an audio device's features before setup. It picks a hero image by device type and
 * slides it in from the right. It also starts a background frame animation and fills a ViewPager
 * with FeatureSlideFragment pages. The device type comes from the "set_up_device" extra written by
 * start. It is shared by the image choice, the pager adapter and the skip button's destination.
 * The skip button opens AudioMonitoringSetupActivity when the stored "register_success" preference
 * equals "success", otherwise LoginActivity, and then finishes this activity.
 */
public class AudioMonitoringFeatureActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView notDeviceText;

    /**
     * Read once in onCreate and checked again in onClick, so the button label and the activity it
     * opens always agree.
     */
    private String registerState = "";

    private DeviceInfo.DeviceType deviceType;

    /**
     * Puts the device type under the same extra key that onCreate reads back.
     */
    public static void start(Context context,  DeviceInfo.DeviceType deviceType){
        Intent intent = new Intent(context, AudioMonitoringFeatureActivity.class);
        intent.putExtra("set_up_device", deviceType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("AMFeatureActivity","onCreate");
        // requestWindowFeature has to run before setContentView, or Android throws when the
        // feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_audio_features);
        // The device type is read from the extra when present and falls back to MBP_162, so
        // deviceType is never null after this.
        if(getIntent().hasExtra("set_up_device")){
            deviceType = (DeviceInfo.DeviceType) getIntent().getSerializableExtra("set_up_device");
        }else{
            deviceType = DeviceInfo.DeviceType.MBP_162;
        }
        AppLog.debug("AMFeatureActivity","device type: "+deviceType);

        overridePendingTransition(R.anim.trans_left_in,R.anim.trans_left_out);

        ImageView imageView = (ImageView) findViewById(R.id.act_audio_features_img_projector);
        // Runs with this context before the no-argument getInstance call further down.
        SharedPreferenceManager.getInstance(this);
        if(deviceType == DeviceInfo.DeviceType.MBP_164) {
            imageView.setImageResource(R.drawable.mbp164_congratulation);
        }else if(deviceType == DeviceInfo.DeviceType.MBP_163){
            imageView.setImageResource(R.drawable.mbp_163_feature);
        }else{
            imageView.setImageResource(R.drawable.audio_monitoring);
        }
        ImageView animImage = (ImageView) findViewById(R.id.act_audio_features_img_bg_anim);
        // The animation image's background must be an AnimationDrawable, or this cast throws.
        AnimationDrawable animationDrawable = (AnimationDrawable) animImage.getBackground();
        animationDrawable.start();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int[] location = new int[2];
        imageView.getLocationOnScreen(location);
        // The image starts offset by half the screen width, for example 540 px on a 1080 px
        // screen. It then animates back to 0 over 1000 ms after a 500 ms delay.
        imageView.setTranslationX(metrics.widthPixels/2);
        imageView.animate().translationX(0).setDuration(1000).setStartDelay(500);

        notDeviceText = (TextView) findViewById(R.id.act_audio_feature_tv_not_device);
        setupNotDeviceText();

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        // The adapter reads deviceType for its page count and slide index, so deviceType must
        // already be set here.
        viewPager.setAdapter(new FeaturePagerAdapter(getSupportFragmentManager()));
        ProjectorFeatureSlider featureSlider = (ProjectorFeatureSlider) findViewById(R.id.slider);
        featureSlider.setViewPager(viewPager);
        TextView buttonSkip = (TextView) findViewById(R.id.act_audio_feature_btn_skip);
        buttonSkip.setOnClickListener(this);
        // Any value other than exactly "success", including the empty default, is treated as not
        // registered.
        registerState = SharedPreferenceManager.getInstance().getString("register_success","");
        if(registerState.equals("success")){
            buttonSkip.setText(getString(R.string.skip_to_setup));
        }else{
            buttonSkip.setText(getString(R.string.login_to_setup));
        }

    }

    @Override
    public void onClick(View v) {
        overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
        switch (v.getId()){
            case R.id.act_audio_feature_btn_skip:
                if(registerState.equals("success")){
                    Intent intent = new Intent(this,AudioMonitoringSetupActivity.class);
                    // The device type is forwarded so setup continues for the same device.
                    intent.putExtra("set_up_device", deviceType);
                    startActivity(intent);
                }else{
                    startActivity(new Intent(this,LoginActivity.class));
                }
                // The activity finishes after either destination, so pressing back does not return
                // to this screen.
                finish();
                break;
            case R.id.imageView:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so the finishing activity uses the right-side transition.
        overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation("AMFeatureActivity", "onDestroy");
        super.onDestroy();
    }

    /**
     * Supplies the pager pages. MBP_163 gets three slides, indexes 0 to 2. Every other type gets a
     * single page that always uses index 1.
     */
    private class FeaturePagerAdapter extends FragmentStatePagerAdapter{

        public FeaturePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if(deviceType == DeviceInfo.DeviceType.MBP_163){
                return FeatureSlideFragment.newInstance(position, deviceType);
            }else{
                // There is only one page here, so position is always 0 and slide 1 is requested
                // explicitly.
                return FeatureSlideFragment.newInstance(1, deviceType);
            }

        }

        @Override
        public int getCount() {
            return deviceType == DeviceInfo.DeviceType.MBP_163 ? 3:1;
        }
    }
    /**
     * Parses the HTML string resource and shows it in notDeviceText. LinkMovementMethod lets the
     * URLSpans in that text respond to taps.
     */
    private void setupNotDeviceText() {
        Spannable htmlText = (Spannable) Html.fromHtml(getString(R.string.dont_have_device_buy_now_audio_monitoring));
        URLSpan[] spansToRemove = htmlText.getSpans(0, htmlText.length(), URLSpan.class);
        for (URLSpan span : spansToRemove) {
            // An extra span covering each link's range turns underlining off while the URLSpan
            // itself stays in place.
            htmlText.setSpan(new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint tp) {
                    tp.setUnderlineText(false);
                }
            }, htmlText.getSpanStart(span), htmlText.getSpanEnd(span), 0);
        }
        notDeviceText.setText(htmlText);
        notDeviceText.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
