package app.welnoro.android.share

import kotlinx.serialization.Serializable

/** A paired peer. */
@Serializable
data class Peer(
    val id: String,
    val name: String,
    val secret: String,
    /** SHA-256 of the peer's TLS certificate. */
    val certSha256: String = "",
)
