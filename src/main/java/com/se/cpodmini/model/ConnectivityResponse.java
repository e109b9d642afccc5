/*
 * Wraps a server reply made of a status string and one ConnectivityData, which arrives under the
 * JSON key "object". Gson fills both fields. The Parcel constructor and writeToParcel carry them
 * in the same order: status first, then the nested data.
 */
package com.se.cpodmini.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConnectivityResponse implements Parcelable {

    @SerializedName("status")
    @Expose
    private String status;
    /**
     * The JSON key is "object" and not the field name. Renaming the field leaves parsing
     * unchanged, but changing the annotation does not.
     */
    @SerializedName("object")
    @Expose
    private ConnectivityData connectivityData;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ConnectivityData getConnectivityData() {
        return connectivityData;
    }

    public void setConnectivityData(ConnectivityData connectivityData) {
        this.connectivityData = connectivityData;
    }

    protected ConnectivityResponse(Parcel in) {
        status = in.readString();
        // ConnectivityData's class loader lets the nested object be found when it is unparceled
        // elsewhere. A null written by writeParcelable reads back as null.
        connectivityData = in.readParcelable(ConnectivityData.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeParcelable(connectivityData, flags);
    }

    @SuppressWarnings("unused")
    public static final Creator<ConnectivityResponse> CREATOR = new Creator<ConnectivityResponse>() {
        @Override
        public ConnectivityResponse createFromParcel(Parcel in) {
            return new ConnectivityResponse(in);
        }

        @Override
        public ConnectivityResponse[] newArray(int size) {
            return new ConnectivityResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
