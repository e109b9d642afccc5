/*
 * Supplies one titled section of a sectioned RecyclerView adapter that lists geofences. The
 * adapter asks it for the row count, wraps inflated views in holders, and binds each row by
 * handing the geofence at that position, the context and the listener to GeofenceHolder. The
 * header row shows the title, and the empty row uses EmptyGeofenceViewHolder.
 */
package com.se.cpodmini.view;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.se.cpodmini.adapter.viewholder.EmptyGeofenceViewHolder;
import com.se.cpodmini.adapter.viewholder.GeofenceHolder;
import com.se.cpodmini.adapter.viewholder.HeaderViewHolder;
import com.se.cpodmini.model.Geofence;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import java.util.ArrayList;

public class GeofenceSection extends Section {

        /**
         * The constructor replaces this empty list with the caller's own list, so the row count
         * and bound rows follow later changes to that list.
         */
        ArrayList<Geofence> geofenceList = new ArrayList<>();
        private String title;

        Context context;

    /**
     * Null until setmListener is called, so rows bound before then get a null listener.
     */
    OnGeofenceAdapterInteractionListener mListener;

    public interface OnGeofenceAdapterInteractionListener {
        void onGeofenceItemClickListener(Geofence data, int position);

        void onGeofenceDeleteClickListener(Geofence data, int position);

    }

    public GeofenceSection(SectionParameters parameters, ArrayList<Geofence> geofenceList, Context context,
                           String title) {
        super(parameters);

        this.geofenceList = geofenceList;
        this.context = context;
        this.title = title;
    }

    @Override
    public int getContentItemsTotal() {
        return geofenceList.size();
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new GeofenceHolder(view);
    }

    public void setmListener(OnGeofenceAdapterInteractionListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {


        // position counts from the first item of this section, not from the adapter start, so it
        // indexes geofenceList directly.
        final Geofence geofence = geofenceList.get(position);

        // The cast holds because getItemViewHolder creates only GeofenceHolder for item rows.
        GeofenceHolder geofenceHolder = (GeofenceHolder) holder;
        geofenceHolder.bind(context, geofence, mListener, position);

    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
        headerHolder.tvTitle.setText(title);
    }

    /**
     * The row shown when the section is in the EMPTY state; it needs no binding.
     */
    @Override
    public RecyclerView.ViewHolder getEmptyViewHolder(View view) {
        return new EmptyGeofenceViewHolder(view);
    }
}
