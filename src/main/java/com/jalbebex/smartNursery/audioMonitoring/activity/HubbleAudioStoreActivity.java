/*
 * Shows a two-tab audio store, lullabies and audio books, in a ViewPager whose pages are
 * AudioStoreFragment instances for the current device. Two listeners keep tabs and pages in step:
 * swipes select the tab and tab taps change the page. The intent extra selected_position picks the
 * first page shown.
 */
package com.jalbebex.smartNursery.audioMonitoring.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.audioMonitoring.detail.AudioStoreFragment;
import com.jalbebex.smartNursery.smartNurseryMain.BaseActivity;
import com.jalbebex.smartNursery.utils.DeviceInfo;
import com.jalbebex.smartnursery.R;

public class HubbleAudioStoreActivity extends BaseActivity implements
        View.OnClickListener {

    private final String logTag = "HubbleAudioStore";
    private String currentDeviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    AppLog.logNavigation(logTag, "onCreate");
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        setContentView(R.layout.activity_music_list);
        // Read before setupViews so the adapter's getItem already has it when the pager asks for
        // its first fragments.
        currentDeviceId = DeviceInfo.getInstance().getName();
        setupViews();
    }

    private void setupViews() {
        View viewById = findViewById(R.id.music_list_root_view);
        // Overrides the layout's root background with a fixed color.
        viewById.setBackgroundColor(Color.parseColor("#006a91"));
        final View headerBackButton = findViewById(R.id.fr_audio_lullaby_header_back);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.activity_music_list_tabs);
        final ViewPager viewPager = (ViewPager) findViewById(R.id.activity_music_list_pager);
        findViewById(R.id.tv_audio_lullaby_header_download).setVisibility(View.GONE);
	    ((TextView)findViewById(R.id.tv_audio_lullaby_header_title)).setText(getString(R.string.hubble_audio_store));


        tabLayout.addTab(tabLayout.newTab().setText(getText(R.string.lullabies)));
        tabLayout.addTab(tabLayout.newTab().setText(getText(R.string.audio_books)));

        viewPager.setAdapter(new AudioStorePagerAdapter(getSupportFragmentManager()));
        // Pager-to-tab direction: a swipe updates the selected tab.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Tab-to-pager direction; the other two callbacks need no action because the pager already
        // shows the right page.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Nothing here
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Nothing here
            }
        });
        headerBackButton.setOnClickListener(this);
        // Defaults to the lullabies page when the extra is absent. It is set after the adapter and
        // listeners, so a nonzero position also moves the tab through the page change listener.
        viewPager.setCurrentItem(getIntent().getIntExtra("selected_position", 0));
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.fr_audio_lullaby_header_back:
                onBackPressed();
                break;
            default:
                // do nothing
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * FragmentStatePagerAdapter may drop a page's fragment and ask for it again, so getItem builds
     * a new instance on every call.
     */
    private class AudioStorePagerAdapter extends FragmentStatePagerAdapter {
        public AudioStorePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 1 is the audio books tab and gets type 12; position 0 and any other value
            // get type 10, the lullabies tab.
            int fragmentType;
            switch (position) {
                case 1:
                    // audio books tab
                    fragmentType = 12;
                    break;
                case 0:
                default:
                    fragmentType = 10;
                    break;
            }
            return AudioStoreFragment.newInstance(fragmentType, currentDeviceId);
        }

        @Override
        public int getCount() {
            // Must match the two tabs added in setupViews.
            return 2;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.logNavigation(logTag, "onDestroy");
    }
}
