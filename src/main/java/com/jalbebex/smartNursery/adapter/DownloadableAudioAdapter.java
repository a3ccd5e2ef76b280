/*
 * Lists downloadable audio files in a RecyclerView, with one extra footer row whose loading
 * indicator follows the loading flag. addAudios appends files not already shown. bind rebuilds
 * each row from its FileInfo: title, length and size, thumbnail, and play or downloading state. It
 * also asks SongDatabase, for this user and profile, whether the download button is still needed.
 * Taps on the download and play buttons go to the OnAudioActionListener with the file under the
 * row at tap time. setLoading, clearAudios and addAudios with a non-null list each redraw the
 * whole list.
 */
package com.jalbebex.smartNursery.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.framework.api.response.FileInfo;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.songs.SongDatabase;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartnursery.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class DownloadableAudioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds only real files. The footer row is counted by getItemCount and never stored here.
     */
    private List<FileInfo> audios = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Read only when the footer row is bound, which is why setLoading notifies so the footer is
     * rebound.
     */
    private boolean loading;
    private OnAudioActionListener listener;
    private String userId;
    private int profileId;

    public DownloadableAudioAdapter(Context context, String userId, int profileId) {
        this.inflater = LayoutInflater.from(context);
        this.userId = userId;
        this.profileId = profileId;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        notifyDataSetChanged();
    }

    /**
     * Skips files already present by equals, keeping the existing entry and the current order, so
     * the same page added twice adds nothing. A null list is logged and ignored, with no redraw.
     */
    public void addAudios(List<FileInfo> audios) {
        if (audios==null){
            AppLog.error("DownloadableAdapter", "-3 audio null");
            return;
        }
        for (FileInfo item : audios) {
            if (!this.audios.contains(item)) this.audios.add(item);
        }

        notifyDataSetChanged();
    }

    public void clearAudios() {
        this.audios.clear();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Code 1 from getItemViewType is the footer, and every other code gets an audio row.
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.loading_view, parent, false);
            return new OptionalViewHolder(view);
        }

        View text = inflater.inflate(R.layout.item_downloadable_audio, parent, false);
        return new AudioViewHolder(text);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AudioViewHolder) {
            ((AudioViewHolder) holder).bind(position);
        } else if (holder instanceof OptionalViewHolder) {
            ((OptionalViewHolder) holder).setVisible(loading);
        }
    }

    /**
     * With no files the count is 1, so position 0 is the footer.
     */
    @Override
    public int getItemViewType(int position) {
        // The last row is the loading footer
        return position == getItemCount() - 1 ? 1 : 0;
    }

    /**
     * Returns null for the footer position and for -1, which getAdapterPosition gives when a row
     * has no current position. The click handlers rely on this null check.
     */
    public FileInfo getAudio(int position) {
        return position >= 0 && position < audios.size() ? audios.get(position) : null;
    }

    @Override
    public int getItemCount() {
        // One more than the number of files, to make room for the footer.
        return audios != null ? audios.size() + 1 : 0;
    }

    public void setListener(OnAudioActionListener listener) {
        this.listener = listener;
    }

    class AudioViewHolder extends RecyclerView.ViewHolder {
        private ImageView playButton, downloadButton, loadingIcon;
        private TextView titleView, descriptionView;
        private CircleImageView iconView;
        private View iconLayout;
        private Animation loadingAnimation;


        public AudioViewHolder(View itemView) {
            super(itemView);
            // Loaded once per holder and reused each time this row shows its downloading spinner.
            this.loadingAnimation = AnimationUtils.loadAnimation(inflater.getContext(), R.anim.loading);
            iconView = (de.hdodenhof.circleimageview.CircleImageView) itemView.findViewById(R.id.iv_icon_lullaby);
            titleView = (TextView) itemView.findViewById(R.id.tv_lullaby_title);
            descriptionView = (TextView) itemView.findViewById(R.id.tv_lullaby_description);
            downloadButton = (ImageView) itemView.findViewById(R.id.iv_lullaby_download);
            playButton = (ImageView) itemView.findViewById(R.id.iv_lullaby_play);
            loadingIcon = (ImageView) itemView.findViewById(R.id.iv_lullaby_loading);
            iconLayout = itemView.findViewById(R.id.layout_icon_lullaby);

            // The position is read when the button is tapped, not when the row is bound, so the
            // file matches the row even after items move. A listener set after binding still
            // receives the tap.
            downloadButton.setOnClickListener(v -> {
                FileInfo audio = getAudio(getAdapterPosition());
                if (listener != null && audio != null) listener.onDownload(audio);
            });

            playButton.setOnClickListener(v -> {
                int position = getAdapterPosition();
                FileInfo audio = getAudio(position);
                if (listener != null && audio != null) listener.onPlay(audio, position);
            });
        }

        /**
         * Holders are recycled, so every view property is set again on each bind. Leaving one out
         * would carry state from the previously shown file into this row.
         */
        public void bind(int position) {
            FileInfo audio = audios.get(position);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) iconView.getLayoutParams();

            iconView.setDisableCircularTransformation(false);
            iconLayout.setBackgroundResource(R.drawable.lullaby__icon_background);
            // Negative margins pull the icon 4.5 dp up and 1.5 dp left inside a 50 dp square. Each
            // dp value is converted to pixels and truncated to int.
            params.topMargin = (int) -Util.dpToPx(4.5f, inflater.getContext());
            params.leftMargin = (int) -Util.dpToPx(1.5f, inflater.getContext());
            params.width = (int) Util.dpToPx(50f, inflater.getContext());
            params.height = (int) Util.dpToPx(50f, inflater.getContext());
            iconView.setLayoutParams(params);

            titleView.setText(audio.getTitle());
            // Looked up on every bind, so a finished download hides the button the next time the
            // row is redrawn.
            boolean hasDownloaded = SongDatabase.getInstance().hasSongVariant(userId, profileId, audio.getFile());
            // INVISIBLE rather than GONE keeps the button's space, so the row layout is the same
            // whether or not the file is already stored.
            downloadButton.setVisibility(hasDownloaded ? View.INVISIBLE : View.VISIBLE);

            double size = 0.0F;
            // The size string is parsed and divided by 1024 for the "mb" label; for example "3072"
            // gives 3.0. A missing or non-numeric size is logged and leaves the value at 0.
            try {
                size = Double.parseDouble(audio.getSize()) / 1024;
            } catch (Exception e) {
                AppLog.error("Audio", e.getMessage());
            }

            descriptionView.setText(inflater.getContext().getString(R.string.downloadable_audio_description,
                    audio.getLength(),
                    CommonUtils.formatNumber(size, "#.##") + " mb"));

            // An empty or null URL uses the default icon directly. Otherwise Picasso shows the
            // default icon as the placeholder and on error.
            if (TextUtils.isEmpty(audio.getThumbnailUrl())) {
                iconView.setImageResource(R.drawable.default_lullaby_icon);
            } else {
                try {
                    com.squareup.picasso.Picasso.with(inflater.getContext())
                            .load(audio.getThumbnailUrl())
                            .placeholder(R.drawable.default_lullaby_icon)
                            .error(R.drawable.default_lullaby_icon)
                            .into(iconView);
                } catch (Exception e) {
                    AppLog.error("Audio",e.toString());
                }


            }

            // A selected file shows the stop icon and any other file the play icon.
            playButton.setImageResource(audio.isSelected() ? R.drawable.btn_stop_audio : R.drawable.btn_play_audio);

            // While a file downloads, the spinner takes the play button's place.
            loadingIcon.setVisibility(audio.isDownloading() ? View.VISIBLE : View.INVISIBLE);
            playButton.setVisibility(audio.isDownloading() ? View.INVISIBLE : View.VISIBLE);

            // The animation is cleared explicitly, since a recycled holder that last showed a
            // downloading file would otherwise keep the animation started for that file.
            if (audio.isDownloading()) {
                loadingIcon.startAnimation(this.loadingAnimation);
            } else {
                loadingIcon.clearAnimation();
            }
        }
    }

    /**
     * Called from the row's button taps. onPlay also receives the adapter position of the tapped
     * row.
     */
    public interface OnAudioActionListener {
        void onDownload(FileInfo info);
        void onPlay(FileInfo info, int position);
    }
}
