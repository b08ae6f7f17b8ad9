/*
 * Drives one list's items screen through AppTest's helpers. open creates a list named Food and
 * taps into it. add fills the name, cost and quantity fields and taps Add. waitItems polls until
 * the subtitle total and every row's tick and texts match. One test covers validation, ticking,
 * editing, quantity steps, swipe removal, clearing ticked items and their undos; the other exports
 * the list as a file and sends it by a scanned pairing code to a ShareServer on this machine.
 */
package app.welnoro.android

import android.Manifest.permission.CAMERA
import android.app.Activity.RESULT_OK
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.welnoro.android.data.db.WelnoroDatabase
import app.welnoro.android.share.*
import app.welnoro.android.stubs.AndroidKeyStoreStub
import com.google.zxing.client.android.Intents.Scan
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ItemsScreenTest : AppTest() {
    /**
     * A getter, so each use gets the current database instance; it needs activity, so it only
     * works after launch.
     */
    private val dao get() = WelnoroDatabase.getInstance(activity).shoppingDao()

    private fun open() {
        launch(); click(R.id.fab_new); dialogInput("Food"); press(BUTTON_POSITIVE)
        waitRows("Food | 0 items, £0.00"); row("Food").performClick(); idle()
    }
    private fun add(vararg f: String) {
        // Fields not given are set to "", so add("Bread", "1") leaves the quantity blank.
        listOf(R.id.input_name, R.id.input_cost, R.id.input_qty).forEachIndexed { i, id -> v<EditText>(id).setText(f.getOrElse(i) { "" }) }
        click(R.id.btn_add)
    }
    /** Rows as "[x ]name cost", ticked ones with "x", and the total line. */
    private fun waitItems(total: String, vararg e: String) = waitUntil("$total ${e.toList()}") {
        val rv = v<RecyclerView>(R.id.recycler)
        // A row matches as an optional "x " for a ticked check box, then its texts after the
        // first, taking two (name and cost), joined by a space, e.g. "Milk (2) £3.00".
        v<TextView>(R.id.subtitle).text.toString() == "Total: $total" && e.toList() == (0 until rv.childCount).map {
            val r = rv.getChildAt(it)
            (if (r.findViewById<CheckBox>(R.id.check).isChecked) "x " else "") + texts(r).drop(1).take(2).joinToString(" ")
        }
    }
    private fun snack(s: String) = waitUntil(s) { snackbar() == s }
    /**
     * Clicks a control inside the named row, such as the quantity plus or minus.
     */
    private fun step(name: String, id: Int) { row(name).findViewById<View>(id).performClick(); idle() }
    /**
     * A long press opens the edit dialog, whose fields are filled in order before confirming.
     */
    private fun edit(name: String, vararg f: String) { row(name).performLongClick(); idle(); dialogInput(*f); press(BUTTON_POSITIVE) }

    @Test fun addTickEditStepDeleteClearAndUntick() {
        open()
        // A cost of "1.5x" is refused with the bad_cost toast and no row is added.
        add("Milk", "1.5x")
        assertEquals(activity.getString(R.string.bad_cost), ShadowToast.getTextOfLatestToast())
        add("Milk", "1.50", "2"); add("Bread", "1")
        // 1.50 × 2 gives £3.00, and Bread with a blank quantity counts once at £1.00, so the total
        // is £4.00.
        waitItems("£4.00", "Milk (2) £3.00", "Bread £1.00")
        row("Bread").performClick(); idle()
        // Ticking Bread leaves the total at £4.00, so ticked items still count.
        waitItems("£4.00", "Milk (2) £3.00", "x Bread £1.00")
        edit("Milk", "Oat", "x")
        // The cost "x" is refused with a second toast (the first came from "1.5x"), and the row
        // keeps its name.
        assertEquals(2, ShadowToast.shownToastCount())
        edit("Milk", "Oat milk", "2", "0")
        // A quantity of 0 ends up as 1: the row shows no count and its cost is £2.00.
        waitItems("£3.00", "Oat milk £2.00", "x Bread £1.00")
        step("Oat milk", R.id.qty_plus)
        waitItems("£5.00", "Oat milk (2) £4.00", "x Bread £1.00")
        step("Oat milk", R.id.qty_minus)
        waitItems("£3.00", "Oat milk £2.00", "x Bread £1.00")
        // This minus is at quantity 1, and the row restored by undo below still shows £2.00, so
        // the quantity does not go under 1.
        step("Oat milk", R.id.qty_minus)

        swipe("Oat milk")
        snack("Removed Oat milk")
        // With Oat milk removed, only Bread's £1.00 is left in the total.
        waitItems("£1.00", "x Bread £1.00")
        undo()
        waitItems("£3.00", "Oat milk £2.00", "x Bread £1.00")

        // Clearing removes only Bread, the ticked item, so the total drops to £2.00; undo brings
        // Bread back still ticked.
        menu(R.id.action_clear_ticked)
        snack("Cleared 1 ticked")
        waitItems("£2.00", "Oat milk £2.00")
        undo()
        waitItems("£3.00", "Oat milk £2.00", "x Bread £1.00")
        menu(R.id.action_untick_all)
        waitItems("£3.00", "Oat milk £2.00", "Bread £1.00")
        menu(R.id.action_clear_ticked)
        // After untick all there is nothing to clear, and the snackbar says so instead.
        snack(activity.getString(R.string.nothing_ticked))
    }

    @Test fun exportFileAndSendByScannedCode() {
        open()
        add("Tea", "2"); add("Jam", "1", "3")
        waitItems("£5.00", "Tea £2.00", "Jam (3) £3.00")
        click(R.id.mirror_toggle)
        // The toggle is saved off the main thread, so the database is polled until the list's
        // mirror flag is set.
        waitUntil("mirror") { runBlocking { dao.findListByName("Food")!!.mirror } }

        menu(R.id.action_export)
        // The export starts a chooser wrapping an ACTION_SEND whose stream is a content URI.
        waitUntil("chooser") { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        val file = ListFile.read(activity, uri)
        // Costs are stored in pence: "2" gives 200, and Jam's "1" gives 100 each with quantity 3;
        // the mirror flag travels in the file.
        assertEquals(SharedList("Food", listOf(SharedItem("Tea", 200), SharedItem("Jam", 100, 3)), mirror = true), file)

        // With the camera permission granted, the share menu's first option starts an activity
        // whose result is supplied here as a scanned link.
        shadowOf(activity.application).grantPermissions(CAMERA)
        fun scan(link: String) {
            menu(R.id.action_share); pick(0)
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, RESULT_OK, Intent().putExtra(Scan.RESULT, link)); idle()
        }
        scan("welnoro://share?h=10.77.0.2")
        // A link that carries only a host is refused with scan_bad_code.
        snack(activity.getString(R.string.scan_bad_code))

        val (tls, sha) = AndroidKeyStoreStub.otherPhone()
        val other = Peer("other-id", "Other", "s3cret", sha)
        var got: SharedList? = null
        // Port 0 takes any free port. The device lookup returns null, and the merge callback
        // records the list and reports each of its items as added.
        val server = ShareServer(0, "T0K3N", other, { null }) { got = it; MergeResult(it.name, it.items.size, receiver = other) }
        // The scanned code below carries this certificate's fingerprint, so the client pins it.
        server.makeSecure(tls, null); server.start(5000, false)
        try {
            scan(Pairing("127.0.0.1", server.listeningPort, "T0K3N", sha).toUri())
            // "2 items added" comes from the count in the server's MergeResult.
            snack("Sent \"Food\": 2 items added")
        } finally { server.stop() }
        // Apart from the sender field, the sent list equals the exported file, and the sender is
        // this install.
        assertEquals(file, got!!.copy(sender = null))
        assertEquals(Identity.id(activity), got!!.sender!!.id)
        // After the send, the receiving phone is stored as a known device under its display name.
        assertEquals(listOf("Other"), runBlocking { dao.getKnownDevices() }.map { it.displayName })
    }
}
