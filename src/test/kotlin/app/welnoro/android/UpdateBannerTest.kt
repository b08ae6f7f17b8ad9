/*
 * Points UpdateCheck.feedUrl at a local UpdateServerStub that offers a given build, or at an
 * address nothing answers, then launches the app and checks the update snackbar. feedUrl is shared
 * across tests, so restoreFeed stops the server and resets it after each one.
 */
package app.welnoro.android

import android.content.Intent
import android.net.Uri
import app.welnoro.android.share.UpdateCheck
import app.welnoro.android.stubs.UpdateServerStub
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateBannerTest : AppTest() {
    private val feed = UpdateCheck.feedUrl
    private var server: UpdateServerStub? = null
    @After fun restoreFeed() { server?.stop(); UpdateCheck.feedUrl = feed }

    /** Starts the app against a feed offering [build] (none: an unreachable feed). */
    private fun start(build: Int?) {
        server?.stop()
        server = build?.let { UpdateServerStub(it, "http://127.0.0.1/beta-$it.apk") }
        UpdateCheck.feedUrl = server?.feedUrl ?: "http://127.0.0.1:9/"
        launch()
    }

    @Test fun aNewerBuildShowsABannerThatOpensItsLink() {
        start(11)
        waitUntil("banner") { snackbar() == "Beta build 11 is available" }
        // The snackbar's action opens the offered build's link as an ACTION_VIEW.
        undo()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/beta-11.apk")).toUri(0), open.toUri(0))
    }

    @Test fun noBannerForTheSameBuildOrAnUnreadableFeed() {
        // For each case the app gets a second before the check that no snackbar is up.
        for (build in listOf(10, null)) { start(build); Thread.sleep(1000); idle(); assertNull(snackbar()) }
    }
}
