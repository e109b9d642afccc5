package com.se.cpodmini.model;

import com.google.android.gms.maps.model.Polygon;

/**
 * A polygon guard zone drawn by GeofenceUtil.addPolygonGeofence. polygon is null when there was no
 * map to draw on.
 */
public class PolygonPoints {

    private Polygon polygon;

    /**
     * Check for null before use.
     */
    public Polygon getPolygon() {
        return polygon;
    }

    public void setPolygon(Polygon polygon) {
        this.polygon = polygon;
    }
}
