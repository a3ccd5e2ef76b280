/*
 * Shows a three-tab pager of music lists for the device named by DeviceInfo, with one
 * MusicListFragment per media type, and fills in file URLs for type-12 songs from the server.
 * onCreate reads the channel and the device name. setupViews then links the tabs and the pager and
 * opens the tab that matches the channel. The activity is subscribed on EventBus only between
 * onStart and onStop. onStart and each accepted media-changed event reset loadCount and call
 * refreshImages, which requests URLs for songs that lack one and, after saving a response, calls
 * itself again until nothing is missing or the loadCount limit is hit.
 */
package com.jalbebex.smartNursery.audioMonitoring.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.request.FileUploadRequest;
import com.jalbebex.framework.api.response.FileLink;
import com.jalbebex.framework.service.p2p.ParamParser;
import com.jalbebex.smartNursery.audioMonitoring.detail.MusicListFragment;
import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice;
import com.jalbebex.smartNursery.audioMonitoring.model.LayoutConfig;
import com.jalbebex.smartNursery.songs.SongDatabase;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.smartNurseryMain.BaseActivity;
import com.jalbebex.smartNursery.utils.DeviceInfo;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicListActivity extends BaseActivity implements View.OnClickListener {
    private final String tag = "MusicListActivity";
    /**
     * Device name from DeviceInfo. It is passed whole to the fragments and the download request,
     * and reduced with ParamParser.extractId for SongDatabase keys.
     */
    private String registerId;
    /**
     * Channel from DeviceInfo, used only to pick the starting tab through getTabPosition.
     */
    private int mediaType = 0;
    /**
     * Number of refreshImages calls since the last reset in onStart or onMusicChanged; it bounds
     * the self-repeating fetch chain.
     */
    private int loadCount = 0;
    /**
     * Because refreshImages increments before it checks, at most 14 requests are sent per reset:
     * the 15th call sees 15 >= 15 and stops.
     */
    private int maxLoadCount = 15;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("MusicListActivity", "onCreate");
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        mediaType = DeviceInfo.getInstance().getChannel();
        registerId = DeviceInfo.getInstance().getName();
        setContentView(R.layout.activity_music_list);
        setupViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so onMusicChanged receives events only
        // between those two callbacks.
        EventBus.getDefault().register(this);
        AppLog.debug(tag, "onStart()");
        // Resetting before the call gives each start a fresh request budget, even if an earlier
        // chain stopped at the limit.
        loadCount = 0;
        refreshImages();
    }

    private void setupViews() {
        View btnBack = findViewById(R.id.fr_audio_lullaby_header_back);
        TabLayout tabLayout = findViewById(R.id.activity_music_list_tabs);
        pager = findViewById(R.id.activity_music_list_pager);
        findViewById(R.id.tv_audio_lullaby_header_download).setOnClickListener(this);

        // With three pages, no page is ever outside a limit of two, so the pager keeps all three
        // fragments once they are built.
        pager.setOffscreenPageLimit(2);
        tabLayout.addTab(tabLayout.newTab().setText(getText(R.string.lullabies)));
        tabLayout.addTab(tabLayout.newTab().setText(getText(R.string.audio_books)));
        tabLayout.addTab(tabLayout.newTab().setText(getText(R.string.recordings)));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        MusicPagerAdapter adapter = new MusicPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // The two listeners keep the tabs and the pager in step both ways: swiping moves the tab
        // indicator, and tapping a tab sets the pager page.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        btnBack.setOnClickListener(this);
        // Opens the tab for the current channel; for example, channel 12 gives page 1 and an
        // unknown channel gives page 0.
        pager.setCurrentItem(getTabPosition(mediaType));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fr_audio_lullaby_header_back:
                onBackPressed();
                break;
            case R.id.tv_audio_lullaby_header_download:
                Intent intent = new Intent(MusicListActivity.this, HubbleAudioStoreActivity.class);
                // The store screen receives the index of the tab being shown, from 0 to 2.
                intent.putExtra("selected_position", pager.getCurrentItem());
                startActivity(intent);
                break;
        }
    }

    /**
     * Maps a media type to a tab index: 2 and 12 go to tab 1, 20 goes to tab 2, and anything else
     * goes to tab 0. This agrees with getItem, which builds tabs 0, 1 and 2 with types 10, 12 and
     * 20.
     */
    private int getTabPosition(int type) {
        switch (type) {
            case 2:
            case 12:
                return 1;
            case 20:
                return 2;
            default:
                return 0;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onStop() {
        AppLog.debug(tag, "onStop()");
        // Uses the same extracted device id and type 12 that refreshImages reads and writes, and
        // runs before unregistering and before super.onStop.
        SongDatabase.getInstance().clearImageUrl(ParamParser.extractId(registerId), 12);
        // Paired with the EventBus.getDefault().register(this) call in onStart.
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AppLog.debug(tag, "onDestroy()");
        super.onDestroy();
    }

    /**
     * State-saving fragment adapter that builds a new MusicListFragment for a page index on
     * demand.
     */
    private class MusicPagerAdapter extends FragmentStatePagerAdapter {
        public MusicPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Tab 0, and any position other than 1 or 2, uses type 10.
            int newType = 10;
            switch (position) {
                case 1:
                    newType = 12;
                    break;

                case 2:
                    newType = 20;
                    break;
            }
            AppLog.debug(tag, "Pager type: " + newType);
            return MusicListFragment.newInstance(newType, registerId);
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * Delivered on the main thread, so both the logging and refreshImages run there. An event
     * passes only if Util.isSameMediaList accepts it for this device and type 12 and its
     * getHeight() value is 56. A passing event then resets the request budget and fetches the URLs
     * again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMusicChanged(LayoutConfig camera) {
        if (!Util.isSameMediaList(registerId, 12, camera)) {
            AppLog.warn(tag, "Not in current media list, no need to update");
            return;
        }

        if (camera.getHeight() != 56) {
            AppLog.warn(tag, "It's not MEDIA_CHANGED type (56), event type: " + camera.getHeight());
            return;
        }

        AppLog.debug(tag, "Media Event: type: " + camera.getHeight() + ", regId: " + camera.getDescription() + ", name: " + camera.getTitle());
        loadCount = 0;
        refreshImages();
    }

    /**
     * Builds one batch request for this device's type-12 songs whose stored url does not already
     * contain their file name. On a good response it stores each returned url on its song and
     * calls itself again. Saved songs drop out of the next batch, so lists longer than 100 are
     * worked through in rounds. For example, 250 missing songs that all come back take three
     * requests, plus a fourth call that finds none.
     */
    private void refreshImages() {
        loadCount++;
        AppLog.debug(tag, "image count: " + loadCount + ", max: " + maxLoadCount);
        // The count is taken before the check, so with maxLoadCount 15 the 15th call since a reset
        // returns without sending a request.
        if (loadCount >= maxLoadCount) {
            AppLog.warn(tag, "-4 loadImageUrls() in the loop => break the loop, count: " + loadCount);
            return;
        }

        List<AudioMonitoringDevice.SongObject> list = SongDatabase
                .getInstance().getSongsByType(12, ParamParser.extractId(registerId));
        FileUploadRequest request;
        List<String> fileList = new ArrayList<>();
        AudioMonitoringDevice.SongObject song;
        String filename;
        AppLog.debug(tag, "load image urls, max size: " + list.size());
        for (int i = 0; i < list.size(); i++) {
            song = list.get(i);
            filename = song.getFileName();
            // A song counts as resolved when its url is non-empty and contains its file name; such
            // songs are left out of the request.
            if (!TextUtils.isEmpty(song.getUrl()) && song.getUrl().contains(song.getFileName())) {
                continue;
            }

            // Checked before adding, so a batch holds at most 100 names and later songs wait for
            // the next round.
            if (fileList.size() >= 100) {
                // at most 100 files per request
                break;
            }
            fileList.add(filename);
        }
        AppLog.debug(tag, "Image files size: " + fileList.size());
        // An empty batch ends the chain here, which is the usual way it stops.
        if (fileList.size() <= 0) {
            AppLog.warn(tag, "-3 Image file is empty, no need to get image urls");
            return;
        }

        // Content type 12 matches the type the songs were read with.
        request = new FileUploadRequest();
        request.setContentType(12);
        request.setFileType(1);
        request.setFiles(fileList);

        // Sends the batch with the stored API key and the full registerId. The first lambda
        // receives the response body as a string. The second receives any error, which is only
        // logged and ends the chain.
        DeviceManager.getInstance(AppContext.getContext()).downloadResourceAudio(
                SharedPreferenceManager.getInstance().getStringOrEmpty("api_key"),
                registerId,
                request,
                response -> {
                    // A null body, or one of length 0 or 1, is treated as nothing to store and
                    // ends the chain.
                    if (response != null && response.length() > 1) {
                        AppLog.debug(tag, "Image response: " + response);
                        SongDatabase songDatabase = SongDatabase.getInstance();
                        JSONArray jResources;
                        JSONObject jResponse;
                        FileLink file;
                        try {
                            jResponse = new JSONObject(response);
                            // The body must be an object with a content array; each element is
                            // mapped to a FileLink with Gson.
                            jResources = jResponse.getJSONArray("content");
                            for (int i = 0; i < jResources.length(); i++) {
                                jResponse = jResources.getJSONObject(i);
                                file = new Gson().fromJson(jResponse.toString(), FileLink.class);
                                AppLog.debug(tag, "Download file name: " + file.getFilename()
                                        + ", url: " + file.getUrl());
                                // Each returned file name is passed through Util.toMp3Name before
                                // the lookup, so the song is found by the converted name.
                                AudioMonitoringDevice.SongObject songEntry = songDatabase.getSong(ParamParser.extractId(registerId), 12, Util.toMp3Name(file.getFilename()));
                                // A name with no matching song ends the whole callback: the
                                // remaining entries are not saved and no further round is started.
                                if (songEntry == null) {
                                    AppLog.warn(tag, "-3 song null");
                                    return;
                                }
                                songEntry.setUrl(file.getUrl());
                                songDatabase.saveSong(songEntry);
                            }
                            // Reached only after every entry was saved, so the next round leaves
                            // them out. loadCount is not reset here, so the chain stays within its
                            // budget.
                            refreshImages();
                        } catch (JSONException e) {
                            // Malformed JSON or a missing content array lands here. Entries saved
                            // before the failure stay saved, and the chain stops.
                            e.printStackTrace();
                            AppLog.error(tag, "Download JSONException: " + e.toString());
                        }
                    } else {
                        AppLog.warn(tag, "-3 image response: " + response);
                    }
                },
                error -> {
                    error.printStackTrace();
                    AppLog.error(tag, "Download Error: " + error.toString());
                }
        );
    }
}
