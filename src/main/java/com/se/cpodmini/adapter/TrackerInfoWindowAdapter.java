/*
 * Builds the inside of a map info window that lists every marker in the shared list, not only the
 * tapped one, each as a colored name. Returning null from getInfoWindow keeps the map's default
 * frame, and the map then calls getInfoContents for the content. Names and colors come from each
 * marker's underscore-separated snippet, read by fixed positions.
 */
package com.se.cpodmini.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.se.cpodmini.R;
import com.se.cpodmini.utils.ColorProvider;

import java.util.ArrayList;

public class TrackerInfoWindowAdapter  implements GoogleMap.InfoWindowAdapter {

    private Context context;
    private ArrayList<Marker> markers;
    public TrackerInfoWindowAdapter(final Context context,final ArrayList<Marker> mMarkers) {
        this.context=context;
        this.markers =mMarkers;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(final Marker marker) {
        // A fresh layout is inflated on each call, so rows added below never build up from one
        // call to the next.
        final View window=((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_info_window,null);
        final LinearLayout llMarkers=window.findViewById(R.id.llMarkers);
     // With a null or empty list, the window is returned with no name rows.
     if(markers!=null && markers.size()>0) {
         // One LayoutParams object is shared by all rows, and its margins are in pixels, not dp.
         LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         layoutParams.setMargins(16, 8, 16, 8);
         for (Marker marker1 : markers) {
             String snippet = marker1.getSnippet();
             // Each snippet needs at least 45 fields, because index 44 is the highest one read; a
             // shorter snippet throws ArrayIndexOutOfBoundsException.
             String[] options = snippet.split("_");
             String trackerType = options[32];
             String deviceName = options[0];
             final boolean insideGeofence = Boolean.valueOf(options[37]);
             final boolean isRecoveryMode = Boolean.valueOf(options[38]);
             final boolean isLowBattery = Boolean.valueOf(options[43]);
             final boolean hasGeofence = Boolean.valueOf(options[44]);
             // This color call takes four values, unlike the list adapter, which also passes the
             // geofencing flag and the current state.
             int trackerColor =ColorProvider.get(context).getColorByModeAndGeofence(insideGeofence,isRecoveryMode,hasGeofence,trackerType);
             TextView tvName = new TextView(context);
             // The single-argument setTextSize takes the size in sp.
             tvName.setTextSize(18);
             tvName.setText(deviceName);
             tvName.setTextColor(trackerColor);
             tvName.setLayoutParams(layoutParams);
             llMarkers.addView(tvName);
         }
     }
        return window;
    }
}
