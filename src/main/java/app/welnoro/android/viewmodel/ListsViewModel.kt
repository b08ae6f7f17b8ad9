package app.welnoro.android.viewmodel

import android.app.Application
import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import app.welnoro.android.data.db.ListSummary
import app.welnoro.android.data.repository.ShoppingRepository
import kotlinx.coroutines.launch

/**
 * Backs the lists screen. Writes run in viewModelScope; a blank name changes nothing, and so does
 * a name another list already has (names are unique).
 */
class ListsViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = ShoppingRepository(application)

    val summaries: LiveData<List<ListSummary>> = repo.listSummaries

    fun createList(name: String) {
        if (name.isNotBlank()) write { repo.createList(name) }
    }

    fun renameList(id: Long, name: String) {
        if (name.isNotBlank()) write { repo.getList(id)?.let { repo.renameList(it, name) } }
    }

    fun duplicateList(id: Long) = write { repo.duplicateList(id) }

    /** Deletes a list and hands its snapshot, for Undo, to [onDeleted] on the main thread. */
    fun deleteList(id: Long, onDeleted: (ShoppingRepository.ListSnapshot) -> Unit) {
        viewModelScope.launch {
            val snapshot = repo.snapshotList(id) ?: return@launch
            repo.deleteList(snapshot.list)
            onDeleted(snapshot)
        }
    }

    /** Undo of [deleteList]. */
    fun restoreList(snapshot: ShoppingRepository.ListSnapshot) = write { repo.restoreList(snapshot) }

    private fun write(block: suspend () -> Unit) {
        viewModelScope.launch {
            try { block() } catch (_: SQLiteConstraintException) { }   // the name is taken
        }
    }
}
