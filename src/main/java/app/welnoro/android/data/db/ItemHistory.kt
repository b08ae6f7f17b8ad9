package app.welnoro.android.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One remembered typed name with its last-used cost and quantity. Entries
 * stay until the user deletes them.
 */
@Entity(tableName = "item_history")
data class ItemHistory(
    @PrimaryKey val nameKey: String,
    val name: String,
    val approxCostPence: Long,
    val quantity: Int,
    val lastUsed: Long,
)
