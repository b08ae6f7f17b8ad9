package app.welnoro.android

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.welnoro.android.data.db.WelnoroDatabase
import app.welnoro.android.stubs.AndroidKeyStoreStub
import com.google.android.material.R as M
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Starts the app as the launcher does and drives its screens as a user would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var activity: MainActivity

    @Before fun installKeyStore() = AndroidKeyStoreStub.install()

    /** Each test starts with no data: the process-wide database instance and its file go. */
    @After fun dropDatabase() {
        val f = WelnoroDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (f.get(null) as WelnoroDatabase?)?.close()
        f.set(null, null)
        RuntimeEnvironment.getApplication().deleteDatabase("welnoro.db")
        // The shared AndroidViewModelFactory keeps the first test's Application (and so its data dir).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // FileProvider caches its roots, which lie in the first test's data dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // A new snackbar would queue behind one still up in an earlier test's window.
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager").apply { isAccessible = true }.set(null, null)
    }

    fun launch(intent: Intent? = null): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    fun idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    /** Room and the network work off the main thread: wait for what they lead to. */
    fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    val host get() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
    val screen: View get() = host.childFragmentManager.primaryNavigationFragment!!.requireView()
    fun <T : View> v(id: Int): T = screen.findViewById(id)!!
    fun click(id: Int) { v<View>(id).performClick(); idle() }
    fun menu(id: Int) { v<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0); idle() }

    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
    /** Each shown row of the screen's list as its texts, joined by " | ". */
    fun rows(): List<String> = v<RecyclerView>(R.id.recycler).let { rv -> (0 until rv.childCount).map { texts(rv.getChildAt(it)).joinToString(" | ") } }
    fun row(text: String): View = v<RecyclerView>(R.id.recycler).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { text in texts(it).joinToString(" | ") }
    }
    fun waitRows(vararg expected: String) = waitUntil("rows ${expected.toList()}") { rows() == expected.toList() }

    /** Swipes the row showing [text] away, as the screen's ItemTouchHelper reports a swipe. */
    fun swipe(text: String) {
        val rv = v<RecyclerView>(R.id.recycler)
        waitUntil("rows to settle") { !rv.isAnimating && !rv.hasPendingAdapterUpdates() }
        val helper = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        val cb = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        cb.onSwiped(rv.getChildViewHolder(row(text)), ItemTouchHelper.LEFT)
        idle()
    }

    val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog
    fun dialogText(): String = texts(dialog.window!!.decorView).joinToString(" | ")
    fun dialogInput(vararg values: String) {
        val fields = mutableListOf<EditText>()
        fun find(v: View) { if (v is EditText) fields.add(v) else if (v is ViewGroup) (0 until v.childCount).forEach { find(v.getChildAt(it)) } }
        find(dialog.window!!.decorView)
        values.forEachIndexed { i, s -> fields[i].setText(s) }
    }
    fun press(which: Int) { dialog.getButton(which).performClick(); idle() }
    fun pick(index: Int) { dialog.listView.performItemClick(null, index, 0); idle() }

    fun snackbar(): String? = activity.window.decorView.findViewById<TextView>(M.id.snackbar_text)?.text?.toString()
    fun undo() { activity.window.decorView.findViewById<View>(M.id.snackbar_action).performClick(); idle() }
}
