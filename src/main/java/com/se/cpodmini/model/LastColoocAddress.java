package com.se.cpodmini.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The JSON object "locationHistory" of a history point. Nothing in the app reads its fields, so
 * it parcels as an empty object.
 */
public class LastColoocAddress implements Parcelable {

    /**
     * Reads nothing, matching writeToParcel; a field added later must be written and read in the
     * same order in both.
     */
    protected LastColoocAddress(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LastColoocAddress> CREATOR = new Creator<LastColoocAddress>() {
        @Override
        public LastColoocAddress createFromParcel(Parcel in) {
            return new LastColoocAddress(in);
        }

        @Override
        public LastColoocAddress[] newArray(int size) {
            return new LastColoocAddress[size];
        }
    };
}
