/*
 * Tests the receive screen. Its QR bitmap is decoded with ZXing back into a Pairing whose token
 * matches the code shown. A send through ShareClient is merged and reported, and leaving the
 * screen closes the server, so a further send fails. One test holds the Identity lock so it can
 * leave during startup; another takes the LAN link down to get the no-wifi status.
 */
package app.welnoro.android

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.welnoro.android.share.*
import app.welnoro.android.viewmodel.ReceiveViewModel
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.IOException
import java.net.Socket
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ReceiveScreenTest : AppTest() {
    private fun open() { launch(); menu(R.id.action_receive) }
    private fun text(id: Int) = v<TextView>(id).text.toString()

    @Test fun showsCodeMergesAndStopsWhenLeft() {
        open()
        waitUntil("ready") { v<View>(R.id.qr).isShown }
        val b = (v<ImageView>(R.id.qr).drawable as BitmapDrawable).bitmap
        // getPixels fills one ARGB int per pixel, row by row, which is the layout
        // RGBLuminanceSource takes.
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        val p = Pairing.parse(QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px)))).text)!!
        assertEquals("10.77.0.1", p.host)
        assertEquals(text(R.id.code), p.token)
        val send = { ShareClient.send(p.host, p.port, SharedList("Picnic", listOf(SharedItem("Buns"))), ShareClient.Auth.Session(p.token), p.certSha256) }
        send()
        waitUntil("result") { v<View>(R.id.result_card).isShown }
        assertEquals("Received \"Picnic\": 1 item added", text(R.id.result))
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil("left") { host.navController.currentDestination!!.id == R.id.listsFragment }
        // After leaving, nothing listens on the pairing's port, so sending again throws.
        assertThrows(IOException::class.java) { send() }
    }

    /** Startup waits for this install's identity while the test holds it, and the screen is left meanwhile. */
    @Test fun leftDuringStartupKeepsNoServer() {
        // While this block holds the Identity monitor, the screen's startup blocks in a method
        // named peer.
        val startup = synchronized(Identity) {
            open()
            // Polls every thread until one is BLOCKED with peer on its stack.
            waitUntil("startup under way") { Thread.getAllStackTraces().keys.any { t -> t.state == Thread.State.BLOCKED && t.stackTrace.any { it.methodName == "peer" } } }
            val vm = ViewModelProvider(host.childFragmentManager.primaryNavigationFragment!!)[ReceiveViewModel::class.java]
            activity.onBackPressedDispatcher.onBackPressed()
            idle()
            // The view model's job is taken before the lock is released; its children are the
            // startup work.
            vm.viewModelScope.coroutineContext.job
        }
        waitUntil("startup ended") { startup.children.none() }
        // Startup finished after the screen was gone and left nothing listening on the fixed port.
        assertThrows(IOException::class.java) { Socket("127.0.0.1", 47820).close() }
    }

    /**
     * Runs ip link set on v0 and requires exit status 0.
     */
    private fun link(state: String) =
        assertEquals(0, ProcessBuilder("ip", "link", "set", "v0", state).inheritIO().start().waitFor())

    /** The run's namespace has a LAN (build/test.sh); its link goes down for this test. */
    @Test fun withoutLanShowsNoWifi() {
        link("down")
        // The link comes back up even if the wait fails, so later tests keep the LAN.
        try {
            open()
            waitUntil("no wifi") { text(R.id.status) == activity.getString(R.string.receive_no_wifi) }
        } finally { link("up") }
    }
}
