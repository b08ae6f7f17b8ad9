package app.welnoro.android.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope

import app.welnoro.android.data.db.KnownDevice
import app.welnoro.android.data.repository.ShoppingRepository

import kotlinx.coroutines.launch

/**
 * Backs the My devices screen: lists the known devices and lets the user rename,
 * forget or restore them.
 */
class DevicesViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = ShoppingRepository(application)

    val devices: LiveData<List<KnownDevice>> = repo.observeKnownDevices()

    fun rename(device: KnownDevice, nickname: String) {
        // Jobs in viewModelScope are cancelled when the ViewModel is cleared, so a write still
        // running then may not finish.
        viewModelScope.launch { repo.renameDevice(device, nickname) }
    }

    /** Forget a device; [restore] undoes it. */
    fun forget(device: KnownDevice) {
        // Undo passes the same KnownDevice back to restore, so the caller must keep the forgotten
        // instance.
        viewModelScope.launch { repo.forgetDevice(device) }
    }

    /** Undo of [forget]. */
    fun restore(device: KnownDevice) {
        viewModelScope.launch { repo.restoreDevice(device) }
    }
}
