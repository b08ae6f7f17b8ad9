/*
 * Binds one Palette per row by wrapping the row's context in the palette's theme overlay and
 * reading its colors back as swatch tints. The check mark follows equality with the selected
 * palette given at construction, and a tap reports the palette through onPick.
 */
package app.welnoro.android.ui

import android.content.res.ColorStateList
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.welnoro.android.databinding.RowPaletteBinding
import app.welnoro.android.util.Palette
import com.google.android.material.R
import com.google.android.material.color.MaterialColors

/** The palette picker: each row shows the palette's primary/secondary/variant
 * colors as swatches next to its label. */
class PaletteAdapter(
    private val palettes: List<Palette>,
    private var selected: Palette,
    private val onPick: (Palette) -> Unit,
) : RecyclerView.Adapter<PaletteAdapter.VH>() {

    inner class VH(val binding: RowPaletteBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(RowPaletteBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = palettes.size

    override fun onBindViewHolder(holder: VH, pos: Int) {
        val palette = palettes[pos]
        val b = holder.binding
        // Resolve the palette's own three colors through its theme overlay.
        val ctx = ContextThemeWrapper(holder.itemView.context, palette.overlay)
        tint(b.dotPrimary, ctx, R.attr.colorPrimary)
        tint(b.dotSecondary, ctx, R.attr.colorSecondary)
        tint(b.dotVariant, ctx, R.attr.colorPrimaryVariant)
        b.name.setText(palette.label)
        // Uses equals, so a palette rebuilt with equal values still shows as checked.
        b.selected.isChecked = palette == selected
        // Set again on every bind so a recycled row reports the palette it now shows.
        holder.itemView.setOnClickListener { onPick(palette) }
    }

    /**
     * MaterialColors.getColor falls back to 0, which is transparent, when the overlay does not
     * resolve attr.
     */
    private fun tint(v: View, ctx: ContextThemeWrapper, attr: Int) {
        ViewCompat.setBackgroundTintList(
            v,
            ColorStateList.valueOf(MaterialColors.getColor(ctx, attr, 0)),
        )
    }
}
