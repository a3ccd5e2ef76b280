/*
 * Shows the introduction before projector setup. It has a five-page pager of feature fragments
 * with a Slider indicator bound to it, a "don't have a device" text with a tappable link, a back
 * icon that closes the screen and a skip button that opens device configuration in projector mode.
 * The activity is the click listener for both buttons and tells them apart by view id.
 */
package com.jalbebex.smartNursery.projector.activity;

import android.content.Intent;
import android.graphics.Color;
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
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.projector.detail.SlideShowFeatureFragment;
import com.jalbebex.smartNursery.projector.view.Slider;
import com.jalbebex.smartNursery.smartNurseryMain.DeviceConfigureActivity;
import com.jalbebex.smartnursery.R;

public class PreSetupActivity extends AppCompatActivity implements View.OnClickListener {
    private ViewPager viewPager;
    private PreSetupPagerAdapter adapter;
    private Slider slider;
    private TextView dontHaveDeviceText;
    private ImageView backButton;
    private Button skipButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String tag = "PreSetupActivity";
        AppLog.logNavigation(tag, "onCreate");

        setContentView(R.layout.activity_pre_setup);

        dontHaveDeviceText = (TextView) findViewById(R.id.textViewDontHaveDevice);
        // dontHaveDeviceText must be assigned first, since the method writes straight into it.
        linkifyDontHaveDeviceText();

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        adapter = new PreSetupPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        slider = (Slider) findViewById(R.id.slider);
        slider.setViewPager(viewPager);

        backButton = (ImageView) findViewById(R.id.imageViewBack);
        backButton.setOnClickListener(this);

        skipButton = (Button) findViewById(R.id.buttonSkip);
        skipButton.setOnClickListener(this);

    }

    /**
     * Parses the HTML string resource and, over each link's range, adds an underline span whose
     * draw state turns underlining off, so links show without an underline; LinkMovementMethod
     * then makes them respond to taps.
     */
    private void linkifyDontHaveDeviceText() {

        Spannable s = (Spannable) Html.fromHtml(getString(R.string.dont_have_device_buy_now));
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

    @Override
    public void onClick(View view) {
        if (view.getId() ==R.id.imageViewBack) {
            // Tints the back icon blue just before the activity closes.
            backButton.setColorFilter(Color.argb(255, 5, 134, 190));
            finish();
        } else if (view.getId() == R.id.buttonSkip) {

            Intent intent = new Intent(this, DeviceConfigureActivity.class);
            // Sends mode_device as mode_projector; the finish that follows takes this screen off
            // the back stack, so Back from configuration does not return here.
            intent.putExtra("mode_device", "mode_projector");
            this.startActivity(intent);

            finish();

        }

    }

    @Override
    protected void onDestroy() {
        String tag = "PreSetupActivity";
        AppLog.logNavigation(tag, "onDestroy");
        super.onDestroy();
    }


    /**
     * Builds each page on demand from its position; FragmentStatePagerAdapter may destroy
     * off-screen pages and keep only their saved state.
     */
    private class PreSetupPagerAdapter extends FragmentStatePagerAdapter {
        public PreSetupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            return SlideShowFeatureFragment.newInstance (pos);
        }

        @Override
        public int getCount() {
            // The page count is fixed, so getItem receives positions 0 to 4.
            return 5;
        }
    }
}
