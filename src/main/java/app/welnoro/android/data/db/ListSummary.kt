package app.welnoro.android.data.db

/** A list plus computed stats: item count and total cost. */
data class ListSummary(
    val id: Long,
    val name: String,
    val updatedAt: Long,
    val itemCount: Int,
    val totalPence: Long,
)
