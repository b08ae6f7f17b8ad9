/*
 * Exposes the repository's item history suggestions as LiveData and forwards save, delete, restore
 * and clear requests to the repository. Each request runs in a coroutine on viewModelScope, so
 * unfinished work is cancelled when the ViewModel is cleared.
 */
package app.welnoro.android.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import app.welnoro.android.data.db.ItemHistory
import app.welnoro.android.data.repository.ShoppingRepository
import kotlinx.coroutines.launch

class SuggestionsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Each ViewModel instance builds its own repository from the application context.
     */
    private val repo = ShoppingRepository(application)

    val all: LiveData<List<ItemHistory>> = repo.suggestionsByName()

    fun save(old: ItemHistory?, name: String, costPence: Long, quantity: Int) {
        // The method returns as soon as the coroutine is launched, so callers get no result or
        // error back from the repository call.
        viewModelScope.launch { repo.saveSuggestion(old, name, costPence, quantity) }
    }
    fun delete(entry: ItemHistory) {
        viewModelScope.launch { repo.deleteSuggestion(entry) }
    }
    fun restore(entries: List<ItemHistory>) {
        viewModelScope.launch { repo.restoreSuggestions(entries) }
    }
    fun clearAll() {
        viewModelScope.launch { repo.clearSuggestions() }
    }
}
