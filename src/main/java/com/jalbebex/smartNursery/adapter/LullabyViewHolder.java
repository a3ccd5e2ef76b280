/*
 * Binds one song row in a list: an icon, a title, a path line, a play/stop toggle, and an option
 * button that opens a spinner menu. bind sizes the icon and picks its source by song type. Type 12
 * shows a .png cover named after the audio file; when no stored URL contains that name, loadImage
 * asks DeviceManager for a link and saves it to SongDatabase. bind also turns the play button on
 * when the value DeviceInfo returns from getFirmwareVersion matches the song. Play clicks call
 * playSong or stopSong on the SongListener and flip the button; the option button arms the spinner
 * so that its next selection calls selectSong.
 */
package com.jalbebex.smartNursery.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.request.FileUploadRequest;
import com.jalbebex.framework.api.response.FileLink;
import com.jalbebex.smartNursery.callbacks.SongListener;
import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice;
import com.jalbebex.smartNursery.audioMonitoring.view.AudioStateView;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.songs.SongDatabase;
import com.jalbebex.smartNursery.thermometer.views.SimpleItemSelectedListener;
import com.jalbebex.smartNursery.utils.CustomSpinner;
import com.jalbebex.smartNursery.utils.DeviceInfo;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LullabyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Log tag used for every AppLog call in this holder.
     */
    private final String tag = "LullabyHolder";
    private CircleImageView iconView;
    private View iconLayout;
    private TextView titleView, descriptionView;
    private RelativeLayout optionLayout;
    private AudioStateView playButton;
    private SongListener listener;
    private AudioMonitoringDevice.SongObject song;
    /**
     * Read once at construction; a null value blocks play clicks, and the value is sent with image
     * download requests.
     */
    private String userId;
    private CustomSpinner menuSpinner;
    // Spinner selections are ignored unless the menu was opened from the option button
    private boolean ignoreSelection = true;

    public LullabyViewHolder(View itemView, SongListener listener) {
        super(itemView);

        ignoreSelection = true;
        iconView = (CircleImageView) itemView.findViewById(R.id.iv_icon_lullaby);
        iconLayout = itemView.findViewById(R.id.layout_icon_lullaby);
        titleView = (TextView) itemView.findViewById(R.id.tv_lullaby_title);
        descriptionView = (TextView) itemView.findViewById(R.id.tv_lullaby_description);

        playButton = (AudioStateView) itemView.findViewById(R.id.iv_lullaby_play);
        optionLayout = (RelativeLayout) itemView.findViewById(R.id.rl_lullaby_option);

        this.listener = listener;
        userId = DeviceInfo.getInstance().getName();

        menuSpinner = (CustomSpinner) itemView.findViewById(R.id.item_audio_spn_menu);
        // Menu labels come from the audio_menu string array and use the record-menu row layout.
        menuSpinner.setAdapter(new ArrayAdapter<String>(itemView.getContext(), R.layout.item_menu_audio_record, R.id.item_menu_record_tv_title, itemView.getContext().getResources().getStringArray(R.array.audio_menu)) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Dropdown rows reuse the closed-spinner layout built by getView, then only swap
                // the icon.
                View view = super.getView(position, convertView, parent);
                ImageView imageView = (ImageView) view.findViewById(R.id.item_menu_record_imv_icon);
                // Position 0 gets the delete icon, 1 the edit icon, and any later entry the
                // transfer icon.
                switch (position) {
                    case 0:
                        imageView.setImageResource(R.drawable.delete_recording);
                        break;
                    case 1:
                        imageView.setImageResource(R.drawable.edit_recording);
                        break;
                    default:
                        imageView.setImageResource(R.drawable.transfer_recording);
                }
                return view;
            }
        });

        menuSpinner.setOnItemSelectedListener(new SimpleItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int postion, long id) {
                // Disarms before notifying, so only the first selection after an option click
                // reaches the listener; later or programmatic selections are ignored until the
                // option button is clicked again.
                if (!ignoreSelection) {
                    ignoreSelection = true;
                    if (listener != null) {
                        // Uses the holder's current song field, so the song chosen is the one
                        // bound at selection time, not the one bound when the listener was built.
                        listener.selectSong(LullabyViewHolder.this.song);
                    }
                }
            }
        });
        // Runs while ignoreSelection is still true, so this initial selection triggers no
        // selectSong call.
        menuSpinner.setSelection(0);


    }

    public void bind(AudioMonitoringDevice.SongObject song, int position, boolean showRecordingMenu) {
        // Rebinding disarms the menu, so a recycled row cannot fire selectSong for its new song
        // without a fresh option click.
        ignoreSelection = true;
        this.song = song;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) iconView.getLayoutParams();
        iconView.setDisableCircularTransformation(false);
        iconLayout.setBackgroundResource(R.drawable.lullaby__icon_background);
        // Negative margins move the icon 5dp up and 2dp left inside its frame at a fixed 62dp
        // square; these values are set again on each bind because the layout params object is
        // reused.
        layoutParams.topMargin = (int) -Util.dpToPx(5, itemView.getContext());
        layoutParams.leftMargin = (int) -Util.dpToPx(2, itemView.getContext());
        layoutParams.width = (int) Util.dpToPx(62, itemView.getContext());
        layoutParams.height = (int) Util.dpToPx(62, itemView.getContext());
        iconView.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) playButton.getLayoutParams();
        // With the recording menu, the play button sits left of the option layout, which stays
        // INVISIBLE for reloaded songs so its space is kept. Without the menu, the play button
        // aligns to the parent end and the option layout is GONE for reloaded songs.
        if(showRecordingMenu){
            optionLayout.setVisibility(song.isReloaded()?View.INVISIBLE:View.VISIBLE);
            layoutParams1.addRule(RelativeLayout.LEFT_OF, optionLayout.getId());
        }else{
            layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_END);
            optionLayout.setVisibility(song.isReloaded()?View.GONE:View.VISIBLE);
        }
        playButton.setLayoutParams(layoutParams1);


        if (song.getType() == 12) {
            // The cover image is named after the audio file, with a .png extension
            String imageName = song.getName().substring(0, song.getName().length() - 4) + ".png";
            loadImage(song.getUrl(), imageName, song.copy(), iconView);
        } else {
            int resolution;
            // Types 0 and 10 store the default lullaby icon on the song and type 20 the record
            // icon. Any other type keeps the song's own resolution and uses the default lullaby
            // icon only as placeholder and error image.
            if (song.getType() == 0 || song.getType() == 10) {
                song.setResolution(R.drawable.default_lullaby_icon);
                resolution = R.drawable.default_lullaby_icon;
            } else if (song.getType() == 20) {
                resolution = R.drawable.ic_record_default;
                song.setResolution(resolution);
            }  else {
                resolution = R.drawable.default_lullaby_icon;
            }
            // Loads the drawable id held in the song's resolution, falling back to the chosen
            // default while loading or on failure.
            com.squareup.picasso.Picasso.with(itemView.getContext()).load(song.getResolution()).placeholder(resolution).error(resolution).into(iconView);
        }

        titleView.setText(song.getFormattedName());
        descriptionView.setText(song.getPath());

        String currentSong = DeviceInfo.getInstance().getFirmwareVersion();
        // The playing value matches either the plain name or "type_name"; for example, type 20
        // with name "a.mp3" matches "20_a.mp3". A null value turns the button off.
        if (currentSong != null && (currentSong.equals(song.getName()) || currentSong.equals(song.getType() + "_" + song.getName()))) {
            playButton.setState(true);
        } else {
            playButton.setState(false);
        }

        playButton.setOnClickListener(this);
        optionLayout.setOnClickListener(this);
    }

    /**
     * A URL saved in SongDatabase for the same mac, type and name replaces the passed one. Picasso
     * loads the URL only when it is non-empty and contains the expected image name; otherwise the
     * default cover is shown and a download link is requested.
     */
    private void loadImage(String downloadUrl, final String imageName, AudioMonitoringDevice.SongObject song, final ImageView imageView) {
        AudioMonitoringDevice.SongObject s = SongDatabase.getInstance().getSong(song.getMac(), song.getType(), song.getName());
        if (s != null) downloadUrl = s.getUrl();
        AppLog.debug(tag, "Image name: %s, url: %s", imageName, downloadUrl);
        if (!TextUtils.isEmpty(downloadUrl) && downloadUrl.contains(imageName)) {
            com.squareup.picasso.Picasso.with(itemView.getContext()).load(downloadUrl).placeholder(R.drawable.default_audio_book).error(R.drawable.default_audio_book).into(imageView);

        } else {
            imageView.setImageResource(R.drawable.default_audio_book);

            // Download
            FileUploadRequest downloadRequest = new FileUploadRequest();
            // Asks for one file of file type 1 under the song's content type, named by imageName.
            downloadRequest.setContentType(song.getType());
            downloadRequest.setFileType(1);
            List<String> list = new ArrayList<>();
            list.add(imageName);
            downloadRequest.setFiles(list);
            // Holds whatever song the holder shows at request time; the reply draws only if the
            // holder still shows that same object.
            final AudioMonitoringDevice.SongObject boundSong = LullabyViewHolder.this.song;

            DeviceManager.getInstance(AppContext.getContext()).downloadResourceAudio(SharedPreferenceManager.getInstance().getStringOrEmpty("api_key"),
                    userId, downloadRequest,
                    response -> {
                        // Replies of length 0 or 1 carry no usable content and only produce a
                        // warning, leaving the default cover in place.
                        if (response != null && response.length() > 1) {
                            AppLog.debug(tag, "Image response: " + response);
                            try {
                                JSONObject jObject = new JSONObject(response);
                                // Only the first entry of the "content" array is read and mapped
                                // to FileLink through Gson.
                                jObject = jObject.getJSONArray("content").getJSONObject(0);
                                FileLink f = new com.google.gson.Gson().fromJson(jObject.toString(), FileLink.class);
                                AppLog.debug(tag, "Download file name: " + f.getFilename() + ", url: " + f.getUrl() + ", name: " + imageName);
                                if (LullabyViewHolder.this.song == boundSong) {
                                    // Resized to 70dp square; when the holder has moved on to
                                    // another song, the image is skipped but the link is still
                                    // stored below.
                                    com.squareup.picasso.Picasso.with(AppContext.getContext()).load(f.getUrl()).resize((int) Util.dpToPx(70), (int) Util.dpToPx(70))
                                            .placeholder(R.drawable.default_audio_book).error(R.drawable.default_audio_book).into(imageView);
                                }
                                // Saving the link lets the next bind find a stored URL containing
                                // the image name, so it loads directly without another download.
                                song.setUrl(f.getUrl());
                                SongDatabase.getInstance().saveSong(song);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                AppLog.error(tag, "Download JSONException: " + e.toString());
                            }
                        } else {
                            AppLog.warn(tag, "-3 image response: " + response);
                        }
                    },
                    error -> {
                        // Failures are only logged; the row keeps the default cover until the next
                        // bind tries again.
                        error.printStackTrace();
                        AppLog.error(tag, "Download Error name: " + imageName + ", error: " + error.toString());
                    });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_lullaby_play:
                // Does nothing until a listener, a user id and a bound song are all present.
                if (listener == null || userId == null || song == null)
                    return;
                if (playButton.isOn()) {
                    listener.stopSong(song);
                } else {
                    listener.playSong(song);
                }
                // The button flips right after the listener call, without waiting for any
                // confirmation of playback.
                playButton.setState(!playButton.isOn());
                break;
            case R.id.rl_lullaby_option:
                // Arms the spinner so that the selection made from the menu opened next is
                // forwarded to selectSong.
                ignoreSelection = false;
                menuSpinner.performClick();
                break;
            default:
        }
    }

}
