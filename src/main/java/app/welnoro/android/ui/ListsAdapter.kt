/*
 * Shows each list summary as a row with its name and a subtitle combining a pluralised item count
 * and the formatted total. Taps and long presses hand the bound summary to the constructor's
 * callbacks. The adapter keeps no state beyond the submitted list, which DiffUtil matches by id
 * and then compares by equality.
 */
package app.welnoro.android.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.welnoro.android.R
import app.welnoro.android.data.db.ListSummary
import app.welnoro.android.databinding.RowListBinding
import app.welnoro.android.util.Money

class ListsAdapter(
    private val onClick: (ListSummary) -> Unit,
    private val onLongClick: (ListSummary) -> Unit,
) : ListAdapter<ListSummary, ListsAdapter.VH>(DIFF) {

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<ListSummary>() {
            override fun areItemsTheSame(a: ListSummary, b: ListSummary) = a.id == b.id
            // Whole-summary equality, so a changed count or total rebinds the row.
            override fun areContentsTheSame(a: ListSummary, b: ListSummary) = a == b
        }
    }

    inner class VH(val binding: RowListBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(RowListBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        val ctx = holder.itemView.context
        holder.binding.name.text = item.name
        /**
         * The item count is passed twice: once to pick the plural form, once as its format
         * argument.
         */
        holder.binding.subtitle.text = ctx.getString(
            R.string.list_subtitle,
            ctx.resources.getQuantityString(R.plurals.item_count, item.itemCount, item.itemCount),
            Money.format(item.totalPence),
        )
        holder.itemView.setOnClickListener { onClick(item) }
        /**
         * Returning true consumes the long press so the click does not also fire.
         */
        holder.itemView.setOnLongClickListener { onLongClick(item); true }
    }
}
