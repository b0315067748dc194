/*
 * Lists the side drawer's items in a RecyclerView and passes taps back to the caller.
 * setNavItemsData replaces the whole list. Each row is bound from the item at its position. The
 * click callback gets the holder's current adapter position and the item captured when the row was
 * bound.
 */
package com.calbevex.doubletap.shake.volume.sidenav

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calbevex.doubletap.shake.volume.R

/**
 * Rows of the side drawer: icon and name of each item; a tap passes the row's position and item.
 */
class SideNavAdapter(private val onItemClick: (Int, SideNavItem) -> Unit) :
    RecyclerView.Adapter<SideNavAdapter.ViewHolder>() {

    /**
     * Empty until setNavItemsData is first called, so getItemCount returns 0 and no rows are
     * bound.
     */
    private var items: List<SideNavItem> = emptyList()

    fun setNavItemsData(data: List<SideNavItem>) {
        // The given list is kept as it is, not copied, and notifyDataSetChanged rebinds every
        // visible row.
        items = data
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_side_nav, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.icon.setImageResource(item.resourceId)
        holder.name.text = item.itemName
        // The position is read when the click happens, so it can differ from the bound position,
        // and it is RecyclerView.NO_POSITION while the row is being removed.
        holder.itemView.setOnClickListener { onItemClick(holder.adapterPosition, item) }
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.iv_side_nav_icon)
        val name: TextView = view.findViewById(R.id.tv_side_nav_name)
    }
}
