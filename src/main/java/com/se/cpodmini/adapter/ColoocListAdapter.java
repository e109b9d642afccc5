/*
 * Binds a list of ResultList trackers to rows of colooc_list_item, one row per entry. getView
 * reuses a recycled row through the ViewHolder kept in its tag, then fills in the category icon,
 * the shared, low-battery and sync markers, and the name, address, temperature and altitude of the
 * entry. The icon's round background is tinted with a colour that ColorProvider picks from the
 * geofence and mode flags. The list given to the constructor is the one passed to the ArrayAdapter
 * superclass and the one getView reads by position.
 */
package com.se.cpodmini.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.se.cpodmini.R;
import com.se.cpodmini.model.ResultList;
import com.se.cpodmini.utils.ColorProvider;
import com.se.cpodmini.utils.IdProvider;

import java.util.List;

public class ColoocListAdapter extends ArrayAdapter<ResultList> {

    private Context context;
    /**
     * Same list handed to the superclass, so getView indexes it by the positions the superclass
     * counts.
     */
    private List<ResultList> items;
    private int[] colorsArray;
    private TypedArray categoryArray;

    /**
     * resId only goes to ArrayAdapter; getView always inflates colooc_list_item itself.
     */
    public ColoocListAdapter(Context context, int resId, List<ResultList> objects) {
        super(context, resId, objects);
        this.context = context;
        this.items = objects;
        colorsArray = context.getResources().getIntArray(R.array.color_id);
        categoryArray = context.getResources().obtainTypedArray(R.array.category_id);
        categoryArray.recycle();

    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ResultList item = items.get(position);
        ViewHolder holder;
        // Only a new row runs the findViewById lookups; storing the holder as the tag lets a
        // recycled row skip them.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.colooc_list_item, null);
            holder = new ViewHolder();
            holder.imgCatIcon = convertView.findViewById(R.id.ivCatIcon);
            holder.ivSharedTracker = convertView.findViewById(R.id.ivSharedTracker);
            holder.ivSync = convertView.findViewById(R.id.ivSync);
            holder.tvColoocName = convertView.findViewById(R.id.tvColooc);
            holder.tvColoocAddress = convertView.findViewById(R.id.tvUserAddress);
            holder.ivLowBattery = convertView.findViewById(R.id.ivLowBattery);
            holder.tvTemperature = convertView.findViewById(R.id.tvTemperature);
            holder.llAltitude = convertView.findViewById(R.id.llAltitude);
            holder.tvAltitude = convertView.findViewById(R.id.tvAltitude);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Fallback category when parsing fails: a null or non-numeric value such as "abc" keeps 7,
        // the text "0" is remapped to 10, and "4" stays 4 before the icon lookup.
        int category = 7;
        try {
            category = Integer.parseInt(item.getColoocCategory());
            if (category == 0) {
                category = 10;
            }
        } catch (Exception ignored) {

        }
        holder.imgCatIcon.setImageResource(IdProvider.get(context).getUsecaseSmallImageId(category));

        // equals is called on the user type, so it must be non-null; only the exact text SHARED
        // shows the marker.
        if (item.getUserType().equals("SHARED")) {
            holder.ivSharedTracker.setVisibility(View.VISIBLE);
        } else {
            holder.ivSharedTracker.setVisibility(View.GONE);
        }

        // A null or empty address shows the waiting_for_first_location text instead.
        if (item.getAddress() != null && !item.getAddress().isEmpty()) {
            holder.tvColoocAddress.setText(item.getAddress());
        } else {
            holder.tvColoocAddress.setText(context.getString(R.string.waiting_for_first_location));
        }

        // The name is shown upper-cased; a null name shows a fixed fallback label.
        if (item.getColoocName() != null) {
            holder.tvColoocName.setText(item.getColoocName().toUpperCase());
        } else {
            holder.tvColoocName.setText("SP\u00c5RA");
        }

        // The presence of a geofence object and the separate isHasGeofence flag both go to
        // ColorProvider, together with recovery mode and tracker type.
        boolean geofenceNeeded = item.getGeofence() != null;

        int color = ColorProvider.get(context).getColorByModeAndGeofence(geofenceNeeded,
                item.isRecoveryMode(),
                item.isHasGeofence(),
                item.getTrackerType()
        );

        if (item.isLowBattery()) {

            holder.ivLowBattery.setVisibility(View.VISIBLE);

        } else
            holder.ivLowBattery.setVisibility(View.GONE);

        // A fresh drawable is fetched per row before recolouring; drawables from the same resource
        // share state, so mutate keeps the colour to this row.
        Drawable sourceDrawable = ContextCompat.getDrawable(context, R.drawable.round_active).mutate();

        // The colour is set according to the drawable class that round_active loads as; a drawable
        // of any other class keeps its own colour.
        if (sourceDrawable instanceof ShapeDrawable) {
            ((ShapeDrawable) sourceDrawable).getPaint().setColor(color);
        } else if (sourceDrawable instanceof GradientDrawable) {
            ((GradientDrawable) sourceDrawable).setColor(color);
        } else if (sourceDrawable instanceof ColorDrawable) {
            ((ColorDrawable) sourceDrawable).setColor(color);
        }

        // Only a tracker status of 3 shows the sync icon; every other status hides it.
        if (item.getTrackerStatusId() == 3) {
            holder.ivSync.setVisibility(View.VISIBLE);
        } else {
            holder.ivSync.setVisibility(View.GONE);
        }
        // Every bind sets the background, so a recycled row never keeps the tint of the tracker it
        // showed before.
        holder.imgCatIcon.setBackground(sourceDrawable);

        // Rounded to the nearest whole degree: 21.6 shows as 22 followed by the degree-Celsius
        // sign.
        if (item.getTemperature() != null) {
            holder.tvTemperature.setText((int) Math.round(item.getTemperature()) + " \u2103");
            holder.tvTemperature.setVisibility(View.VISIBLE);
        } else {
            holder.tvTemperature.setVisibility(View.GONE);
        }

        // Hidden when null or exactly zero; an altitude of 153.4 shows as 153.
        if (item.getAltitude() != null && item.getAltitude() != 0) {
            holder.tvAltitude.setText(String.valueOf((int) Math.round(item.getAltitude())));
            holder.llAltitude.setVisibility(View.VISIBLE);
        } else {
            holder.llAltitude.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Holds the row's child views so that rebinding only sets their content.
     */
    private class ViewHolder {
        ImageView imgCatIcon, ivSharedTracker, ivLowBattery, ivSync;
        TextView tvColoocName, tvColoocAddress, tvTemperature, tvAltitude;
        LinearLayout llAltitude;
    }
}
