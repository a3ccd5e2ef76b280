package com.jalbebex.smartNursery.audioMonitoring.audiorecord;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.jalbebex.smartNursery.songs.SongDatabase;
import com.jalbebex.smartnursery.R;

import java.io.File;

/**
 * Asks for the name of a recording. A name is accepted when it is not empty, holds no path
 * separator, and is taken neither by another recording file on the phone nor by a file of the
 * same media type on the device. Closing the dialog in any way calls the callback's onDismiss.
 */
public class RenameDialog extends Dialog implements View.OnClickListener {
    private final String deviceId;
    private final int mode;
    private String defaultName;
    private boolean saveAsNew;
    private RenameCallback<?> callback;
    private EditText nameEdit;

    /**
     * @param deviceId id of the device whose files the name must not clash with (ParamParser.extractId of its regId)
     * @param mode     media type of those files on the device
     */
    public RenameDialog(Context context, String deviceId, int mode) {
        super(context);
        this.deviceId = deviceId;
        this.mode = mode;
        setOnDismissListener(dialog -> {
            if (callback != null) {
                callback.onDismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rename_recording);
        nameEdit = (EditText) findViewById(R.id.dialog_rename_et_name);
        nameEdit.setText(defaultName);
        if (defaultName != null) {
            nameEdit.setSelection(defaultName.length());
        }
        findViewById(R.id.dialog_rename_tv_cancel).setOnClickListener(this);
        findViewById(R.id.dialog_rename_tv_ok).setOnClickListener(this);
    }

    public RenameDialog setDefaultName(String name) {
        this.defaultName = name;
        return this;
    }

    /**
     * True when the name is for a new recording, so even the default name must be free.
     */
    public RenameDialog setSaveAsNew(boolean saveAsNew) {
        this.saveAsNew = saveAsNew;
        return this;
    }

    public RenameDialog setCallback(RenameCallback<?> callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.dialog_rename_tv_ok) {
            String name = nameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(name) || name.contains("/") || name.contains("\\")) {
                nameEdit.setError(getContext().getString(R.string.filename_invalid));
                return;
            }
            boolean unchanged = !saveAsNew && name.equals(defaultName);
            if (!unchanged && isNameTaken(name)) {
                nameEdit.setError(getContext().getString(R.string.file_exist));
                return;
            }
            if (callback != null) {
                callback.onRename(name);
            }
        }
        dismiss();
    }

    private boolean isNameTaken(String name) {
        String fileName = name + ".mp3";
        if (new File(AudioRecordActivity.getRecorderDir(), fileName).exists()) {
            return true;
        }
        return deviceId != null && SongDatabase.getInstance().hasSong(deviceId, mode, fileName);
    }
}
