package app.welnoro.android.share

import fi.iki.elonen.NanoHTTPD
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** What GET /hello answers: who this is, and a nonce for one POST /share. */
@Serializable
internal data class Hello(val id: String, val nonce: String)

/** A known sender's proof: HMAC-SHA256 of the receiver's nonce keyed by the sender's secret, hex. */
internal fun proof(secret: String, nonce: String): String =
    Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        .doFinal(nonce.toByteArray()).hex()

/**
 * Receive mode's server, on all interfaces. GET /hello gives [Hello]. POST /share takes a
 * [SharedList] as JSON with either X-Token: the session [accessToken] (from the scanned code), or
 * X-Id, X-Nonce and X-Proof: a known sender's id, a nonce from /hello (used once) and its [proof].
 * Accepted lists go to [onList], whose [MergeResult] is the answer; bad credentials get 401, a bad
 * body 400.
 */
class ShareServer(
    port: Int,
    private val accessToken: String,
    private val self: Peer,
    private val lookupSecret: (String) -> String?,
    private val onList: (SharedList) -> MergeResult,
) : NanoHTTPD(port) {

    /** Nonces handed out and not yet used. */
    private val nonces = ConcurrentHashMap.newKeySet<String>()

    override fun serve(session: IHTTPSession): Response = when {
        session.method == Method.GET && session.uri == "/hello" ->
            json(Json.encodeToString(Hello(self.id, randomHex(16).also { nonces.add(it) })))
        session.method == Method.POST && session.uri == "/share" -> share(session)
        else -> newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "")
    }

    private fun share(session: IHTTPSession): Response {
        val h = session.headers                           // NanoHTTPD lowercases header names
        val token = h["x-token"]
        val ok = if (token != null) {
            MessageDigest.isEqual(token.toByteArray(), accessToken.toByteArray())
        } else {
            val secret = h["x-id"]?.let(lookupSecret)
            val nonce = h["x-nonce"]
            val given = h["x-proof"]
            secret != null && nonce != null && given != null && nonces.remove(nonce) &&
                MessageDigest.isEqual(given.toByteArray(), proof(secret, nonce).toByteArray())
        }
        if (!ok) return newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "")
        val body = HashMap<String, String>().also { session.parseBody(it) }["postData"]
        val list = runCatching { Json.decodeFromString<SharedList>(body!!) }.getOrNull()
            ?: return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "")
        return json(Json.encodeToString(onList(list)))
    }

    private fun json(body: String) = newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", body)
}
