/*
 * Checks how MainActivity handles ACTION_VIEW intents. A list file made by ListFile.write is
 * offered for import and then added to the lists. A truncated JSON file is refused with
 * import_bad_file. A file still streaming when the activity is destroyed leads to no dialog. shows
 * polls the latest dialog's texts and treats any error along the way as no match yet.
 */
package app.welnoro.android

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.Intent.ACTION_VIEW
import android.net.Uri
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.welnoro.android.share.*
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import kotlinx.coroutines.job
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ListFileTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * runCatching covers the cast while no AlertDialog has been shown yet, and a dialog without a
     * window.
     */
    private fun shows(text: String) = waitUntil(text) { runCatching { dialog.isShowing && dialogText().startsWith(text) }.getOrDefault(false) }

    @Test fun openingAListFileAsksThenImportsIt() {
        // Cups at 150 pence × 2 gives the £3.00 that the list row shows, and Ice has no cost.
        launch(Intent(ACTION_VIEW, ListFile.write(app, SharedList("Party", listOf(SharedItem("Cups", 150, 2), SharedItem("Ice"))))))
        shows("Import list? | Add \"Party\" with 2 items?")
        press(BUTTON_POSITIVE)
        shows("List imported | Received \"Party\": 2 items added")
        press(BUTTON_POSITIVE)
        waitRows("Party | 2 items, £3.00")
    }

    @Test fun aFileThatIsNoListIsRefused() {
        // The JSON stops after a key, so it cannot be read as a list.
        val f = File(app.cacheDir, "x.json").apply { writeText("{\"name\":") }
        launch(Intent(ACTION_VIEW, Uri.fromFile(f)))
        shows(app.getString(R.string.import_bad_file))
        press(BUTTON_POSITIVE)
        // Nothing was imported, so the lists screen shows its empty view.
        assertTrue(v<View>(R.id.empty).isShown)
    }

    /** The screen goes (as on rotation) while the file is still being read: nothing is shown on it. */
    @Test fun aFileReadWhileTheScreenGoesShowsNothing() {
        val uri = Uri.parse("content://x/list.json")
        val pipe = PipedOutputStream()
        // Reads of this URI block on the pipe until data is written and the pipe is closed.
        shadowOf(app.contentResolver).registerInputStream(uri, PipedInputStream(pipe))
        // The activity is started on the URI and destroyed before any data arrives.
        val gone = Robolectric.buildActivity(MainActivity::class.java, Intent(ACTION_VIEW, uri)).setup().pause().stop().destroy().get()
        val file = ListFile.write(app, SharedList("Party", listOf(SharedItem("Ice"))))
        // Closing the pipe when use ends gives the reader end-of-stream, so the read can finish.
        pipe.use { out -> app.contentResolver.openInputStream(file)!!.use { it.copyTo(out) } }
        // The read has ended once the destroyed activity's lifecycleScope job has no children
        // left.
        waitUntil("read ended") { gone.lifecycleScope.coroutineContext.job.children.none() }
        assertNull(ShadowDialog.getLatestDialog())
    }
}
