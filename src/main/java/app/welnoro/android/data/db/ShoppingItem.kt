/*
 * Stores each item as a row of the items table tied to one list by listId; deleting that list
 * cascades to its items, and the listId index serves per-list reads.
 */
package app.welnoro.android.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** One item on one list. Cost is in pence. */
@Entity(
    tableName = "items",
    foreignKeys = [
        ForeignKey(
            entity = ShoppingList::class,
            parentColumns = ["id"],
            childColumns = ["listId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("listId")],
)
/**
 * An id of 0 lets Room assign the key on insert; cost is per unit, since list totals sum
 * approxCostPence times quantity.
 */
data class ShoppingItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val listId: Long,
    val name: String,
    val approxCostPence: Long = 0,
    val quantity: Int = 1,
    val checked: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
)
