package app.welnoro.android.share

import kotlinx.serialization.Serializable

/** Resultado de fusionar una lista compartida. */
@Serializable
data class MergeResult(
    val listName: String,
    /** ítems añadidos */
    val added: Int,
    /** ítems actualizados */
    val updated: Int = 0,
    /** ítems removidos */
    val removed: Int = 0,
    /** miembro asociado a la lista compartida; null si no se conoce. */
    val receiver: Peer? = null,
) {
    /**
     * Negative counts never make this true, and all zeros means nothing changed.
     */
    val anyChange: Boolean get() = added > 0 || updated > 0 || removed > 0
}
