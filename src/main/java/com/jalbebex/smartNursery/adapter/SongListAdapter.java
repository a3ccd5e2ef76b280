/*
 * Lists lullaby songs in a RecyclerView with a loading footer row and filters them by name.
 * allSongs holds the full list given to setSongs, and visibleSongs holds what is shown.
 * visibleSongs is replaced either directly or through the Filter, which matches off the main
 * thread and publishes its results back on it. The item count is always one more than the number
 * of visible songs; the last position is a footer whose visibility follows loadingMore, and
 * endReached forces that off.
 */
package com.jalbebex.smartNursery.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.jalbebex.smartNursery.callbacks.SongListener;
import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice.SongObject;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.List;

public class SongListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        Filterable {
    /**
     * View type of the footer row; song rows use type 0.
     */
    private final int loadingViewType = -1;
    private boolean hasPendingSongs;
    private boolean loadingMore;
    private boolean endReached;
    private LayoutInflater inflater;
    /**
     * Volatile because the filter reads it on a worker thread while setSongs can replace it on the
     * main thread.
     */
    private volatile ArrayList<SongObject> allSongs;
    private List<SongObject> visibleSongs;
    private SongListener listener;

    public SongListAdapter(Context context, SongListener listener) {
        this.hasPendingSongs = false;
        this.loadingMore = false;
        this.endReached = false;
        this.listener = listener;
        this.allSongs = new ArrayList<SongObject>();
        this.visibleSongs = new ArrayList<SongObject>();
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Copies songs into a fresh list, and null gives an empty list, so later changes to the
     * caller's list do not reach the adapter. With filter text, visibleSongs changes only when the
     * asynchronous filter publishes; without it, the list is refilled at once.
     */
    public void setSongs(List<SongObject> songs, String filterText) {
        ArrayList<SongObject> newSongs = new ArrayList<SongObject>();

        if (songs != null)
            newSongs.addAll(songs);

        this.allSongs = newSongs;

        if (!TextUtils.isEmpty(filterText)) {
            this.getFilter().filter(filterText);
        } else {
            this.visibleSongs.clear();
            this.visibleSongs.addAll(this.allSongs);
            this.hasPendingSongs = this.hasAnyUnflaggedSong();
            notifyDataSetChanged();
        }
    }

    /**
     * Once endReached is set, loadingMore stays false whatever is passed, so the footer cannot
     * show again.
     */
    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;

        if (this.endReached)
            this.loadingMore = false;

        notifyDataSetChanged();
    }

    public void setEndReached(boolean endReached) {
        this.endReached = endReached;
        notifyDataSetChanged();
    }

    /**
     * True when at least one visible song has isReloaded() false; false for an empty or null list.
     * The result is passed to every song row.
     */
    private boolean hasAnyUnflaggedSong() {
        boolean hasPendingSongs = false;
        if (visibleSongs == null)
            return hasPendingSongs;
        for (SongObject song : visibleSongs)
            hasPendingSongs = (!song.isReloaded() || hasPendingSongs);
        return hasPendingSongs;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View itemView;

        if (viewType == 0) {
            itemView = inflater.inflate(R.layout.row_audio_lullaby, parent,
                    false);
            viewHolder = new LullabyViewHolder(itemView, listener);
        } else if (viewType == loadingViewType) {
            itemView = inflater.inflate(R.layout.loading_view, parent, false);
            viewHolder = new OptionalViewHolder(itemView);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

        int viewType = this.getItemViewType(i);

        if (viewType == 0) {
            SongObject song = visibleSongs.get(i);

            if (song != null)
                ((LullabyViewHolder) viewHolder).bind(song, i,
                        hasPendingSongs);
        } else if (viewType == loadingViewType) {
            OptionalViewHolder optional = (OptionalViewHolder) viewHolder;

            // Checked again at bind time, so a footer bound after setEndReached(true) is hidden
            // even if loadingMore was set earlier.
            if (endReached)
                loadingMore = false;

            optional.setVisible(loadingMore);
        }
    }

    @Override
    public int getItemCount() {
        // Adds one for the footer, so an empty list still has one item: the footer at position 0.
        return visibleSongs.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with 3 visible songs, positions 0 to 2 are songs and position 3 is the
        // footer.
        return (position == getItemCount() - 1) ? loadingViewType : 0;
    }

    private Filter songFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<SongObject> filteredItems = new ArrayList<SongObject>();

            // Trimmed and lower-cased once; each song name is normalised the same way at every
            // comparison.
            String filterText = constraint.toString().trim().toLowerCase();

            // A constraint of only whitespace keeps every song.
            if (TextUtils.isEmpty(filterText)) {
                filteredItems.addAll(allSongs);
            } else {
                for (SongObject song : allSongs) {
                    // Match both with and without spaces and underscores,
                    // e.g. searching 'hi there' also finds 'hi_there'
                    if (song.getName().trim().toLowerCase()
                            .contains(filterText)
                            || song.getName()
                            .trim()
                            .toLowerCase()
                            .replace("_", "")
                            .replace(" ", "")
                            .contains(
                                    filterText.replace("_", "").replace(
                                            " ", ""))) {
                        filteredItems.add(song);
                    }
                }

            }

            results.values = filteredItems;
            results.count = filteredItems.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Takes the list reference without copying it, so visibleSongs becomes the filter's
            // result list, which setSongs later clears and refills in place.
            visibleSongs = (List<SongObject>) results.values;
            hasPendingSongs = hasAnyUnflaggedSong();
            notifyDataSetChanged();
        }
    };

    @Override
    public Filter getFilter() {
        return songFilter;
    }

}
