/*
 * A dialog that lists one device's white-noise songs and lets the user pick one with radio
 * buttons. Each call to show reloads the list from SongDatabase for this device's id and builds a
 * SongListAdapter preset to the current selection. It also wires row taps and the two buttons. A
 * tap updates the selection in both the adapter and the dialog. OK dismisses and passes the
 * selected name to the listener, while Cancel only dismisses. A name tapped before Cancel stays in
 * selectedSong and is preselected on the next show.
 */
package com.jalbebex.smartNursery.audioMonitoring.view;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice;
import com.jalbebex.smartNursery.songs.SongDatabase;
import com.jalbebex.smartNursery.utils.RecyclerItemClickListener;
import com.jalbebex.smartnursery.R;

import java.util.List;

public class WhiteNoiseDialog extends Dialog {

    /**
     * Null until setSelectedSong is called or a row is tapped. It is handed to the adapter on show
     * and to the listener on OK.
     */
    private String selectedSong;
    private String deviceId;

    private OnSongSelectedListener songSelectedListener;

    public WhiteNoiseDialog(Context context, String deviceMac) {
        super(context);
        deviceId = deviceMac;
        // Back presses and touches outside do not close the dialog, so only the two buttons
        // dismiss it.
        setCancelable(false);
        setContentView(R.layout.dialog_white_noise_selection);
    }

    @Override
    public void show() {
        super.show();
        // song type 3 lists the white noises
        List<AudioMonitoringDevice.SongObject> whiteNoises =  SongDatabase.getInstance().getSongsByType(3, deviceId);
        // The list runs after super.show, so it is rebuilt from the database on every show.
        RecyclerView rvWhiteNoises = findViewById(R.id.white_noise_list);
        rvWhiteNoises.setLayoutManager(new LinearLayoutManager(getContext()));
        SongListAdapter songListAdapter = new SongListAdapter(getContext(), whiteNoises, selectedSong);
        rvWhiteNoises.setAdapter(songListAdapter);
        rvWhiteNoises.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), rvWhiteNoises, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // selectSong records the name in the adapter and redraws, so only that row's radio
                // button is checked.
                selectedSong =  songListAdapter.selectSong(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        findViewById(R.id.white_noise_tv_cancel).setOnClickListener(view -> dismiss());
        findViewById(R.id.white_noise_tv_ok).setOnClickListener(view -> {
            // The dialog is dismissed before the callback runs. The listener gets null if no song
            // was ever selected.
            dismiss();
            if(songSelectedListener != null){
                songSelectedListener.onSongSelected(selectedSong);
            }
        });
    }

    public void setSelectedSong(String selectedSong) {
        this.selectedSong = selectedSong;
    }

    public void setOnSongSelectedListener(OnSongSelectedListener songSelectedListener) {
        this.songSelectedListener = songSelectedListener;
    }

    /**
     * Tracks the selection by song name rather than position, so rows with the same name would all
     * be checked.
     */
    private class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongViewHolder> {

        private String selectedName;

        private LayoutInflater inflater;

        private List<AudioMonitoringDevice.SongObject> songs;

        @Override
        public void onBindViewHolder(SongViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.item_white_noise, parent, false);
            return new SongViewHolder(v);
        }

        public SongListAdapter(Context context, List<AudioMonitoringDevice.SongObject> songs, String selectedName) {
            this.selectedName = selectedName;
            this.inflater = LayoutInflater.from(context);
            this.songs = songs;
        }

        public String selectSong(int index) {
            // notifyDataSetChanged rebinds every row, which clears the check on the previously
            // selected row.
            selectedName = songs.get(index).getName();
            notifyDataSetChanged();
            return selectedName;
        }

        @Override
        public int getItemCount() {
            // A null song list shows no rows instead of failing.
            return songs != null ? songs.size() : 0;
        }

        class SongViewHolder extends RecyclerView.ViewHolder {

            private TextView nameText;

            private RadioButton radioButton;

            public SongViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.item_white_noise_tv_name);
                radioButton = itemView.findViewById(R.id.item_white_noise_rd_select);
            }

            public void bind(int position){
                AudioMonitoringDevice.SongObject song = songs.get(position);
                nameText.setText(song.getName());
                // A null selectedName leaves every radio button unchecked.
                radioButton.setChecked(song.getName().equals(selectedName));
            }
        }
    }

    public interface OnSongSelectedListener {
        void onSongSelected(String songName);
    }
}
