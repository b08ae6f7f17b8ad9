package app.welnoro.android.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A remembered pairing: the relay credential captured at pairing time,
 * letting this phone reconnect to a desktop. The primary key is the
 * desktop's per-install id, so re-pairing the same desktop overwrites the row.
 *
 * [certSha256] is the desktop relay's TLS certificate fingerprint; empty
 * when there is none.
 *
 * [nickname] is the user's own label for the desktop. The device name stays
 * the fallback, and [displayName] shows the nickname when it's set, the
 * device name otherwise.
 */
@Entity(tableName = "known_devices")
data class KnownDevice(
    @PrimaryKey val installId: String,
    val name: String,
    val secret: String,
    val certSha256: String = "",
    val lastSeen: Long = System.currentTimeMillis(),
    val nickname: String = "",
) {
    /** The name the device picker shows: nickname when set, device name otherwise. */
    val displayName: String
        get() = nickname.ifBlank { name }
}
