/*
 * Holds one location-history entry that Gson decodes. It carries coordinates, times, source,
 * integer codes and a nested LastColoocAddress from the JSON key locationHistory. Three more
 * fields have no Gson annotation and are set through their setters. As a Parcelable, the Parcel
 * constructor reads every field, those three included, in exactly the order writeToParcel writes
 * them. Nullable numbers travel behind a presence byte, and newPosition travels as a three-state
 * byte.
 */
package com.se.cpodmini.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HistoryResultList implements Parcelable {

    @SerializedName("latitude")
    @Expose
    private Double latitude;
    @SerializedName("longitude")
    @Expose
    private Double longitude;
    @SerializedName("detectedTime")
    @Expose
    private String detectedTime;
    @SerializedName("source")
    @Expose
    private String source;
    @SerializedName("newPosition")
    @Expose
    private Boolean newPosition;
    @SerializedName("triggeredBy")
    private String triggeredBy;
    @SerializedName("colorStatus")
    @Expose
    private Integer colorStatus;
    @SerializedName("useCase")
    @Expose
    private Integer useCase;
    @SerializedName("createdAt")
    @Expose
    private String createdAt;
    /**
     * Filled from the JSON key locationHistory, not from a key named after the field.
     */
    @SerializedName("locationHistory")
    @Expose
    private LastColoocAddress lastColoocAddress;
    @SerializedName("accuracy")
    @Expose
    private Integer accuracy;

    private String addressLocal;
    private Boolean expanded;
    private Boolean animated;

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getDetectedTime() {
        return detectedTime;
    }

    public void setDetectedTime(String detectedTime) {
        this.detectedTime = detectedTime;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Boolean getNewPosition() {
        return newPosition;
    }

    public void setNewPosition(Boolean newPosition) {
        this.newPosition = newPosition;
    }

    public Integer getColorStatus() {
        return colorStatus;
    }

    public void setColorStatus(Integer colorStatus) {
        this.colorStatus = colorStatus;
    }

    public Integer getUseCase() {
        return useCase;
    }

    public void setUseCase(Integer useCase) {
        this.useCase = useCase;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public LastColoocAddress getLastColoocAddress() {
        return lastColoocAddress;
    }

    public void setLastColoocAddress(LastColoocAddress lastColoocAddress) {
        this.lastColoocAddress = lastColoocAddress;
    }

    public Integer getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Integer accuracy) {
        this.accuracy = accuracy;
    }

    public String getTriggeredBy() {
        return triggeredBy;
    }

    public void setTriggeredBy(String triggeredBy) {
        this.triggeredBy = triggeredBy;
    }

    public String getAddressLocal() {
        return addressLocal;
    }

    public void setAddressLocal(String addressLocal) {
        this.addressLocal = addressLocal;
    }

    public Boolean getExpanded() {
        return expanded;
    }

    public void setExpanded(Boolean expanded) {
        this.expanded = expanded;
    }

    public Boolean getAnimated() {
        return animated;
    }

    public void setAnimated(Boolean animated) {
        this.animated = animated;
    }

    /**
     * Must mirror writeToParcel read for read, because the Parcel has no field names and any
     * mismatch shifts every later field. Each Double and Integer is preceded by a byte: 0 means
     * null with nothing after it, and anything else means the value follows. For example, a
     * latitude of 12.5 goes out as byte 1 then the double and comes back as 12.5, while a null
     * latitude is the single byte 0.
     */
    protected HistoryResultList(Parcel in) {
        if (in.readByte() == 0) {
            latitude = null;
        } else {
            latitude = in.readDouble();
        }
        if (in.readByte() == 0) {
            longitude = null;
        } else {
            longitude = in.readDouble();
        }
        detectedTime = in.readString();
        source = in.readString();
        // Three-state byte: 0 reads as null, 1 as true, and the writer's 2 as false.
        byte tmpNewPosition = in.readByte();
        newPosition = tmpNewPosition == 0 ? null : tmpNewPosition == 1;
        if (in.readByte() == 0) {
            colorStatus = null;
        } else {
            colorStatus = in.readInt();
        }
        if (in.readByte() == 0) {
            useCase = null;
        } else {
            useCase = in.readInt();
        }
        createdAt = in.readString();
        // Reads the nested address with LastColoocAddress's own class loader. A null written by
        // writeParcelable stays null.
        lastColoocAddress = in.readParcelable(LastColoocAddress.class.getClassLoader());
        if (in.readByte() == 0) {
            accuracy = null;
        } else {
            accuracy = in.readInt();
        }
        triggeredBy = in.readString();
        addressLocal = in.readString();
        // expanded and animated always come back non-null, because any non-zero byte is true. A
        // null written on the other side arrives as false.
        expanded = in.readByte() != 0;
        animated = in.readByte() != 0;
    }

    /**
     * flags is only passed on to the nested LastColoocAddress. Every other field is written by
     * hand, in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (latitude == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(latitude);
        }
        if (longitude == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(longitude);
        }
        dest.writeString(detectedTime);
        dest.writeString(source);
        // Writes 0 for null, 1 for true and 2 for false, so a false value stays distinct from a
        // missing one.
        dest.writeByte((byte) (newPosition == null ? 0 : newPosition ? 1 : 2));
        if (colorStatus == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(colorStatus);
        }
        if (useCase == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(useCase);
        }
        dest.writeString(createdAt);
        dest.writeParcelable(lastColoocAddress, flags);
        if (accuracy == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(accuracy);
        }
        dest.writeString(triggeredBy);
        dest.writeString(addressLocal);
        // A null expanded and a false one both write 0. The same holds for animated on the next
        // line.
        dest.writeByte((byte) (expanded != null && expanded ? 1 : 0));
        dest.writeByte((byte) (animated != null && animated ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks this field up by name when unparceling, so it must stay public, static, final
     * and named CREATOR.
     */
    public static final Creator<HistoryResultList> CREATOR = new Creator<HistoryResultList>() {
        @Override
        public HistoryResultList createFromParcel(Parcel in) {
            return new HistoryResultList(in);
        }

        @Override
        public HistoryResultList[] newArray(int size) {
            return new HistoryResultList[size];
        }
    };
}
