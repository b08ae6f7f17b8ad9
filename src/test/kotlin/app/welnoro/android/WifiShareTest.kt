/*
 * Exercises Wi-Fi sharing in both directions. When receiving, ReceiveViewModel serves a Pairing of
 * host, port, token and certificate fingerprint. A send with the session token is merged and its
 * sender stored, while a wrong token or pin fails. A known sender proves itself with a nonce from
 * findDeviceOnLan. When sending, ItemsViewModel reaches a ShareServer on the fixed port first by
 * pairing code and then as the stored known device; after that a wrong token and a wrong pin are
 * tried.
 */
package app.welnoro.android

import app.welnoro.android.data.db.*
import app.welnoro.android.share.*
import app.welnoro.android.share.ShareClient.Auth
import app.welnoro.android.stubs.AndroidKeyStoreStub
import app.welnoro.android.viewmodel.ItemsViewModel
import app.welnoro.android.viewmodel.ItemsViewModel.SendState
import app.welnoro.android.viewmodel.ReceiveViewModel
import java.io.IOException
import javax.net.ssl.SSLException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** This install against another one, played by the app's own share classes with another identity and certificate. */
class WifiShareTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val dao get() = WelnoroDatabase.getInstance(app).shoppingDao()
    /**
     * first is the other phone's key material for its server, and second is its certificate
     * fingerprint.
     */
    private val tls = AndroidKeyStoreStub.otherPhone()
    private val other = Peer("other-id", "Other", "0th3r", tls.second)

    @Test fun receiveMergesRemembersTheSenderAndRefusesBadCredentials() {
        val vm = ReceiveViewModel(app)
        vm.start()
        waitUntil("ready") { vm.state.value is ReceiveViewModel.State.Ready }
        val p = (vm.state.value as ReceiveViewModel.State.Ready).pairing
        try {
            // The pairing carries this install's own certificate fingerprint.
            assertEquals("10.77.0.1" to Tls.fingerprint(), p.host to p.certSha256)
            fun send(auth: Auth, pin: String = p.certSha256) =
                ShareClient.send(p.host, p.port, SharedList("Picnic", listOf(SharedItem("Buns", 120, 2)), sender = other), auth, pin)
            // One item is added, and the reply names this install and its certificate as receiver.
            with(send(Auth.Session(p.token))) { assertEquals(listOf("Picnic", 1, Identity.id(app), p.certSha256), listOf(listName, added, receiver!!.id, receiver.certSha256)) }
            runBlocking {
                assertEquals(listOf(Triple("Buns", 120L, 2)), dao.getItems(dao.findListByName("Picnic")!!.id).map { Triple(it.name, it.approxCostPence, it.quantity) })
                // The sender's id and secret are stored as a known device.
                assertEquals(listOf(other.id to other.secret), dao.getKnownDevices().map { it.installId to it.secret })
            }
            // A wrong token fails the request, while a wrong pin fails the TLS handshake itself.
            assertThrows(IOException::class.java) { send(Auth.Session("WR0NG")) }
            assertThrows(SSLException::class.java) { send(Auth.Session(p.token), other.certSha256) }
            // The now-known sender proves itself with a nonce from /hello; a nonce serves once.
            val known = Auth.Known(other.id, other.secret, ShareClient.findDeviceOnLan(Identity.id(app), p.port, p.certSha256)!!.nonce)
            // This second send of Picnic reports 0 items added.
            assertEquals(0, send(known).added)
            assertThrows(IOException::class.java) { send(known) }
        } finally { vm.stop() }
    }

    @Test fun sendByCodeThenToTheKnownDeviceAndFailures() {
        val me = Identity.peer(app)
        val got = mutableListOf<SharedList>()
        var asked: String? = null
        // The other phone in Receive mode on the fixed port, knowing this phone's secret.
        val server = ShareServer(47820, "T0K3N", other, { asked = it; me.secret.takeIf { _ -> it == me.id } }) {
            got += it; MergeResult(it.name, it.items.size, receiver = other)
        }
        server.makeSecure(tls.first, null); server.start(5000, false)
        try {
            val id = runBlocking {
                dao.insertList(ShoppingList(name = "Food")).also {
                    dao.insertItem(ShoppingItem(listId = it, name = "Tea", approxCostPence = 200))
                    dao.insertItem(ShoppingItem(listId = it, name = "Jam", quantity = 3))
                }
            }
            val vm = ItemsViewModel(app, id)
            fun result(send: () -> Unit): SendState {
                // clearSend resets the state, so the wait cannot see an earlier result.
                vm.clearSend(); send()
                waitUntil("sent") { vm.send.value !is SendState.Sending }
                return vm.send.value!!
            }
            val code = Pairing("10.77.0.2", 47820, "T0K3N", other.certSha256)
            assertEquals(SendState.Done(MergeResult("Food", 2, receiver = other)), result { vm.sendTo(code) })
            assertEquals(listOf("Tea", "Jam"), got.single().items.map { it.name })
            assertEquals(me.id, got.single().sender!!.id)
            // The first send stored the receiver together with its pinned fingerprint.
            val device = runBlocking { dao.getKnownDevice(other.id)!! }
            assertEquals(other.certSha256, device.certSha256)

            // Found on the LAN by its pinned certificate, then authenticated by this phone's secret.
            assertEquals(SendState.Done(MergeResult("Food", 2, receiver = other)), result { vm.sendToKnownDevice(device) })
            // The server was asked for this phone's id, and a second list arrived.
            assertEquals(me.id, asked)
            assertEquals(2, got.size)

            val refused = result { vm.sendTo(code.copy(token = "WR0NG")) }
            // The refused token surfaces as HTTP 401 in the failure message.
            assertTrue(refused.toString(), (refused as SendState.Failed).message.contains("HTTP 401"))
            assertEquals(SendState.Failed("Couldn't verify the other phone. Scan its code again to re-pair."),
                result { vm.sendTo(code.copy(certSha256 = Tls.fingerprint())) })
            // Pinning this install's own fingerprint fails verification, and nothing more reaches
            // the server.
            assertEquals(2, got.size)
        } finally { server.stop() }
    }
}
