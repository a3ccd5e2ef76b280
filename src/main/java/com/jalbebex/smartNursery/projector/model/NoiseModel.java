/*
 * Carries a noise-detection flag and a Joda DateTime timestamp, and can be passed between Android
 * components as a Parcelable. writeToParcel stores only the flag, as a single byte. The protected
 * constructor, reached through CREATOR, reads that byte back, and any non-zero value means
 * detected.
 */
package com.jalbebex.smartNursery.projector.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.DateTime;

public class NoiseModel implements Parcelable {
    private boolean detected;
    /**
     * Not written by writeToParcel, so an instance rebuilt from a Parcel has a null timestamp.
     */
    private DateTime timestamp;

    public NoiseModel() {
    }

    protected NoiseModel(Parcel in) {
        detected = in.readByte() != 0;
    }


    public void setDetected(boolean detected) {
        this.detected = detected;
    }

    public void setTimestamp(DateTime timestamp) {
        this.timestamp = timestamp;
    }


    public boolean isDetected() {
        return detected;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }


    public static final Creator<NoiseModel> CREATOR = new Creator<NoiseModel>() {
        @Override
        public NoiseModel createFromParcel(Parcel in) {
            return new NoiseModel(in);
        }

        @Override
        public NoiseModel[] newArray(int size) {
            return new NoiseModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (detected ? 1 : 0));
    }
}
