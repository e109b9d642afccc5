/*
 * Holds one geofence, with its flags, dates, zoom level, a Tracker and a list of
 * GeofenceCoordinate points, and carries it between Android components as a Parcelable. The fields
 * have no Gson annotations, so any JSON mapping uses their names as written. The Parcel
 * constructor reads the fields in the order writeToParcel writes them, including the nested
 * Tracker and the typed coordinate list. The platform reaches that constructor through CREATOR.
 */
package com.se.cpodmini.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Geofence implements Parcelable {

    private String id;
    private String coloocId;
    private String name;
    private boolean active;
    private boolean pushNotification;
    private boolean smsNotification;
    private String createdDate;
    private String modifiedDate;
    private float zoomLevel;
    /**
     * A boxed Boolean, so the value can be unknown (null) as well as true or false. The parcel
     * code keeps all three states.
     */
    private Boolean insideGeoFence;
    private Tracker colooc;
    private ArrayList<GeofenceCoordinate> coordinates;
    private String geofenceType;
    private Boolean quickGuard;

    protected Geofence(Parcel in) {
        id = in.readString();
        coloocId = in.readString();
        name = in.readString();
        active = in.readByte() != 0;
        pushNotification = in.readByte() != 0;
        smsNotification = in.readByte() != 0;
        createdDate = in.readString();
        modifiedDate = in.readString();
        zoomLevel = in.readFloat();
        // Three-state byte: 0 reads as null, 1 as true, and any other value as false. The writer
        // uses 2 for false, so a false round trip goes false, then 2, then 2 == 1, which is false.
        byte tmpInsideGeoFence = in.readByte();
        insideGeoFence = tmpInsideGeoFence == 0 ? null : tmpInsideGeoFence == 1;
        // Reads the nested Tracker with Tracker's own class loader. A null Tracker written by
        // writeParcelable comes back null.
        colooc = in.readParcelable(Tracker.class.getClassLoader());
        // Pairs with writeTypedList below and rebuilds each element through
        // GeofenceCoordinate.CREATOR. A null list is written as a marker and read back as null.
        coordinates = in.createTypedArrayList(GeofenceCoordinate.CREATOR);
        geofenceType = in.readString();
        // Any non-zero byte is true, so quickGuard always comes back non-null, and a null written
        // on the other side arrives as false.
        quickGuard = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(coloocId);
        dest.writeString(name);
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeByte((byte) (pushNotification ? 1 : 0));
        dest.writeByte((byte) (smsNotification ? 1 : 0));
        dest.writeString(createdDate);
        dest.writeString(modifiedDate);
        dest.writeFloat(zoomLevel);
        // Writes 0 for null, 1 for true and 2 for false, so the reader can tell a missing value
        // apart from false.
        dest.writeByte((byte) (insideGeoFence == null ? 0 : insideGeoFence ? 1 : 2));
        dest.writeParcelable(colooc, flags);
        dest.writeTypedList(coordinates);
        dest.writeString(geofenceType);
        // A null quickGuard and a false one both write 0.
        dest.writeByte((byte) (quickGuard != null && quickGuard ? 1 : 0));
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Geofence> CREATOR = new Creator<Geofence>() {
        @Override
        public Geofence createFromParcel(Parcel in) {
            return new Geofence(in);
        }

        @Override
        public Geofence[] newArray(int size) {
            return new Geofence[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getColoocId() {
        return coloocId;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public Boolean getInsideGeoFence() {
        return insideGeoFence;
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(float zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public Tracker getColooc() {
        return colooc;
    }

    public void setColooc(Tracker colooc) {
        this.colooc = colooc;
    }

    public Boolean getQuickGuard() {
        return quickGuard;
    }

    public void setQuickGuard(Boolean quickGuard) {
        this.quickGuard = quickGuard;
    }

    /**
     * Shows only the id, owner id, name, active flag, push flag (labelled "notification") and
     * dates. The coordinates, Tracker, zoom level and other flags are left out.
     */
    @Override
    public String toString() {
        return "Geofence{" +
                "id='" + id + '\'' +
                ", coloocId='" + coloocId + '\'' +
                ", name='" + name + '\'' +
                ", active=" + active +
                ", notification=" + pushNotification +
                ", createdDate='" + createdDate + '\'' +
                ", modifiedDate='" + modifiedDate + '\'' +
                '}';
    }

    public boolean isPushNotification() {
        return pushNotification;
    }

    public void setPushNotification(boolean pushNotification) {
        this.pushNotification = pushNotification;
    }

    public boolean isSmsNotification() {
        return smsNotification;
    }

    public void setSmsNotification(boolean smsNotification) {
        this.smsNotification = smsNotification;
    }

    public String getGeofenceType() {
        return geofenceType;
    }

    public void setGeofenceType(String geofenceType) {
        this.geofenceType = geofenceType;
    }

    public ArrayList<GeofenceCoordinate> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(ArrayList<GeofenceCoordinate> coordinates) {
        this.coordinates = coordinates;
    }
}
