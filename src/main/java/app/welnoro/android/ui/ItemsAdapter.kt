/*
 * Binds each shopping item to a row with its name, quantity suffix, line cost and checkbox.
 * Checked items are struck through and dimmed, and their quantity stepper is hidden. Every click
 * hands the item bound at that moment to a constructor callback. The adapter changes nothing
 * itself, so rows update only when a new list is submitted.
 */
package app.welnoro.android.ui

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.welnoro.android.data.db.ShoppingItem
import app.welnoro.android.databinding.RowItemBinding
import app.welnoro.android.util.Money

/** Shopping-items adapter. Handles stepper clicks. */
class ItemsAdapter(
    private val onToggle: (ShoppingItem) -> Unit,
    private val onEdit: (ShoppingItem) -> Unit,
    private val onQuantity: (ShoppingItem, delta: Int) -> Unit,
) : ListAdapter<ShoppingItem, ItemsAdapter.VH>(DIFF) {

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<ShoppingItem>() {
            override fun areItemsTheSame(a: ShoppingItem, b: ShoppingItem) = a.id == b.id
            // Any changed field, such as checked or quantity, rebinds the row.
            override fun areContentsTheSame(a: ShoppingItem, b: ShoppingItem) = a == b
        }
    }

    inner class VH(val binding: RowItemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(RowItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        val b = holder.binding

        /**
         * The suffix appears only above one: "Milk (3)"; quantity 1 shows just "Milk".
         */
        b.name.text = if (item.quantity > 1) "${item.name} (${item.quantity})" else item.name
        /**
         * Line total, e.g. 120 pence times 3 formats 360 pence.
         */
        b.cost.text = Money.format(item.approxCostPence * item.quantity)

        b.check.isChecked = item.checked
        /**
         * The flag is set or cleared both ways because recycled rows keep flags from their
         * previous item.
         */
        b.name.paintFlags =
            if (item.checked) b.name.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            else b.name.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        b.name.alpha = if (item.checked) 0.5f else 1f
        b.cost.alpha = if (item.checked) 0.5f else 1f

        // Hide the stepper once an item is ticked off.
        b.stepper.visibility = if (item.checked) View.GONE else View.VISIBLE
        /**
         * This only dims at quantity 1 or below; the minus listener still fires.
         */
        b.qtyMinus.alpha = if (item.quantity <= 1) 0.35f else 1f
        b.qtyMinus.setOnClickListener { onQuantity(item, -1) }
        b.qtyPlus.setOnClickListener { onQuantity(item, +1) }

        holder.itemView.setOnClickListener { onToggle(item) }
        holder.itemView.setOnLongClickListener { onEdit(item); true }
    }

    /**
     * Reads from the currently submitted list.
     */
    fun itemAt(position: Int): ShoppingItem = getItem(position)
}
