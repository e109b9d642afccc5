/*
 * Lists map markers in a RecyclerView as one text row per marker, showing the device name in a
 * color picked from the marker's state. All row data comes from the marker's snippet, an
 * underscore-separated string whose fields are read by fixed position, so whatever builds the
 * snippets must keep that layout. The adapter keeps the list it is given rather than a copy, so
 * changes to that list show once the adapter is notified.
 */
package com.se.cpodmini.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.Marker;
import com.se.cpodmini.R;
import com.se.cpodmini.utils.ColorProvider;

import java.util.ArrayList;

public class InfoWindowRVAdapter extends RecyclerView.Adapter<InfoWindowRVAdapter.ItemViewHolder> {

    private ArrayList<Marker> data = new ArrayList<>();
    private Context context;

    public InfoWindowRVAdapter(Context context,final ArrayList<Marker> data) {
        this.data = data;
        this.context=context;
    }

    @Override
    public InfoWindowRVAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item, parent, false);
        return new ItemViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(InfoWindowRVAdapter.ItemViewHolder holder, int position) {

        // The snippet needs at least 54 fields because index 53 is read, and String.split drops
        // trailing empty fields, so "a_b__" gives only 2. Too few fields throws
        // ArrayIndexOutOfBoundsException, and non-numeric text in field 53 makes parseInt throw
        // NumberFormatException.
        String snippet = data.get(position).getSnippet();
        String[] options = snippet.split("_");
        String trackerType = options[32];
        String deviceName = options[0];
        String address = options[2];
        // Boolean.valueOf is true only for "true" in any letter case; any other text, including an
        // empty field, gives false.
        final boolean insideGeofence = Boolean.valueOf(options[37]);
        final boolean isRecoveryMode = Boolean.valueOf(options[38]);
        final boolean isLowBattery = Boolean.valueOf(options[43]);
        final boolean hasGeofence = Boolean.valueOf(options[44]);
        int currentState = Integer.parseInt(options[53]);
        // String.split never yields null elements, so only an empty field 2 turns geofencing off.
        boolean geoFencingEnabled = address!=null && !address.isEmpty();
        int trackerColor = ColorProvider.get(context).getTrackerStatusColor(insideGeofence, isRecoveryMode, hasGeofence, trackerType, geoFencingEnabled, currentState);
        holder.textView.setText(deviceName);
        holder.textView.setTextColor(trackerColor);

    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    public class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView textView;

        public ItemViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.listItemTextView);
        }
    }

}
