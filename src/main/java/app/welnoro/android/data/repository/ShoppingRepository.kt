package app.welnoro.android.data.repository

import android.content.Context

import androidx.lifecycle.LiveData

import app.welnoro.android.data.db.ItemHistory
import app.welnoro.android.data.db.KnownDevice
import app.welnoro.android.data.db.ListSummary
import app.welnoro.android.data.db.WelnoroDatabase
import app.welnoro.android.data.db.ShoppingDao
import app.welnoro.android.data.db.ShoppingItem
import app.welnoro.android.data.db.ShoppingList
import app.welnoro.android.share.Identity
import app.welnoro.android.share.MergeResult
import app.welnoro.android.share.Peer
import app.welnoro.android.share.SharedItem
import app.welnoro.android.share.SharedList
import app.welnoro.android.share.Tls

/** Wraps the DAO for lists, items, suggestions and known devices. */
class ShoppingRepository(context: Context) {

    private val appContext = context.applicationContext
    private val dao: ShoppingDao = WelnoroDatabase.getInstance(context).shoppingDao()

    val listSummaries: LiveData<List<ListSummary>> = dao.observeListSummaries()

    fun items(listId: Long): LiveData<List<ShoppingItem>> = dao.observeItems(listId)

    suspend fun getList(id: Long): ShoppingList? = dao.getList(id)

    suspend fun createList(name: String): Long =
        dao.insertList(ShoppingList(name = name.trim()))

    suspend fun renameList(list: ShoppingList, newName: String) =
        dao.updateList(list.copy(name = newName.trim(), updatedAt = System.currentTimeMillis()))

    suspend fun deleteList(list: ShoppingList) = dao.deleteList(list)

    /** A whole list with its items. */
    data class ListSnapshot(val list: ShoppingList, val items: List<ShoppingItem>)

    suspend fun snapshotList(id: Long): ListSnapshot? {
        val list = dao.getList(id) ?: return null
        return ListSnapshot(list, dao.getItems(id))
    }

    /** Rebuilds a deleted list (keeping its original id) with all of its items. */
    suspend fun restoreList(snapshot: ListSnapshot) {
        // The list row goes in first, keeping its id, so the restored items' listId points at an
        // existing list.
        dao.insertList(snapshot.list)
        dao.insertItems(snapshot.items)
    }

    /**
     * Copies a list and all its items under a new "... (copy)" name, not ticked.
     * Returns the new list id, or null if the source doesn't exist.
     */
    suspend fun duplicateList(id: Long): Long? {
        val source = dao.getList(id) ?: return null
        // The copy gets a new name but not the source's mirror flag.
        var name = source.name + " (copy)"
        var n = 2
        // Names are tried in order: "Groceries (copy)", then "Groceries (copy 2)", "Groceries
        // (copy 3)" and so on until one is free.
        while (dao.findListByName(name) != null) {
            name = source.name + " (copy $n)"
            n++
        }
        val newId = dao.insertList(ShoppingList(name = name))
        // Zero ids, the new listId and an unticked state make these fresh rows of the copy,
        // leaving the source's items alone.
        dao.insertItems(dao.getItems(id).map { it.copy(id = 0, listId = newId, checked = false) })
        return newId
    }

    // --- Item suggestions (driven by ItemHistory) ---------------------------

    /** Recently used items, for typeahead suggestions. */
    fun suggestions(): LiveData<List<ItemHistory>> = dao.observeHistory()

    /** Every saved suggestion, ordered by name. */
    fun suggestionsByName(): LiveData<List<ItemHistory>> = dao.observeHistoryByName()

    /**
     * Adds a new suggestion, or overwrites the one being edited (a renamed copy
     * keeps [old]'s last-used date; a brand-new one counts as used now).
     *
     * @param old the suggestion being edited, or null when it's a new one.
     */
    suspend fun saveSuggestion(old: ItemHistory?, name: String, costPence: Long, quantity: Int) {
        val clean = name.trim()
        // A blank name saves nothing and leaves any edited suggestion in place.
        if (clean.isEmpty()) return
        val entry = ItemHistory(
            nameKey = clean.lowercase(),
            name = clean,
            approxCostPence = costPence,
            quantity = quantity.coerceAtLeast(1),
            lastUsed = old?.lastUsed ?: System.currentTimeMillis(),
        )
        // Renaming changes the name key, so drop the old row to avoid a duplicate suggestion.
        if (old != null && old.nameKey != entry.nameKey) dao.deleteHistory(old)
        dao.upsertHistory(entry)
    }

    suspend fun deleteSuggestion(entry: ItemHistory) = dao.deleteHistory(entry)

    /** Re-adds deleted suggestions. */
    suspend fun restoreSuggestions(entries: List<ItemHistory>) = dao.insertHistories(entries)

    suspend fun clearSuggestions() = dao.clearHistory()

    /** Records/refreshes an item in suggestion history (upsert by name). */
    private suspend fun recordHistory(name: String, costPence: Long, quantity: Int) {
        val clean = name.trim()
        if (clean.isEmpty()) return
        dao.upsertHistory(
            ItemHistory(
                nameKey = clean.lowercase(),
                name = clean,
                approxCostPence = costPence,
                quantity = quantity,
                lastUsed = System.currentTimeMillis(),
            )
        )
    }

    /** Removes items outright and touches the list of the first one. */
    suspend fun deleteItems(items: List<ShoppingItem>) {
        if (items.isEmpty()) return
        dao.deleteItems(items)
        // Only the first item's list is touched, so items passed together are expected to share
        // one list.
        dao.touchList(items.first().listId, System.currentTimeMillis())
    }

    /** Re-inserts previously deleted items (undo). */
    suspend fun restoreItems(items: List<ShoppingItem>) {
        if (items.isEmpty()) return
        dao.insertItems(items)
        dao.touchList(items.first().listId, System.currentTimeMillis())
    }

    /** Unticks every checked item in the list. */
    suspend fun untickAll(listId: Long) {
        dao.untickAll(listId)
        dao.touchList(listId, System.currentTimeMillis())
    }

    suspend fun addItem(listId: Long, name: String, costPence: Long, quantity: Int = 1): Long {
        val id = dao.insertItem(
            ShoppingItem(listId = listId, name = name.trim(), approxCostPence = costPence, quantity = quantity)
        )
        dao.touchList(listId, System.currentTimeMillis())
        // The raw name is passed on; recordHistory trims it and ignores it if blank.
        recordHistory(name, costPence, quantity)
        return id
    }

    suspend fun updateItem(item: ShoppingItem) {
        dao.updateItem(item)
        dao.touchList(item.listId, System.currentTimeMillis())
        recordHistory(item.name, item.approxCostPence, item.quantity)
    }

    /** Re-inserts a single item (undo of a delete). */
    suspend fun restoreItem(item: ShoppingItem) {
        dao.insertItem(item)
        dao.touchList(item.listId, System.currentTimeMillis())
    }

    suspend fun deleteItem(item: ShoppingItem) {
        dao.deleteItem(item)
        dao.touchList(item.listId, System.currentTimeMillis())
    }

    // --- Sharing ------------------------------------------------------------

    /**
     * Merges a shared list into the local db. The list is matched by name and
     * reused if it exists (an incoming "Groceries" lands in the existing "Groceries");
     * items are matched by name (case-insensitive): missing ones are added, and existing
     * ones take the sender's ticked state. Local-only items are left untouched unless
     * the shared list is a mirror, in which case they are deleted. Returns a summary of the changes.
     */
    suspend fun mergeSharedList(shared: SharedList): MergeResult {
        // Every list arriving with a blank name merges into the same "Shared list".
        val listName = shared.name.trim().ifEmpty { "Shared list" }
        val listId = dao.findListByName(listName)?.id
            ?: dao.insertList(ShoppingList(name = listName))

        val existing = dao.getItems(listId)
        // If two local items share a trimmed, lowercased name, the later one wins here, and only
        // that one can take the sender's ticked state.
        val byName = existing.associateBy { it.name.trim().lowercase() }
        val seen = HashSet<String>()
        var added = 0
        var updated = 0
        for (inc in shared.items) {                        // add/update pass, always
            val key = inc.name.trim()
            // Blank incoming names are skipped and never enter seen, so in a mirror merge a local
            // item with a blank name is always removed.
            if (key.isEmpty()) continue
            seen.add(key.lowercase())
            val current = byName[key.lowercase()]
            if (current == null) {
                // Incoming values are clamped so a negative cost becomes 0 and a quantity of 0 or
                // less becomes 1.
                val cost = inc.approxCostPence.coerceAtLeast(0)
                val qty = inc.quantity.coerceAtLeast(1)
                dao.insertItem(ShoppingItem(listId = listId, name = key, approxCostPence = cost, quantity = qty, checked = inc.checked))
                recordHistory(key, cost, qty)
                added++
            } else if (current.checked != inc.checked) {
                // Only the ticked state is taken from the sender; cost and quantity of an item
                // that already exists stay as they are locally.
                dao.updateItem(current.copy(checked = inc.checked))
                updated++
            }
        }
        var removed = 0
        if (shared.mirror) {                               // a mirror converges fully
            for (item in existing) {                       // local-only items go
                // This loop runs over the rows read before the add pass, so items just inserted
                // are never candidates for deletion. Keys are trimmed and lowercased as in seen,
                // so "Milk " locally survives an incoming "milk".
                if (item.name.trim().lowercase() !in seen) { dao.deleteItem(item); removed++ }
            }
        }
        // The list is touched even when the merge changed nothing.
        dao.touchList(listId, System.currentTimeMillis())
        shared.sender?.let { sender ->                     // remember the sending device
            // A known device keeps the secret and cert fingerprint it was paired with.
            val known = dao.getKnownDevice(sender.id)
            // An unknown sender is stored with the secret and cert fingerprint it sent itself.
            rememberDevice(if (known == null) sender else sender.copy(secret = known.secret, certSha256 = known.certSha256))
        }
        // The receiver is this device, so the sender learns who merged its list.
        return MergeResult(listName = listName, added = added, updated = updated, removed = removed, receiver = selfPeer())
    }

    /** Snapshot of a list for sharing. Null if it no longer exists. */
    suspend fun exportList(listId: Long, includeSender: Boolean = true): SharedList? {
        val list = dao.getList(listId) ?: return null
        // This device's identity and TLS cert fingerprint ride along unless includeSender is false.
        return SharedList(list.name, dao.getItems(listId).map { SharedItem(it.name, it.approxCostPence, it.quantity, it.checked) },
            sender = if (includeSender) selfPeer() else null, mirror = list.mirror)
    }

    /** Turns a list's live-mirror flag on or off; no-op if the list is gone. */
    suspend fun setListMirror(listId: Long, on: Boolean) {
        dao.getList(listId)?.let { dao.updateList(it.copy(mirror = on, updatedAt = System.currentTimeMillis())) }
    }

    /** Live row for a list. */
    fun observeList(listId: Long): LiveData<ShoppingList?> = dao.observeList(listId)

    /** This device as a sharing peer, carrying its TLS cert fingerprint. */
    private fun selfPeer() = Identity.peer(appContext).copy(certSha256 = Tls.fingerprint())

    // --- Device trust -------------------------------------------------------

    /** Records a sharing peer as known, refreshing its name (ids are stable, names aren't). */
    suspend fun rememberDevice(peer: Peer) {
        if (peer.id == Identity.id(appContext)) return    // never remember ourselves
        // Keep the stored nickname, and the stored cert fingerprint when none came along.
        val existing = dao.getKnownDevice(peer.id)
        // A blank incoming name becomes "A phone". The secret is always the one on the peer, so
        // callers that must keep a paired secret pass it in.
        dao.upsertKnownDevice(KnownDevice(peer.id, peer.name.trim().ifEmpty { "A phone" }, peer.secret, peer.certSha256.ifBlank { existing?.certSha256 ?: "" }, nickname = existing?.nickname ?: ""))
    }

    // --- Device nicknames ---------------------------------------------------

    /** Sets (or clears, if blank) a device's nickname. */
    suspend fun renameDevice(device: KnownDevice, nickname: String) =
        dao.upsertKnownDevice(device.copy(nickname = nickname.trim()))

    suspend fun knownDevices(): List<KnownDevice> = dao.getKnownDevices()

    // --- Forget devices -----------------------------------------------------

    fun observeKnownDevices(): LiveData<List<KnownDevice>> = dao.observeKnownDevices()

    suspend fun knownDevice(id: String): KnownDevice? = dao.getKnownDevice(id)

    /** Forgets a device. */
    suspend fun forgetDevice(device: KnownDevice) = dao.deleteKnownDevice(device)

    /** Undo of [forgetDevice]. */
    suspend fun restoreDevice(device: KnownDevice) = dao.upsertKnownDevice(device)

    /** The trusted secret for an incoming peer, or null when it isn't a known device. */
    suspend fun secretForIncoming(installId: String): String? = dao.getKnownDevice(installId)?.secret
}
