/*
 * Shows a list of schools in a RecyclerView, with one nod_school row per item displaying its name.
 * When a row is tapped, its item is passed to the Callback that the caller supplies.
 */
package com.pelvolin.parentconnect.app.android.mestcsac.web.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelvolin.parentconnect.app.android.mestcsac.R
import com.pelvolin.parentconnect.app.android.mestcsac.web.pojo.ListPASchoolDetailsItem

import java.util.ArrayList

class AdapterSchoolList(val data:ArrayList<ListPASchoolDetailsItem>, val callback: Callback):RecyclerView.Adapter<AdapterSchoolList.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // attachToRoot is false because RecyclerView adds the row itself. Passing parent still
        // gives the row its layout params.
        val view = inflater.inflate(R.layout.nod_school, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val item     = itemView
        val textView = itemView.findViewById<TextView>(R.id.textView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val d = data[position]
        holder.textView.text = d?.name

        // The listener captures the item bound now. A recycled row gets a new listener the next
        // time it is bound.
        holder.item.setOnClickListener{callback.called(d!!)}
    }



    interface Callback{
        fun called(data: ListPASchoolDetailsItem);
    }
}
