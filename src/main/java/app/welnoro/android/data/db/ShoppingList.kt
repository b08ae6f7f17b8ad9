package app.welnoro.android.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A shopping list. */
@Entity(tableName = "lists", indices = [Index(value = ["name"], unique = true)])
data class ShoppingList(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    /** Mirror mode marker for the list. */
    val mirror: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
