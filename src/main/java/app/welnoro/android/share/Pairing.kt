package app.welnoro.android.share

import android.net.Uri

/**
 * The scannable pairing link. Encodes where to dial (`h`:`p`), the pairing
 * token (`t`), and the TLS certificate SHA-256 (`f`).
 */
data class Pairing(val host: String, val port: Int, val token: String, val certSha256: String) {

    fun toUri(): String = Uri.Builder()
        .scheme("welnoro")
        .authority("share")
        .appendQueryParameter("h", host)
        .appendQueryParameter("p", port.toString())
        .appendQueryParameter("t", token)
        .appendQueryParameter("f", certSha256)
        .build()
        .toString()

    companion object {
        fun parse(raw: String): Pairing? {
            // Trimming drops surrounding whitespace, and a parse exception becomes null instead of
            // propagating.
            val uri = runCatching { Uri.parse(raw.trim()) }.getOrNull() ?: return null
            if (uri.scheme != "welnoro" || uri.authority != "share") return null
            // A blank value counts as missing, as for t and f below.
            val host = uri.getQueryParameter("h")?.takeIf { it.isNotBlank() } ?: return null
            // A non-numeric port such as "80a" fails toIntOrNull, which rejects the whole link.
            val port = uri.getQueryParameter("p")?.toIntOrNull() ?: return null
            val token = uri.getQueryParameter("t")?.takeIf { it.isNotBlank() } ?: return null
            val cert = uri.getQueryParameter("f")?.takeIf { it.isNotBlank() } ?: return null
            return Pairing(host = host, port = port, token = token, certSha256 = cert)
        }
    }
}
