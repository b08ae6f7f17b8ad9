/*
 * Shows past item-history entries as a list of tappable suggestion rows. It diffs new lists
 * against old ones with DIFF, so only changed rows are rebound. Binding picks the row text
 * according to whether a cost is known.
 */
package app.welnoro.android.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.welnoro.android.R
import app.welnoro.android.data.db.ItemHistory
import app.welnoro.android.databinding.RowSuggestionBinding
import app.welnoro.android.util.Money

/**
 * Shows past items as suggestions, each with its quantity and, when known, its
 * approximate cost. Tapping a row hands its entry to [onClick].
 */
class SuggestionsAdapter(
    private val onClick: (ItemHistory) -> Unit,
) : ListAdapter<ItemHistory, SuggestionsAdapter.VH>(DIFF) {

    inner class VH(val binding: RowSuggestionBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(RowSuggestionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val e = getItem(position)
        val ctx = holder.itemView.context
        holder.binding.name.text = e.name
        /**
         * A cost of zero or less counts as unknown, so the row shows only the quantity. A cost of
         * 250 is passed through Money.format together with the quantity.
         */
        holder.binding.detail.text = if (e.approxCostPence > 0) {
            ctx.getString(R.string.suggestion_detail, Money.format(e.approxCostPence), e.quantity)
        } else {
            ctx.getString(R.string.suggestion_detail_noprice, e.quantity)
        }
        /**
         * The listener captures the entry bound here, and rebinding the row replaces it.
         */
        holder.itemView.setOnClickListener { onClick(e) }
    }

    /**
     * The position must lie within the current list.
     */
    fun entryAt(position: Int): ItemHistory = getItem(position)

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<ItemHistory>() {
            // Rows with the same nameKey count as one item, even if their quantity or cost
            // changed. In that case equals decides whether the row is rebound.
            override fun areItemsTheSame(a: ItemHistory, b: ItemHistory) = a.nameKey == b.nameKey
            override fun areContentsTheSame(a: ItemHistory, b: ItemHistory) = a == b
        }
    }
}
