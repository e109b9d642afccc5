/*
 * Supplies one titled section of a sectioned RecyclerView adapter that lists the people an item is
 * shared with. The adapter gets the row count from the list and wraps views in ShareHolder. Each
 * row is bound with its FriendList entry, position and listener, plus the coloocId and userType
 * given to the constructor. The header row shows the title.
 */
package com.se.cpodmini.view;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.se.cpodmini.adapter.viewholder.HeaderViewHolder;
import com.se.cpodmini.adapter.viewholder.ShareHolder;
import com.se.cpodmini.model.FriendList;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import java.util.ArrayList;

public class ShareSection extends Section {
    /**
     * The constructor replaces this with the caller's list, which is kept by reference and not
     * copied.
     */
    ArrayList<FriendList> sharedList = new ArrayList<>();
    private String title;
    private String coloocId;
    private String userType;
    Context context;

    /**
     * Stays null until setmListener is called, and holders bound before that receive null.
     */
    OnShareListInteractionListener mListener;

    public interface OnShareListInteractionListener {
        void onRemoveButtonClickListener(FriendList data, int position);
    }

    public ShareSection(SectionParameters parameters, ArrayList<FriendList> sharedList, Context context,
                           String title, String coloocId, String userType) {
        super(parameters);

        this.sharedList = sharedList;
        this.context = context;
        this.title = title;
        this.coloocId = coloocId;
        this.userType = userType;
    }

    @Override
    public int getContentItemsTotal() {
        return sharedList.size();
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ShareHolder(view);
    }

    public void setmListener(OnShareListInteractionListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {


        // position is the index within this section, so it maps straight onto sharedList.
        final FriendList sharedEach = sharedList.get(position);

        ShareHolder shareHolder = (ShareHolder) holder;
        // Every row gets the same coloocId and userType, fixed when the section was built.
        shareHolder.bind(context, sharedEach, position, mListener, coloocId, userType);

    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
        // Works because getHeaderViewHolder creates only HeaderViewHolder instances.
        headerHolder.tvTitle.setText(title);
    }
}
