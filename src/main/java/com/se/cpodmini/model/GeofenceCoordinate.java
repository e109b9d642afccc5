package com.se.cpodmini.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One point of a guard zone. A circle ("S") has one point with a radius in metres; a polygon
 * ("P") has one point per corner, ordered by orderNumber. The JSON keys are the field names.
 */
public class GeofenceCoordinate implements Parcelable {

    private double latitude;
    private double longitude;
    /**
     * Only meaningful for a circle's single point.
     */
    private int radius;
    private int orderNumber;

    /**
     * Reads must follow writeToParcel's order exactly: latitude, longitude, radius, orderNumber. A
     * new field has to go at the same place in both.
     */
    protected GeofenceCoordinate(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        radius = in.readInt();
        orderNumber = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(radius);
        dest.writeInt(orderNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GeofenceCoordinate> CREATOR = new Creator<GeofenceCoordinate>() {
        @Override
        public GeofenceCoordinate createFromParcel(Parcel in) {
            return new GeofenceCoordinate(in);
        }

        @Override
        public GeofenceCoordinate[] newArray(int size) {
            return new GeofenceCoordinate[size];
        }
    };

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getRadius() {
        return radius;
    }

    public int getOrderNumber() {
        return orderNumber;
    }
}
