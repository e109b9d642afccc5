package com.se.cpodmini.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The tracker a guard zone belongs to, the JSON object "colooc" of a Geofence. Only its id is
 * used.
 */
public class Tracker implements Parcelable {

    @SerializedName("id")
    @Expose
    private Integer id;

    /**
     * id carries a 0/1 presence byte so null survives the parcel.
     */
    protected Tracker(Parcel in) {
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readInt();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must write exactly what the constructor reads: byte 0 alone, or byte 1 followed by the
        // int.
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(id);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Tracker> CREATOR = new Creator<Tracker>() {
        @Override
        public Tracker createFromParcel(Parcel in) {
            return new Tracker(in);
        }

        @Override
        public Tracker[] newArray(int size) {
            return new Tracker[size];
        }
    };

    /**
     * Null when the JSON had no id.
     */
    public Integer getId() {
        return id;
    }
}
