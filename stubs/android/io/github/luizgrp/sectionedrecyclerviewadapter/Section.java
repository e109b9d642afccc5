/*
 * Stand-in for the SectionedRecyclerViewAdapter library (io.github.luizgrp.sectionedrecyclerviewadapter,
 * 2.x API), which no registry serves here. Written from the app's callers: the abstract item
 * methods and the header/empty methods the app's sections override.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One block of rows in a SectionedRecyclerViewAdapter: an optional header, then the content items,
 * or the empty view when there are no items and an empty layout was given.
 */
public abstract class Section {

    private final SectionParameters parameters;

    public Section(SectionParameters parameters) {
        this.parameters = parameters;
    }

    /** Number of content items, not counting the header or the empty view. */
    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /** position counts content items within this section, from 0. */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    /** Holder for the header layout; a plain holder unless the section overrides it. */
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new SectionedRecyclerViewAdapter.EmptyViewHolder(view);
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    /** Holder for the empty layout; a plain holder unless the section overrides it. */
    public RecyclerView.ViewHolder getEmptyViewHolder(View view) {
        return new SectionedRecyclerViewAdapter.EmptyViewHolder(view);
    }

    boolean hasHeader() {
        return parameters.headerResourceId != 0;
    }

    /** True when the section shows its empty layout instead of items. */
    boolean showsEmptyView() {
        // Empty rows appear here whenever a section has no items; the library shows them only
        // after the section's state is set to EMPTY.
        return parameters.emptyResourceId != 0 && getContentItemsTotal() == 0;
    }

    int getItemResourceId() {
        return parameters.itemResourceId;
    }

    int getHeaderResourceId() {
        return parameters.headerResourceId;
    }

    int getEmptyResourceId() {
        return parameters.emptyResourceId;
    }

    /** Rows this section takes in the adapter: header, then the items or the empty view. */
    int getSectionItemsTotal() {
        int body = showsEmptyView() ? 1 : getContentItemsTotal();
        return (hasHeader() ? 1 : 0) + body;
    }
}
