/*
 * Stand-in for the Interactive Info Window library (com.appolica.interactiveinfowindow), which no
 * registry serves here. Written from the app's callers: MapFragment only builds an InfoWindow from
 * a marker, a MarkerSpecification and a Fragment, and never shows it, so this class only holds
 * those three values.
 */
package com.appolica.interactiveinfowindow;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.Marker;

/**
 * An info window that shows windowFragment next to marker, placed by markerSpec's offsets.
 */
public class InfoWindow {

    private final Marker marker;
    private final MarkerSpecification markerSpec;
    private final Fragment windowFragment;

    public InfoWindow(Marker marker, MarkerSpecification markerSpec, Fragment windowFragment) {
        this.marker = marker;
        this.markerSpec = markerSpec;
        this.windowFragment = windowFragment;
    }

    /** Offsets in pixels of the window from the marker's anchor. */
    public static class MarkerSpecification {

        private final int offsetX;
        private final int offsetY;

        public MarkerSpecification(int offsetX, int offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }
}
