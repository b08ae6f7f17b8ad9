/*
 * Runs MainActivity under Robolectric with native graphics and advances the main looper so queued
 * work can settle. It then walks the window's view tree to print each shown, non-blank text, and
 * draws the whole window into a PNG. The key store must be installed before the activity is built.
 */
package app.welnoro.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.welnoro.android.stubs.AndroidKeyStoreStub
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app with Robolectric as its Android host (README: the start command): launches
 * MainActivity, lets it settle, prints the texts on screen and saves target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        AndroidKeyStoreStub.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // idleFor runs only the main-looper tasks due within two simulated seconds, so anything
        // posted later is missing from both the printout and the image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val root = activity.window.decorView
        // A TextView counts only when its text is non-blank and isShown holds, which also checks
        // every ancestor; groups recurse over their children in order.
        fun texts(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() && v.isShown }
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        texts(root).forEach { println("screen: $it") }
        // setup() has laid out the decor view, so its measured size gives the bitmap's size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The relative path resolves against the working directory, and outputStream throws if
        // target is missing.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: saved target/start.png")
    }
}
