/*
 * Shows saved recordings in a RecyclerView, one inflated row per RecordingItem, with the title,
 * size, date and a delete button. submitList replaces the whole backing list and redraws every
 * row. Deletion goes back to the caller through the onDelete callback, which receives the item
 * bound to the row that was tapped.
 */
package com.example.icecastplayer

import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import java.util.Date
import java.util.Locale

class RecordingAdapter(
    private val onDelete: (RecordingItem) -> Unit
) : RecyclerView.Adapter<RecordingAdapter.RecordingViewHolder>() {
    private val items = mutableListOf<RecordingItem>()

    /**
     * Copies the given list into the adapter's own list, so later changes to the caller's list do
     * not reach the rows until submitList is called again.
     */
    fun submitList(recordings: List<RecordingItem>) {
        items.clear()
        items.addAll(recordings)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecordingViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recording, parent, false)
        return RecordingViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecordingViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * Inner, so each holder can reach the adapter's onDelete.
     */
    inner class RecordingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val titleText: TextView = view.findViewById(R.id.recordingTitle)
        private val metaText: TextView = view.findViewById(R.id.recordingMeta)
        private val deleteButton: MaterialButton = view.findViewById(R.id.deleteRecordingButton)

        fun bind(item: RecordingItem) {
            titleText.text = item.displayName
            // Uses binary megabytes, e.g. 1,572,864 bytes gives 1.5 and prints as "1.50 MB".
            val sizeMb = item.sizeBytes / 1024.0 / 1024.0
            // The timestamp is read as milliseconds since the epoch; "hh" with "a" gives a 12-hour
            // clock with an AM/PM marker.
            val date = DateFormat.format("yyyy-MM-dd hh:mm a", Date(item.lastModified)).toString()
            // Locale.US keeps a dot as the decimal separator whatever the device language.
            metaText.text = String.format(Locale.US, "%.2f MB • %s", sizeMb, date)
            // The listener is replaced on every bind, so a recycled row deletes the item it
            // currently shows.
            deleteButton.setOnClickListener { onDelete(item) }
        }
    }
}
