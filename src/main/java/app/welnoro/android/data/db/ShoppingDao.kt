package app.welnoro.android.data.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface ShoppingDao {

    // ---- lists ----
    @Insert suspend fun insertList(list: ShoppingList): Long
    @Update suspend fun updateList(list: ShoppingList)
    /**
     * The list's items go too, through the CASCADE foreign key on items.listId.
     */
    @Delete suspend fun deleteList(list: ShoppingList)
    @Query("SELECT * FROM lists WHERE id = :id")
    suspend fun getList(id: Long): ShoppingList?
    /** The list with this name (case-insensitive, trimmed), if any — for rename validation. */
    @Query("SELECT * FROM lists WHERE lower(trim(name)) = lower(trim(:name))")
    suspend fun findListByName(name: String): ShoppingList?
    @Query("SELECT * FROM lists WHERE id = :id")
    fun observeList(id: Long): LiveData<ShoppingList?>
    /** One row per list, with item count + aggregated cost. */
    @Query(
        """
        SELECT l.id, l.name, l.updatedAt,
               COUNT(i.id) AS itemCount,
               COALESCE(SUM(i.approxCostPence * i.quantity), 0) AS totalPence
        FROM lists l LEFT JOIN items i ON i.listId = l.id
        GROUP BY l.id ORDER BY l.updatedAt DESC
        """,
    )
    /**
     * LEFT JOIN keeps lists with no items: COUNT(i.id) gives 0 and COALESCE turns the null sum
     * into 0. Cost is per unit, e.g. 150p × 2 plus 99p × 1 totals 399.
     */
    fun observeListSummaries(): LiveData<List<ListSummary>>
    // All lists, most recently updated first.
    @Query("SELECT * FROM lists ORDER BY updatedAt DESC") suspend fun getAllLists(): List<ShoppingList>
    // ---- items ----
    @Insert suspend fun insertItem(item: ShoppingItem): Long
    // Batch insert: every item in one transaction.
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertItems(items: List<ShoppingItem>)
    // Batch insert of history entries in one transaction.
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun insertHistories(entries: List<ItemHistory>)
    @Update suspend fun updateItem(item: ShoppingItem)
    @Delete suspend fun deleteItem(item: ShoppingItem)
    // Batch delete: every item in one transaction.
    @Delete suspend fun deleteItems(items: List<ShoppingItem>)
    @Query("SELECT * FROM items WHERE listId = :listId ORDER BY id ASC")
    suspend fun getItems(listId: Long): List<ShoppingItem>
    @Query("SELECT * FROM items WHERE listId = :listId ORDER BY id ASC")
    fun observeItems(listId: Long): LiveData<List<ShoppingItem>>
    /**
     * No item write here changes updatedAt; call this so the list moves up in the recency
     * orderings.
     */
    @Query("UPDATE lists SET updatedAt = :now WHERE id = :id")
    suspend fun touchList(id: Long, now: Long)
    /** Bulk: untick every item on the list in one statement. */
    @Query("UPDATE items SET checked = 0 WHERE listId = :listId")
    suspend fun untickAll(listId: Long)

    // ---- known devices (the pairing memory) ----
    @Query("SELECT * FROM known_devices ORDER BY lastSeen DESC")
    fun observeKnownDevices(): LiveData<List<KnownDevice>>
    /**
     * Unordered, unlike observeKnownDevices.
     */
    @Query("SELECT * FROM known_devices")
    suspend fun getKnownDevices(): List<KnownDevice>
    /**
     * Null when no row has this installId.
     */
    @Query("SELECT * FROM known_devices WHERE installId = :id")
    suspend fun getKnownDevice(id: String): KnownDevice?
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertKnownDevice(device: KnownDevice)
    @Delete suspend fun deleteKnownDevice(device: KnownDevice)

    // ---- item history (autocomplete) ----
    @Query("SELECT * FROM item_history ORDER BY lastUsed DESC")
    fun observeHistory(): LiveData<List<ItemHistory>>
    @Query("SELECT * FROM item_history ORDER BY name COLLATE NOCASE ASC")
    fun observeHistoryByName(): LiveData<List<ItemHistory>>
    /**
     * Keyed by nameKey: reusing a name replaces its stored cost, quantity and lastUsed rather than
     * adding a row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertHistory(entry: ItemHistory)
    @Delete suspend fun deleteHistory(entry: ItemHistory)
    /**
     * Empties autocomplete history only; list items are untouched.
     */
    @Query("DELETE FROM item_history")
    suspend fun clearHistory()
}
