/*
 * Supplies one titled section of tracker rows to a sectioned RecyclerView adapter, which asks it
 * for the row count, creates holders from inflated views and binds each row by its position within
 * the section. The header shows title, and rows pass clicks to mListener, which must be set
 * through setmListener before any row is bound.
 */
package com.se.cpodmini.view

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.se.cpodmini.adapter.viewholder.HeaderViewHolder
import com.se.cpodmini.adapter.viewholder.TrackerHolder
import com.se.cpodmini.model.ResultList

import io.github.luizgrp.sectionedrecyclerviewadapter.Section
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import java.util.ArrayList

class TrackerSection(sectionParameters: SectionParameters, var trackerList:ArrayList<ResultList>, var context: Context,private val title:String)  : Section(sectionParameters) {
    var mListener: OnTrackerAdapterInteractionListener? = null

    /**
     * The row count is read live from trackerList, so it always matches the list that
     * onBindItemViewHolder indexes.
     */
    override fun getContentItemsTotal(): Int {
        return trackerList.size
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return TrackerHolder(view)
    }

    interface OnTrackerAdapterInteractionListener {
        fun onTrackerItemClickListener(tracker: ResultList,position:Int)
    }

    fun setmListener(listener: OnTrackerAdapterInteractionListener?) {
        this.mListener = listener
    }
    /**
     * position counts from zero within this section, so it indexes trackerList directly;
     * mListener!! throws if no listener was set.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val tracker = trackerList[position]
        val trackerHolder = holder as TrackerHolder
        trackerHolder.bind(context, tracker, mListener!!,position)
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
        val headerViewHolder: HeaderViewHolder = holder as HeaderViewHolder
        headerViewHolder.tvTitle.text = title
    }

    override fun getEmptyViewHolder(view: View): RecyclerView.ViewHolder {
        return SectionedRecyclerViewAdapter.EmptyViewHolder(view)
    }
}
