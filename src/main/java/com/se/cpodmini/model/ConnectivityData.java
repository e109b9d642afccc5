/*
 * Holds one connectivity snapshot that Gson decodes from JSON and that Android components pass to
 * each other as a Parcelable. Gson fills each field from the JSON key named in its
 * @SerializedName. The Parcel constructor and writeToParcel rebuild and flatten the same fields in
 * one fixed order, and the platform calls that constructor through CREATOR. Each Integer field may
 * be null, so it travels behind a presence byte. String fields go through writeString and
 * readString, which carry null on their own.
 */
package com.se.cpodmini.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The only declared constructor takes a Parcel, so there is no no-argument constructor. Instances
 * come from JSON parsing or from unparceling.
 */
public class ConnectivityData implements Parcelable {

    /**
     * Boxed so that a missing or null JSON value stays null instead of becoming 0. The parcel code
     * below keeps that null across a round trip.
     */
    @SerializedName("coloocId")
    @Expose
    private Integer coloocId;
    @SerializedName("latestPosition")
    @Expose
    private String latestPosition;
    /**
     * This and the other *At timestamps are kept as the raw JSON strings. Nothing in this class
     * parses, compares or checks them.
     */
    @SerializedName("internetUpdatedAt")
    @Expose
    private String internetUpdatedAt;
    @SerializedName("gpsUpdatedAt")
    @Expose
    private String gpsUpdatedAt;
    @SerializedName("bleUpdatedAt")
    @Expose
    private String bleUpdatedAt;
    @SerializedName("nextUpdateAt")
    @Expose
    private String nextUpdateAt;
    @SerializedName("cellIdUpdatedAt")
    @Expose
    private String cellIdUpdatedAt;
    /**
     * This and the other status and state codes are plain integers. The class has no range check
     * or named constant for them.
     */
    @SerializedName("bleStatus")
    @Expose
    private Integer bleStatus;
    @SerializedName("gpsStatus")
    @Expose
    private Integer gpsStatus;
    @SerializedName("internetStatus")
    @Expose
    private Integer internetStatus;
    @SerializedName("cellIdStatus")
    @Expose
    private Integer cellIdStatus;
    @SerializedName("batteryStatus")
    @Expose
    private Integer batteryStatus;
    @SerializedName("currentState")
    @Expose
    private Integer currentState;
    @SerializedName("temperatureStatus")
    @Expose
    private Integer temperatureStatus;
    @SerializedName("temperatureAt")
    @Expose
    private String temperatureAt;
    @SerializedName("batteryAt")
    @Expose
    private String batteryAt;
    @SerializedName("sourceType")
    @Expose
    private String sourceType;
    @SerializedName("temperature")
    @Expose
    private Integer temperature;
    @SerializedName("latestPositionGpsCellId")
    @Expose
    private String latestPositionGpsCellId;

    public Integer getColoocId() {
        return coloocId;
    }

    public void setColoocId(Integer coloocId) {
        this.coloocId = coloocId;
    }

    public String getLatestPosition() {
        return latestPosition;
    }

    public void setLatestPosition(String latestPosition) {
        this.latestPosition = latestPosition;
    }

    public String getInternetUpdatedAt() {
        return internetUpdatedAt;
    }

    public void setInternetUpdatedAt(String internetUpdatedAt) {
        this.internetUpdatedAt = internetUpdatedAt;
    }

    public String getGpsUpdatedAt() {
        return gpsUpdatedAt;
    }

    public void setGpsUpdatedAt(String gpsUpdatedAt) {
        this.gpsUpdatedAt = gpsUpdatedAt;
    }

    public String getBleUpdatedAt() {
        return bleUpdatedAt;
    }

    public void setBleUpdatedAt(String bleUpdatedAt) {
        this.bleUpdatedAt = bleUpdatedAt;
    }

    public String getNextUpdateAt() {
        return nextUpdateAt;
    }

    public void setNextUpdateAt(String nextUpdateAt) {
        this.nextUpdateAt = nextUpdateAt;
    }

    public String getCellIdUpdatedAt() {
        return cellIdUpdatedAt;
    }

    public void setCellIdUpdatedAt(String cellIdUpdatedAt) {
        this.cellIdUpdatedAt = cellIdUpdatedAt;
    }

    public Integer getBleStatus() {
        return bleStatus;
    }

    public void setBleStatus(Integer bleStatus) {
        this.bleStatus = bleStatus;
    }

    public Integer getGpsStatus() {
        return gpsStatus;
    }

    public void setGpsStatus(Integer gpsStatus) {
        this.gpsStatus = gpsStatus;
    }

    public Integer getInternetStatus() {
        return internetStatus;
    }

    public void setInternetStatus(Integer internetStatus) {
        this.internetStatus = internetStatus;
    }

    public Integer getCellIdStatus() {
        return cellIdStatus;
    }

    public void setCellIdStatus(Integer cellIdStatus) {
        this.cellIdStatus = cellIdStatus;
    }

    public Integer getBatteryStatus() {
        return batteryStatus;
    }

    public void setBatteryStatus(Integer batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public Integer getCurrentState() {
        return currentState;
    }

    public void setCurrentState(Integer currentState) {
        this.currentState = currentState;
    }

    public Integer getTemperatureStatus() {
        return temperatureStatus;
    }

    public void setTemperatureStatus(Integer temperatureStatus) {
        this.temperatureStatus = temperatureStatus;
    }

    public String getTemperatureAt() {
        return temperatureAt;
    }

    public void setTemperatureAt(String temperatureAt) {
        this.temperatureAt = temperatureAt;
    }

    public String getBatteryAt() {
        return batteryAt;
    }

    public void setBatteryAt(String batteryAt) {
        this.batteryAt = batteryAt;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public Integer getTemperature() {
        return temperature;
    }

    public void setTemperature(Integer temperature) {
        this.temperature = temperature;
    }

    public String getLatestPositionGpsCellId() {
        return latestPositionGpsCellId;
    }

    public void setLatestPositionGpsCellId(String latestPositionGpsCellId) {
        this.latestPositionGpsCellId = latestPositionGpsCellId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so adding, removing or reordering a field on one side only shifts every later read
     * and garbles the rest of the object. Each Integer is preceded by a byte: 0 means null and no
     * int follows, and anything else means one int follows. For example, bleStatus 3 is written as
     * byte 1 then int 3 and read back as 3, while a null bleStatus is the single byte 0.
     */
    protected ConnectivityData(Parcel in) {
        if (in.readByte() == 0) {
            coloocId = null;
        } else {
            coloocId = in.readInt();
        }
        // Strings need no presence byte, because readString returns null where writeString wrote
        // null.
        latestPosition = in.readString();
        internetUpdatedAt = in.readString();
        gpsUpdatedAt = in.readString();
        bleUpdatedAt = in.readString();
        nextUpdateAt = in.readString();
        cellIdUpdatedAt = in.readString();
        if (in.readByte() == 0) {
            bleStatus = null;
        } else {
            bleStatus = in.readInt();
        }
        if (in.readByte() == 0) {
            gpsStatus = null;
        } else {
            gpsStatus = in.readInt();
        }
        if (in.readByte() == 0) {
            internetStatus = null;
        } else {
            internetStatus = in.readInt();
        }
        if (in.readByte() == 0) {
            cellIdStatus = null;
        } else {
            cellIdStatus = in.readInt();
        }
        if (in.readByte() == 0) {
            batteryStatus = null;
        } else {
            batteryStatus = in.readInt();
        }
        if (in.readByte() == 0) {
            currentState = null;
        } else {
            currentState = in.readInt();
        }
        if (in.readByte() == 0) {
            temperatureStatus = null;
        } else {
            temperatureStatus = in.readInt();
        }
        temperatureAt = in.readString();
        batteryAt = in.readString();
        sourceType = in.readString();
        if (in.readByte() == 0) {
            temperature = null;
        } else {
            temperature = in.readInt();
        }
        latestPositionGpsCellId = in.readString();
    }

    /**
     * Writes the layout that the Parcel constructor reads. flags is unused, because every field is
     * a String or a boxed number.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The value is unboxed only on the non-null branch, so a null field never throws here and
        // costs just one byte.
        if (coloocId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(coloocId);
        }
        dest.writeString(latestPosition);
        dest.writeString(internetUpdatedAt);
        dest.writeString(gpsUpdatedAt);
        dest.writeString(bleUpdatedAt);
        dest.writeString(nextUpdateAt);
        dest.writeString(cellIdUpdatedAt);
        if (bleStatus == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(bleStatus);
        }
        if (gpsStatus == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(gpsStatus);
        }
        if (internetStatus == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(internetStatus);
        }
        if (cellIdStatus == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(cellIdStatus);
        }
        if (batteryStatus == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(batteryStatus);
        }
        if (currentState == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(currentState);
        }
        if (temperatureStatus == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(temperatureStatus);
        }
        dest.writeString(temperatureAt);
        dest.writeString(batteryAt);
        dest.writeString(sourceType);
        if (temperature == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(temperature);
        }
        dest.writeString(latestPositionGpsCellId);
    }

    /**
     * Android looks this field up by name when unparceling, so it must stay public, static, final
     * and named CREATOR. That lookup is also why the unused warning is suppressed.
     */
    @SuppressWarnings("unused")
    public static final Creator<ConnectivityData> CREATOR = new Creator<ConnectivityData>() {
        @Override
        public ConnectivityData createFromParcel(Parcel in) {
            return new ConnectivityData(in);
        }

        @Override
        public ConnectivityData[] newArray(int size) {
            return new ConnectivityData[size];
        }
    };

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
