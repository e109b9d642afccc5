/*
 * Holds the row shown for an empty geofence list; it looks up its message text but sets nothing on
 * it.
 */
package com.se.cpodmini.adapter.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.se.cpodmini.R;

public class EmptyGeofenceViewHolder extends RecyclerView.ViewHolder {

    private TextView tvNoGeo;

    public EmptyGeofenceViewHolder(final View itemView) {
        super(itemView);
        tvNoGeo = itemView.findViewById(R.id.tvNoGeo);
    }
}
