/*
 * Renders known devices as clickable rows in a RecyclerView, where each row shows the display name
 * and a detail line built from the last-seen date. The list is supplied through submitList, and
 * DIFF decides which rows are new, moved or changed. A tap hands that row's device to the callback
 * given by the caller.
 */
package app.welnoro.android.ui

import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.welnoro.android.R
import app.welnoro.android.data.db.KnownDevice
import app.welnoro.android.databinding.RowDeviceBinding
import java.util.Date

class DevicesAdapter(
    private val onClick: (KnownDevice) -> Unit,
) : ListAdapter<KnownDevice, DevicesAdapter.VH>(DIFF) {

    inner class VH(val binding: RowDeviceBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(RowDeviceBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val d = getItem(position)
        val ctx = holder.itemView.context
        holder.binding.name.text = d.displayName
        /**
         * lastSeen is read as epoch milliseconds by Date and formatted in the device locale's
         * medium date style.
         */
        val lastUsed = DateFormat.getMediumDateFormat(ctx).format(Date(d.lastSeen))
        /**
         * The raw name is added only when a nickname is set and differs from it: nickname
         * "Kitchen" with name "Pixel" uses the named string, while a blank nickname or one equal
         * to the name shows the date alone.
         */
        holder.binding.detail.text = if (d.nickname.isNotBlank() && d.nickname != d.name) {
            ctx.getString(R.string.device_detail_named, d.name, lastUsed)
        } else {
            ctx.getString(R.string.device_detail, lastUsed)
        }
        holder.itemView.setOnClickListener { onClick(d) }
    }

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<KnownDevice>() {
            // Rows are matched by installId, so a renamed device keeps its row and is only rebound
            // when equals reports a change.
            override fun areItemsTheSame(a: KnownDevice, b: KnownDevice) = a.installId == b.installId
            override fun areContentsTheSame(a: KnownDevice, b: KnownDevice) = a == b
        }
    }
}
