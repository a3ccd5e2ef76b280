/*
 * Runs the smart scale feature tour. onCreate slides a scale image in from half the screen width,
 * starts a frame animation, and fills a ViewPager with three slide fragments that a
 * ScaleFeatureSlider follows. It also turns the "don't have a device" text into a tappable link
 * without an underline. The skip button's label and its destination both depend on the
 * "register_success" preference, which is read once in onCreate. With "success" the button opens
 * ScaleInstructionsActivity, and otherwise it opens LoginActivity.
 */
package com.jalbebex.smartNursery.weightscale;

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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.smartNurseryMain.LoginActivity;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

public class SmartScaleFeatureActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView dontHaveDeviceText;
    private ViewPager pager;
    private FeaturePagerAdapter pagerAdapter;
    private ScaleFeatureSlider slider;
    private TextView skipSetupButton;
    private ImageView scaleAnimImage;
    private ImageView featuresAnimImage;
    /**
     * Holds the cached "register_success" preference, assigned in onCreate and read again in
     * onClick, so a change made elsewhere while this screen is open is not seen here. The "" start
     * value keeps equals() from failing on null.
     */
    private String registerStatus = "";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("ScaleFeatureActivity", "onCreate");
        // requestWindowFeature has to run before setContentView, because the platform rejects
        // window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_scalefeatures);
        // Plays the left-in/left-out pair on entry, and onBackPressed plays the matching right
        // pair on exit.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        TextView title=(TextView)findViewById(R.id.tv_toolbar_title);
        title.setText(R.string.features);

        scaleAnimImage=(ImageView)findViewById(R.id.scaleanim);

        // Passes the context to the manager before the no-argument getInstance() call further down
        // in onCreate.
        SharedPreferenceManager.getInstance(this);

        featuresAnimImage=(ImageView)findViewById(R.id.scaleFeaturesAnim);
        // The cast requires the view's background drawable to be an AnimationDrawable, or a
        // ClassCastException is thrown here.
        AnimationDrawable frameAnimation =
               (AnimationDrawable) featuresAnimImage.getBackground();
        frameAnimation.start();

        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rootlayout);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        int actionBarHeight = displayMetrics.heightPixels -rootLayout.getMeasuredHeight();
        int[] startPos = new int[2];
        scaleAnimImage.getLocationOnScreen(startPos);
        // This is half the screen width in pixels, used as the start offset for the slide-in. For
        // example, a 1080 px wide display gives 540.
        int screenWidth = displayMetrics.widthPixels/2;


        // The image starts shifted right by that offset and animates back to its laid-out position
        // over 1000 ms, after a 500 ms delay. The ViewPropertyAnimator starts on its own without a
        // start() call.
        scaleAnimImage.setTranslationX(screenWidth);
        scaleAnimImage.animate()
                .translationX(0f)
                .setDuration(1000)
                .setStartDelay(500);



        dontHaveDeviceText = (TextView) findViewById(R.id.textViewDontHaveDevice);
        setupDontHaveDeviceLink();

        pager = (ViewPager) findViewById(R.id.viewPager);
        pagerAdapter = new FeaturePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // Resets the fragment class's static counter each time this screen is created, before the
        // pager makes its pages.
        SmartScaleFeaturesSlideFragment.animationPlayed = 0;
        slider = (ScaleFeatureSlider) findViewById(R.id.slider);
        slider.setViewPager(pager);


        skipSetupButton = (TextView) findViewById(R.id.btn_devicefeatures_skiptosetup);
        skipSetupButton.setOnClickListener(this);

        registerStatus = SharedPreferenceManager.getInstance().getString(
                "register_success", "");
        // Only the exact value "success" counts as registered. An absent key yields "", which
        // selects the login label.
        if (registerStatus.equals("success")) {

            skipSetupButton.setText(getString(R.string.skip_to_setup));
        } else {
            skipSetupButton.setText(getString(R.string.login_to_setup));
        }
    }

    /**
     * FragmentStatePagerAdapter asks getItem for each page, and getCount fixes the positions at 0
     * to 2.
     */
    private class FeaturePagerAdapter extends FragmentStatePagerAdapter {


        public FeaturePagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int position) {


            return SmartScaleFeaturesSlideFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return 3;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_devicefeatures_skiptosetup:
                // Repeats the test used for the label in onCreate, so the button goes where its
                // text says.
                if (registerStatus.equals("success")) {
                    Intent intent = new Intent(SmartScaleFeatureActivity.this, ScaleInstructionsActivity.class);
                    startActivity(intent);
                } else {
                    Intent i = new Intent(SmartScaleFeatureActivity.this, LoginActivity.class);

                    startActivity(i);
                }

                break;
            default:
                break;
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed has finished the activity, so the exit plays the
        // right-side pair that mirrors the entry animation.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);

    }

    private void setupDontHaveDeviceLink() {
        // The cast lets extra spans be attached to the text parsed from the HTML string resource.
        Spannable dontHaveDeviceSpannable = (Spannable) Html.fromHtml(getString(R.string.dont_have_device_buy_now_smart_scale));

        // For each link range, an UnderlineSpan over the same range has its updateDrawState turn
        // underlining off. The text is drawn without an underline, while the URLSpan still handles
        // taps.
        for (final URLSpan span : dontHaveDeviceSpannable.getSpans(0, dontHaveDeviceSpannable.length(), URLSpan.class)) {
            dontHaveDeviceSpannable
                    .setSpan(new UnderlineSpan() {
                                 @Override
                                 public void updateDrawState(TextPaint tp) {
                                     tp.setUnderlineText(false);
                                 }
                             },
                            dontHaveDeviceSpannable.getSpanStart(span),
                            dontHaveDeviceSpannable.getSpanEnd(span), 0
                    );
        }
        dontHaveDeviceText.setText(dontHaveDeviceSpannable);
        // Without LinkMovementMethod, the URLSpans in a TextView do not respond to taps.
        dontHaveDeviceText.setMovementMethod(LinkMovementMethod
                .getInstance());

    }
    @Override
    protected void onDestroy() {
        AppLog.logNavigation("ScaleFeatureActivity", "onDestroy");
        super.onDestroy();
    }



}
