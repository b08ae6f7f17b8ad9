package app.welnoro.android.share

import android.content.Context
import android.os.Build

/** This install as a sharing peer: a random id and secret made once and kept, and the device's name. */
object Identity {
    private const val PREFS = "welnoro_identity"

    fun id(context: Context): String = peer(context).id

    /** The cert fingerprint is left blank; callers add [Tls.fingerprint] where they need it. */
    @Synchronized
    fun peer(context: Context): Peer {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.contains("id")) {
            prefs.edit().putString("id", randomHex(16)).putString("secret", randomHex(32)).commit()
        }
        return Peer(prefs.getString("id", null)!!, Build.MODEL.orEmpty().ifBlank { "Android phone" }, prefs.getString("secret", null)!!)
    }
}
