package com.se.cpodmini.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.se.cpodmini.R;
import com.se.cpodmini.model.Geofence;
import com.se.cpodmini.model.GeofenceCoordinate;
import com.se.cpodmini.model.PolygonPoints;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Draws guard zones and accuracy circles on a map. The map may be null when it is not ready yet;
 * then nothing is drawn, the Circle methods return null and addPolygonGeofence returns
 * PolygonPoints without a polygon.
 */
public class GeofenceUtil {
    private Context context;

    public GeofenceUtil(Context context) {
        this.context = context;
    }

    /**
     * Draws a circle ("S") guard zone around its first coordinate with that coordinate's radius in
     * metres. Returns null when there is no map or no coordinate.
     */
    public Circle addCircleGeofence(GoogleMap googleMap, Geofence geofence) {
        // Nothing is drawn without a map or without at least one coordinate. A circle uses only
        // the first coordinate, and later ones are ignored.
        if (googleMap == null || geofence.getCoordinates() == null || geofence.getCoordinates().isEmpty()) {
            return null;
        }
        // The radius is taken as metres, the unit CircleOptions.radius expects.
        GeofenceCoordinate coordinate = geofence.getCoordinates().get(0);
        return googleMap.addCircle(new CircleOptions()
                .center(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()))
                .radius(coordinate.getRadius())
                .fillColor(ContextCompat.getColor(context, R.color.map_circle_fill))
                .strokeColor(ContextCompat.getColor(context, R.color.map_circle_stoke))
                .strokeWidth(2f));
    }

    /**
     * Draws a polygon ("P") guard zone through its coordinates in orderNumber order. The
     * geofence's own list is left in its order.
     */
    public PolygonPoints addPolygonGeofence(GoogleMap googleMap, Geofence geofence) {
        PolygonPoints polygonPoints = new PolygonPoints();
        // An empty PolygonPoints comes back instead of null, so callers can pass it to
        // removePolygon unchecked.
        if (googleMap == null || geofence.getCoordinates() == null || geofence.getCoordinates().isEmpty()) {
            return polygonPoints;
        }
        // Collections.sort sorts in place, so sorting this copy is what leaves the geofence's own
        // list in its order.
        List<GeofenceCoordinate> coordinates = new ArrayList<>(geofence.getCoordinates());
        Collections.sort(coordinates, new Comparator<GeofenceCoordinate>() {
            @Override
            public int compare(GeofenceCoordinate first, GeofenceCoordinate second) {
                // Integer.compare cannot overflow, as subtracting two order numbers could. Equal
                // order numbers keep their list order because Collections.sort is stable.
                return Integer.compare(first.getOrderNumber(), second.getOrderNumber());
            }
        });
        PolygonOptions polygonOptions = new PolygonOptions()
                .fillColor(ContextCompat.getColor(context, R.color.map_circle_fill))
                .strokeColor(ContextCompat.getColor(context, R.color.map_circle_stoke))
                .strokeWidth(2f);
        // The map closes the polygon from the last point back to the first, so the first point is
        // not added again.
        for (GeofenceCoordinate coordinate : coordinates) {
            polygonOptions.add(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()));
        }
        polygonPoints.setPolygon(googleMap.addPolygon(polygonOptions));
        return polygonPoints;
    }

    public void removePolygon(PolygonPoints polygonPoints) {
        // Does nothing for null, or for a PolygonPoints returned when there was no map.
        if (polygonPoints != null && polygonPoints.getPolygon() != null) {
            polygonPoints.getPolygon().remove();
        }
    }

    /**
     * Circle of the position's accuracy in metres. Returns null when there is no map or no
     * accuracy.
     */
    public Circle setAccuracyCircle(GoogleMap googleMap, double latitude, double longitude, Integer accuracy) {
        // A null accuracy means no reading. Passing it on would throw when it is unboxed to int.
        if (googleMap == null || accuracy == null) {
            return null;
        }
        return addAccuracyCircle(googleMap, latitude, longitude, accuracy);
    }

    /**
     * Circle of a cell-id position's accuracy in metres. Returns null when there is no map.
     */
    public Circle setAccuracyCircleOfCellId(GoogleMap googleMap, double latitude, double longitude, int accuracy) {
        if (googleMap == null) {
            return null;
        }
        return addAccuracyCircle(googleMap, latitude, longitude, accuracy);
    }

    private Circle addAccuracyCircle(GoogleMap googleMap, double latitude, double longitude, int accuracy) {
        // The accuracy is the radius in metres, so an accuracy of 25 draws a circle 50 m across.
        return googleMap.addCircle(new CircleOptions()
                .center(new LatLng(latitude, longitude))
                .radius(accuracy)
                .fillColor(ContextCompat.getColor(context, R.color.map_circle_fill))
                .strokeColor(ContextCompat.getColor(context, R.color.map_circle_stoke))
                .strokeWidth(2f));
    }
}
