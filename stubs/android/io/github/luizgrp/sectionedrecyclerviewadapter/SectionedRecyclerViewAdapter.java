/*
 * Stand-in for the SectionedRecyclerViewAdapter library (io.github.luizgrp.sectionedrecyclerviewadapter,
 * 2.x API), which no registry serves here. Written from the app's callers: addSection,
 * removeAllSections, the inherited notifyDataSetChanged and the nested EmptyViewHolder.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A RecyclerView adapter that lays the sections out one after another. Each section takes its
 * header row (if it has a header layout), then one row per content item, or a single empty-view
 * row when it has no items and an empty layout.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_EMPTY = 2;
    private static final int VIEW_TYPES_PER_SECTION = 3;

    private final List<Section> sections = new ArrayList<>();
    /** Each added section gets its own view-type key, never reused, so recycled holders never cross sections. */
    private final Map<Section, Integer> sectionKeys = new IdentityHashMap<>();
    private final Map<Integer, Section> sectionsByKey = new HashMap<>();
    private int nextSectionKey = 0;

    /**
     * This returns nothing here; the library's addSection returns the tag it generates for the
     * section.
     */
    public void addSection(Section section) {
        int key = nextSectionKey++;
        sections.add(section);
        sectionKeys.put(section, key);
        sectionsByKey.put(key, section);
    }

    public void removeAllSections() {
        sections.clear();
        sectionKeys.clear();
        sectionsByKey.clear();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int remaining = position;
        for (Section section : sections) {
            int total = section.getSectionItemsTotal();
            if (remaining < total) {
                return sectionKeys.get(section) * VIEW_TYPES_PER_SECTION + rowKind(section, remaining);
            }
            remaining -= total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Section section = sectionsByKey.get(viewType / VIEW_TYPES_PER_SECTION);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType % VIEW_TYPES_PER_SECTION) {
            case VIEW_TYPE_HEADER:
                return section.getHeaderViewHolder(inflater.inflate(section.getHeaderResourceId(), parent, false));
            case VIEW_TYPE_EMPTY:
                return section.getEmptyViewHolder(inflater.inflate(section.getEmptyResourceId(), parent, false));
            default:
                return section.getItemViewHolder(inflater.inflate(section.getItemResourceId(), parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int remaining = position;
        for (Section section : sections) {
            int total = section.getSectionItemsTotal();
            if (remaining < total) {
                int kind = rowKind(section, remaining);
                if (kind == VIEW_TYPE_HEADER) {
                    section.onBindHeaderViewHolder(holder);
                } else if (kind == VIEW_TYPE_ITEM) {
                    section.onBindItemViewHolder(holder, section.hasHeader() ? remaining - 1 : remaining);
                }
                return;
            }
            remaining -= total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    /** Kind of the row at positionInSection (counted from the section's first row, header included). */
    private static int rowKind(Section section, int positionInSection) {
        if (section.hasHeader() && positionInSection == 0) {
            return VIEW_TYPE_HEADER;
        }
        return section.showsEmptyView() ? VIEW_TYPE_EMPTY : VIEW_TYPE_ITEM;
    }

    /** A holder that only keeps its view, for layouts that need no binding. */
    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View view) {
            super(view);
        }
    }
}
