/*
 * Holds one geofence row whose bind method shows the geofence's name and forwards taps on the row
 * and on the remove icon to the section's listener.
 */
package com.se.cpodmini.adapter.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.se.cpodmini.R;
import com.se.cpodmini.model.Geofence;
import com.se.cpodmini.view.GeofenceSection;

public class GeofenceHolder extends RecyclerView.ViewHolder {
    public TextView geofenceNameTextVIew,notifiactionTextView;
    public RelativeLayout adavanceSettigns;
    public Switch swDefault;
    public ImageView ivRemoveGeo;

    public GeofenceHolder(View itemView) {
        super(itemView);
        geofenceNameTextVIew =itemView.findViewById(R.id.geofenceNameTextVIew);
        adavanceSettigns=itemView.findViewById(R.id.adavanceSettigns);
        ivRemoveGeo=itemView.findViewById(R.id.ivRemoveGeo);

    }



    /**
     * Both click listeners are replaced on every bind, so a recycled row reports the geofence it
     * shows now. The position passed on is the one captured at bind time, so it goes stale if
     * items move without a rebind.
     */
    public void bind(final Context context,final Geofence geofence, final GeofenceSection.OnGeofenceAdapterInteractionListener mListener, final int position){
        geofenceNameTextVIew.setText(geofence.getName());
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onGeofenceItemClickListener(geofence,position);
            }
        });
        ivRemoveGeo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onGeofenceDeleteClickListener(geofence,position);
            }
        });
    }
}
