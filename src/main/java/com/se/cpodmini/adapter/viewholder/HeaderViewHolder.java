/*
 * Holds a section header row and exposes its title text for the adapter to fill.
 */
package com.se.cpodmini.adapter.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.se.cpodmini.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder {

    public TextView tvTitle;

    public HeaderViewHolder(View view) {
        super(view);
        tvTitle = view.findViewById(R.id.headerLabel);
    }


}
