package app.welnoro.android.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.welnoro.android.data.repository.ShoppingRepository
import app.welnoro.android.share.Identity
import app.welnoro.android.share.Lan
import app.welnoro.android.share.MergeResult
import app.welnoro.android.share.Pairing
import app.welnoro.android.share.ShareServer
import app.welnoro.android.share.Tls
import fi.iki.elonen.NanoHTTPD
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Drives LAN receive. Starts/stops the embedded [ShareServer] with the receive screen and
 * merges incoming lists into the local data via [ShoppingRepository].
 *
 * Each LAN session gets a fresh random access token and lasts only while the server is running. For the
 * sender to trust us we present our own certificate and include its fingerprint in the pairing data.
 */
class ReceiveViewModel(application: Application) : AndroidViewModel(application) {

    /** What the UI shows. [Ready] carries the pairing data: host, port, token and fingerprint. */
    sealed interface State {
        data object Idle : State
        data object NoWifi : State
        data object Starting : State
        data class Ready(val pairing: Pairing) : State
        data class Error(val message: String) : State
    }

    private val repo = ShoppingRepository(application)
    private val _state = MutableLiveData<State>(State.Idle)
    val state: LiveData<State> = _state

    /** Last merge result, surfaced so the screen can show a confirmation. Cleared via [consumeMerge]. */
    private val _merge = MutableLiveData<MergeResult?>(null)
    val merge: LiveData<MergeResult?> = _merge

    private var server: ShareServer? = null
    private var startJob: Job? = null

    /**
     * Starts the LAN server. The blocking part (certificate work + binding the socket) runs off the main
     * thread, and a fresh access token is created for this session. A running server or a start already
     * in progress makes this a no-op.
     */
    fun start() {
        if (server != null) return                       // already running this session.
        // Needed besides the server check, because server stays null until startup has finished
        // binding.
        if (startJob?.isActive == true) return           // startup already in progress.

        _state.postValue(State.Starting)
        startJob = viewModelScope.launch(Dispatchers.IO) {
            val ip = Lan.localIpv4()
            // Without a local IPv4 address there is nothing to advertise, so no server is created.
            if (ip == null) {
                _state.postValue(State.NoWifi)
                return@launch
            }
            try {
                val token = Lan.randomToken()
                val fingerprint = Tls.fingerprint()
                val self = Identity.peer(getApplication()).copy(certSha256 = fingerprint)

                // Try the well-known port first, then fall back to an OS-picked free one.
                fun make(port: Int) = ShareServer(
                    port = port,
                    accessToken = token,
                    self = self,
                    // Per-sender secrets come from the repository (runBlocking: called from the server's thread).
                    lookupSecret = { id -> runBlocking { repo.secretForIncoming(id) } },
                    // Merge the incoming list and publish the result to the screen.
                    onList = { incoming ->
                        val result = runBlocking { repo.mergeSharedList(incoming) }
                        _merge.postValue(result)
                        result
                    },
                ).also {
                    // Applied before start, so the server only ever listens over HTTPS.
                    it.makeSecure(Tls.serverSocketFactory(), null)   // present our certificate (HTTPS)
                }
                val s = try {
                    make(SHARE_PORT).also { it.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false) }
                } catch (_: Throwable) {
                    make(0).also { it.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false) }
                }
                withContext(Dispatchers.Main + NonCancellable) {
                    // stop() runs on this thread: one that came during startup cancelled this job
                    // while server was still null, so the new server is stopped here instead.
                    if (!this@launch.isActive) return@withContext s.stop()
                    // Assigned only after start succeeds, so a failed or no-Wi-Fi attempt leaves
                    // server null and a later start() tries again.
                    server = s
                    // Reports listeningPort rather than the requested port, since after the fallback
                    // the real port is only known once bound.
                    _state.value = State.Ready(Pairing(ip, s.listeningPort, token, fingerprint))
                }
            } catch (e: Exception) {
                _state.postValue(State.Error(e.message ?: "Could not start secure sharing on this device"))
            }
        }
    }

    /**
     * Stops the server and cancels a pending start. Called when the receive screen closes.
     */
    fun stop() {
        startJob?.cancel(); startJob = null
        server?.stop(); server = null
        _state.postValue(State.Idle)
    }

    /**
     * Uses setValue, so it must be called on the main thread.
     */
    fun consumeMerge() { _merge.value = null }

    override fun onCleared() {  // failsafe if the ViewModel is dropped without stop() first
        stop()
    }
}
