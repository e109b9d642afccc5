/*
 * Binds history entries to RecyclerView rows that show a date, a source icon, a guard status and
 * an address section that opens on tap. Each row reads and changes the flags of the same item
 * objects the adapter was given: a tap flips expanded and hands the item to the listener. The
 * adapter itself asks for no redraw, so a new layout or arrow animation shows only when that
 * position is bound again. The animated flag lets the arrow turn once per bind and is then
 * cleared.
 */
package com.se.cpodmini.adapter

import android.animation.ObjectAnimator
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.se.cpodmini.R
import com.se.cpodmini.model.HistoryResultList
import com.se.cpodmini.utils.ColorProvider
import com.se.cpodmini.utils.DateTimeFormattter
import com.se.cpodmini.utils.StringHelper

import java.util.Locale

/**
 * A custom history Adapter
 */
class HistoryAdapter(private val cont: Context,
                     private val items: List<HistoryResultList>,
                     val listener: OnItemClickListener) :
        RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {

        return ViewHolder(LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.list_item_history, viewGroup, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        // show the creation date in upper case
        if (item.createdAt != null) {
            // The formatter's result is force-unwrapped, so it must return non-null for any
            // non-null createdAt; upper-casing uses the device locale.
            holder.tvDate.text = DateTimeFormattter.dateToRequiredFormat2(item.createdAt)!!.uppercase(Locale.getDefault())
        }

        // Visibilities are reset on every bind because a holder bound again keeps what the last
        // bind set.
        holder.ivSource.visibility = View.VISIBLE
        holder.tvGuardStatus.visibility = View.VISIBLE
        holder.tvTriggeredBy.visibility = View.GONE

        if (item.source != null) {
            // The icon comes from triggeredBy; source only decides whether any icon may show. For
            // example, with source set, "BL" shows the BLE icon and an unknown code hides the
            // icon.
            if (item.triggeredBy == "NB") holder.ivSource.setImageResource(R.drawable.ic_source_narrowband)
            else if (item.triggeredBy == "BL") holder.ivSource.setImageResource(R.drawable.ic_source_ble)
            else if (item.triggeredBy == "CID") holder.ivSource.setImageResource(R.drawable.ic_cellid)
            else holder.ivSource.visibility = View.GONE
        } else
            holder.ivSource.visibility = View.GONE

        if (item.colorStatus != null) {
            // colorStatus sets both the text colour and the label; StringHelper must return
            // non-null for that id, since its result is force-unwrapped.
            holder.tvGuardStatus.setTextColor(ColorProvider.get(cont).getColorByStatus(item.colorStatus!!))
            holder.tvGuardStatus.text = StringHelper.getGuardStatusById(item.colorStatus, cont)!!.uppercase(Locale.getDefault())
        }

        if (item.addressLocal != null)
            holder.tvColoocAddress.text = item.addressLocal

        // The lambda captures the position and item from this bind, and the listener receives
        // those.
        holder.btnMapView.setOnClickListener {
            listener.onMapViewClick(position, item)
        }
        // A null expanded counts as collapsed, the same as false.
        if (item.expanded != null) {
            if (item.expanded == true) {
                holder.tvColoocAddress.visibility = View.VISIBLE
                holder.btnMapView.visibility = View.VISIBLE
            } else {
                holder.tvColoocAddress.visibility = View.GONE
                holder.btnMapView.visibility = View.GONE
            }
        } else {
            holder.tvColoocAddress.visibility = View.GONE
            holder.btnMapView.visibility = View.GONE
        }

        // The turn runs from 0 to 180 degrees when opening and from 180 to 0 when closing, over
        // 500 ms. Clearing animated stops a later bind from playing it again.
        if (item.expanded != null && item.animated != null && item.animated == true) {
            val anim: ObjectAnimator

            anim = if (item.expanded!!) ObjectAnimator.ofFloat(holder.ivArrow,
                    View.ROTATION, 0f, 180f)
            else ObjectAnimator.ofFloat(holder.ivArrow,
                    View.ROTATION, 180f, 0f)

            anim.duration = 500
            anim.start()
            item.animated = false
        } else {
            holder.ivArrow.setImageResource(R.drawable.ic_history_right_arrow)
        }

        holder.rootView.setOnClickListener {
            // Toggles the flag: null or false becomes true, and true becomes false.
            item.expanded = item.expanded == null || !item.expanded!!
            listener.onItemClick(position, item)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Ids and view types both equal the position, so each row has its own view type and holders
     * are never shared between positions.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Both callbacks get the position from the last bind and the same mutable item the adapter
     * holds.
     */
    interface OnItemClickListener {
        fun onMapViewClick(position: Int, item: HistoryResultList)

        fun onItemClick(position: Int, item: HistoryResultList)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ivSource: ImageView = itemView.findViewById(R.id.ivSource)
        var tvDate: TextView = itemView.findViewById(R.id.tvDate)
        var tvGuardStatus: TextView = itemView.findViewById(R.id.tvGuardStatus)
        /**
         * This field holds the tvUserAddress view.
         */
        var tvColoocAddress: TextView = itemView.findViewById(R.id.tvUserAddress)
        var tvTriggeredBy: TextView = itemView.findViewById(R.id.tvTriggeredBy)
        var rootView: RelativeLayout = itemView.findViewById(R.id.historyCell)
        var ivArrow: ImageView = itemView.findViewById(R.id.ivArrow)
        var btnMapView: TextView = itemView.findViewById(R.id.btnMapView)
    }
}
