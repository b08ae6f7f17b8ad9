// Stands in for the update server: serves the beta feed JSON, with the given build and url, on
// 127.0.0.1 at a free port.
package app.welnoro.android.stubs

import app.welnoro.android.share.UpdateCheck
import fi.iki.elonen.NanoHTTPD
import kotlinx.serialization.json.Json

class UpdateServerStub(build: Int, url: String) : NanoHTTPD("127.0.0.1", 0) {
    private val feed = Json.encodeToString(UpdateCheck.Update(build, url))

    init { start(5000, true) }

    /** The feed's address, for UpdateCheck.feedUrl. */
    val feedUrl get() = "http://127.0.0.1:$listeningPort/"

    override fun serve(session: IHTTPSession): Response = newFixedLengthResponse(Response.Status.OK, "application/json", feed)
}
