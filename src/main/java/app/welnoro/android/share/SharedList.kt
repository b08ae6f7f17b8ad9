package app.welnoro.android.share

import kotlinx.serialization.Serializable

/**
 * A list as it travels to another phone or into a file. [sender] is the sending device, if it
 * says; [mirror] asks the receiver to drop the items the sender no longer has.
 */
@Serializable
data class SharedList(
    val name: String,
    val items: List<SharedItem>,
    val sender: Peer? = null,
    val mirror: Boolean = false,
)
