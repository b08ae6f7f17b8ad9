package app.welnoro.android.share

import kotlinx.serialization.Serializable

/**
 * A line item as it travels on the wire, with an optional approximate price,
 * a quantity and a checked flag.
 */
@Serializable
data class SharedItem(
    val name: String,
    val approxCostPence: Long = 0,
    val quantity: Int = 1,
    val checked: Boolean = false,
)
