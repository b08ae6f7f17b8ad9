package app.welnoro.android.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.welnoro.android.data.db.ItemHistory
import app.welnoro.android.data.db.KnownDevice
import app.welnoro.android.data.db.ShoppingItem
import app.welnoro.android.data.db.ShoppingList
import app.welnoro.android.data.repository.ShoppingRepository
import app.welnoro.android.share.Identity
import app.welnoro.android.share.ListFile
import app.welnoro.android.share.MergeResult
import app.welnoro.android.share.Pairing
import app.welnoro.android.share.ShareClient
import app.welnoro.android.share.SharedList
import app.welnoro.android.util.Money
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Port a paired device listens on when in Receive Mode. */
internal const val SHARE_PORT = 47820

class ItemsViewModel(application: Application, val listId: Long) : AndroidViewModel(application) {

    private val repo = ShoppingRepository(application)

    val listRow: LiveData<ShoppingList?> = repo.observeList(listId)

    fun setMirror(on: Boolean) {
        viewModelScope.launch { repo.setListMirror(listId, on) }
    }

    val items: LiveData<List<ShoppingItem>> = repo.items(listId)
    val suggestions: LiveData<List<ItemHistory>> = repo.suggestions()

    /** State of an in-flight / finished wireless share, observed by the UI. */
    sealed interface SendState {
        object Idle : SendState
        object Sending : SendState
        data class Done(val result: MergeResult) : SendState
        data class Failed(val message: String) : SendState
    }

    private val _send = MutableLiveData<SendState>(SendState.Idle)
    val send: LiveData<SendState> = _send

    /** Devices we've paired with. */
    val knownDevices: LiveData<List<KnownDevice>> = repo.observeKnownDevices()

    /** A file produced by [exportToFile], ready for the UI to hand to a share sheet. */
    private val _exportFile = MutableLiveData<Uri?>(null)
    val exportFile: LiveData<Uri?> = _exportFile

    /**
     * Returns true if the item is being added, false if the name is blank or the cost could not be
     * read.
     */
    fun addItem(name: String, costText: String, qtyText: String = ""): Boolean {
        if (name.isBlank()) return false
        val pence = Money.parse(costText) ?: return false
        // Blank or non-numeric text gives 1, and zero or negative values are raised to 1: "3"
        // gives 3, "0" gives 1, "x" gives 1.
        val qty = qtyText.trim().toIntOrNull()?.coerceAtLeast(1) ?: 1
        // True is returned before the insert finishes, because the write is launched rather than
        // awaited.
        viewModelScope.launch { repo.addItem(listId, name, pence, qty) }
        return true
    }

    fun toggleChecked(item: ShoppingItem) {
        // The whole copied item is written, so any field that changed since this snapshot is
        // overwritten.
        viewModelScope.launch { repo.updateItem(item.copy(checked = !item.checked)) }
    }

    fun updateItem(item: ShoppingItem) {
        viewModelScope.launch { repo.updateItem(item) }
    }

    fun deleteItem(item: ShoppingItem) {
        viewModelScope.launch { repo.deleteItem(item) }
    }

    /** Undo a single delete. */
    fun restoreItem(item: ShoppingItem) {
        viewModelScope.launch { repo.restoreItem(item) }
    }

    fun changeQuantity(item: ShoppingItem, delta: Int) {
        // Quantity never drops below 1. Decreasing from 1 gives 1 again, so nothing is written.
        val q = (item.quantity + delta).coerceAtLeast(1)
        if (q != item.quantity) updateItem(item.copy(quantity = q))
    }

    // -- Bulk actions ------------------------------------------------------------------------
    // [clearTicked] removes the ticked items; [restoreItems] puts a removed batch back.

    fun clearTicked(items: List<ShoppingItem>) {
        viewModelScope.launch { repo.deleteItems(items) }
    }

    fun restoreItems(items: List<ShoppingItem>) {
        viewModelScope.launch { repo.restoreItems(items) }
    }

    fun untickAll() {
        viewModelScope.launch { repo.untickAll(listId) }
    }

    // -- Nearby / QR sharing -------------------------------------------------------------------

    /** Send the current list to a peer found via QR code. */
    fun sendTo(pairing: Pairing) {
        dispatchSend {
            val payload = requirePayload()
            val auth = ShareClient.Auth.Session(pairing.token)
            // The receiver is stored only if the send succeeds and returns one. This still runs on
            // the IO dispatcher, before Done is posted.
            ShareClient.send(pairing.host, pairing.port, payload, auth, pairing.certSha256)
                .also { result -> result.receiver?.let { repo.rememberDevice(it) } }
        }
    }

    /**
     * Send the current list to a paired device picked from the list — no QR needed. We locate it on
     * the Wi-Fi by its pinned identity, then authenticate via the stored secret.
     */
    fun sendToKnownDevice(device: KnownDevice) {
        dispatchSend {
            val payload = requirePayload()
            // Secure sending needs certSha256. A device with an empty pin can't send until re-paired
            // by scanning its QR once.
            if (device.certSha256.isBlank()) {
                throw IOException("Re-pair with ${device.displayName} once (scan its code) to enable secure sending.")
            }
            // A null result means the pinned device wasn't found. The IOException message then
            // shows through the else branch in dispatchSend.
            val located = ShareClient.findDeviceOnLan(device.installId, SHARE_PORT, device.certSha256)
                ?: throw IOException("Couldn't find ${device.displayName} on this Wi-Fi. Ask them to open Receive Mode.")
            val self = Identity.peer(getApplication())
            val auth = ShareClient.Auth.Known(self.id, self.secret, located.nonce)
            // The fixed SHARE_PORT is used here, not a port from a scanned code.
            ShareClient.send(located.host, SHARE_PORT, payload, auth, device.certSha256)
                .also { result -> result.receiver?.let { repo.rememberDevice(it) } }
        }
    }

    /** Give a paired device a nickname. */
    fun renameDevice(device: KnownDevice, nickname: String) {
        viewModelScope.launch { repo.renameDevice(device, nickname) }
    }

    fun forgetDevice(device: KnownDevice) {
        viewModelScope.launch { repo.forgetDevice(device) }
    }

    /** Builds the current list payload, or throws a clean "nothing to share" error for an empty list. */
    private suspend fun requirePayload(): SharedList {
        val payload = repo.exportList(listId)
        // This fails for both a missing list and a list with zero items.
        require(payload != null && payload.items.isNotEmpty()) { "This list has no items to share yet" }
        return payload
    }

    private fun dispatchSend(block: suspend () -> MergeResult) {
        // Only one send may run at a time; a second tap while Sending is ignored. The check and
        // the set both happen on the main thread, so two taps can't both pass.
        if (_send.value == SendState.Sending) return
        _send.value = SendState.Sending
        viewModelScope.launch {
            val state = try {
                // The block runs on the IO dispatcher, but the resulting state is posted back on
                // the main thread that launched it.
                SendState.Done(withContext(Dispatchers.IO) { block() })
            } catch (e: Exception) {
                val message = when (e) {
                    is SSLException -> "Couldn't verify the other phone. Scan its code again to re-pair."
                    is SocketTimeoutException, is ConnectException, is NoRouteToHostException ->
                        "Couldn't reach the other phone. Check both are on the same Wi-Fi with Receive Mode open."
                    is IllegalArgumentException -> e.message ?: "Nothing to share"
                    else -> e.message ?: "Could not share the list"
                }
                SendState.Failed(message)
            }
            _send.value = state
        }
    }

    fun clearSend() {
        _send.value = SendState.Idle
    }

    /** Write the list to a file for the share sheet. */
    fun exportToFile() {
        viewModelScope.launch {
            val payload = repo.exportList(listId, false)
            // An empty export is reported through the send state, so the UI shows it like a failed
            // share.
            if (payload == null || payload.items.isEmpty()) {
                _send.value = SendState.Failed("This list has no items to share yet")
                return@launch
            }
            val uri = withContext(Dispatchers.IO) {
                ListFile.write(getApplication(), payload)
            }
            // LiveData hands the last value to new observers, so the uri stays set until
            // clearExportFile is called.
            _exportFile.value = uri
        }
    }

    fun clearExportFile() {
        _exportFile.value = null
    }

    /**
     * The listId is passed through here because the ViewModel takes it as a constructor argument.
     */
    class Factory(private val application: Application, private val listId: Long) :
        ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ItemsViewModel(application, listId) as T
    }
}
