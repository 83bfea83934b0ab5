/*
 * Lists streams in a RecyclerView of cards and marks one selected row with its own colors and
 * helper text. The adapter keeps the items and a selectedPosition that submitList keeps inside the
 * list's range and setSelectedPosition changes by redrawing only the affected rows. Taps report
 * the row's position, not the item, through onClick, so the caller decides what the position
 * means. Each bind resolves the theme's colors and picks the listener text from the item's online
 * state and count.
 */
package com.example.icecastplayer

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView

class StreamAdapter(
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<StreamAdapter.StreamViewHolder>() {
    private val items = mutableListOf<StreamItem>()
    /**
     * NO_POSITION means nothing is selected; this only happens while the list is empty.
     */
    private var selectedPosition = RecyclerView.NO_POSITION

    fun submitList(newItems: List<StreamItem>) {
        items.clear()
        items.addAll(newItems)
        // Keeps the selection when it still fits, otherwise selects the first row, e.g. selection
        // 5 with a new list of 3 becomes 0, NO_POSITION with a non-empty list also becomes 0, and
        // an empty list gives NO_POSITION.
        selectedPosition = when {
            newItems.isEmpty() -> RecyclerView.NO_POSITION
            selectedPosition !in newItems.indices -> 0
            else -> selectedPosition
        }
        notifyDataSetChanged()
    }

    fun setSelectedPosition(position: Int) {
        // Only the old and new rows are redrawn, e.g. moving from 2 to 4 notifies 2 and then 4.
        if (position == selectedPosition) return
        val previousSelected = selectedPosition
        selectedPosition = position
        if (previousSelected != RecyclerView.NO_POSITION) {
            notifyItemChanged(previousSelected)
        }
        if (selectedPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(selectedPosition)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StreamViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_stream, parent, false)
        return StreamViewHolder(view, onClick)
    }

    override fun onBindViewHolder(holder: StreamViewHolder, position: Int) {
        holder.bind(items[position], position == selectedPosition)
    }

    override fun getItemCount(): Int = items.size

    class StreamViewHolder(
        itemView: View,
        onClick: (Int) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {
        private val cardRoot: MaterialCardView = itemView.findViewById(R.id.cardRoot)
        private val groupText: TextView = itemView.findViewById(R.id.groupText)
        private val titleText: TextView = itemView.findViewById(R.id.titleText)
        private val listenerCountText: TextView = itemView.findViewById(R.id.listenerCountText)
        private val helperText: TextView = itemView.findViewById(R.id.helperText)

        init {
            itemView.setOnClickListener {
                // A holder can be clicked while its row is being removed or not yet laid out; then
                // the position is NO_POSITION and the tap is ignored.
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onClick(position)
                }
            }
        }

        fun bind(item: StreamItem, isSelected: Boolean) {
            groupText.text = item.group.uppercase()
            titleText.text = item.title
            // Offline wins over a known count; isOnline of null or true falls through, and a
            // missing count then shows the loading text.
            listenerCountText.text = when {
                item.isOnline == false -> itemView.context.getString(R.string.listener_count_offline)
                item.listenerCount != null -> itemView.context.getString(R.string.listener_count_value, item.listenerCount)
                else -> itemView.context.getString(R.string.listener_count_loading)
            }
            helperText.text = if (isSelected) {
                itemView.context.getString(R.string.tap_to_pause_or_switch)
            } else {
                itemView.context.getString(R.string.tap_to_play)
            }

            // Colors are read from the theme on every bind, so rows follow the current theme.
            val surface = resolveColor(itemView, com.google.android.material.R.attr.colorSurface)
            val primary = resolveColor(itemView, com.google.android.material.R.attr.colorPrimary)
            val secondaryContainer = resolveColor(itemView, com.google.android.material.R.attr.colorSecondaryContainer)
            val onSurface = resolveColor(itemView, com.google.android.material.R.attr.colorOnSurface)
            val onSurfaceVariant = resolveColor(itemView, com.google.android.material.R.attr.colorOnSurfaceVariant)
            val error = resolveColor(itemView, com.google.android.material.R.attr.colorError)

            if (isSelected) {
                // Mixes 12% primary into the secondary container color for the selected card.
                cardRoot.setCardBackgroundColor(
                    ColorUtils.blendARGB(secondaryContainer, primary, 0.12f)
                )
                cardRoot.strokeColor = primary
                cardRoot.strokeWidth = itemView.dpToPx(1.5f)
                groupText.setTextColor(primary)
                titleText.setTextColor(onSurface)
                listenerCountText.setTextColor(if (item.isOnline == false) error else primary)
                helperText.setTextColor(primary)
            } else {
                cardRoot.setCardBackgroundColor(surface)
                // 0x26 is 38 of 255 alpha, giving a faint outline from the variant color on
                // unselected cards.
                cardRoot.strokeColor = ColorUtils.setAlphaComponent(onSurfaceVariant, 0x26)
                cardRoot.strokeWidth = itemView.dpToPx(1f)
                groupText.setTextColor(onSurfaceVariant)
                titleText.setTextColor(onSurface)
                listenerCountText.setTextColor(if (item.isOnline == false) error else onSurfaceVariant)
                helperText.setTextColor(onSurfaceVariant)
            }

            // The ripple uses primary at alpha 0x2E, 46 of 255, in both states.
            cardRoot.rippleColor = ColorStateList.valueOf(
                ColorUtils.setAlphaComponent(primary, 0x2E)
            )
        }

        /**
         * Falls back to opaque grey when the attribute is not set in the theme, and recycles the
         * TypedArray even if reading fails.
         */
        private fun resolveColor(view: View, attrRes: Int): Int {
            val typedArray = view.context.obtainStyledAttributes(intArrayOf(attrRes))
            return try {
                typedArray.getColor(0, 0xFF888888.toInt())
            } finally {
                typedArray.recycle()
            }
        }

        /**
         * Truncates to whole pixels but never below 1, e.g. 1.5dp at density 2.0 gives 3, while
         * 1dp at density 0.75 gives 0 and is raised to 1.
         */
        private fun View.dpToPx(dp: Float): Int =
            (dp * resources.displayMetrics.density).toInt().coerceAtLeast(1)
    }
}
