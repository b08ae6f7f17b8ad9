package app.welnoro.android.util

import android.content.Context

import app.welnoro.android.R

/**
 * Helpers for grammar-correct quantities. Android resolves the rule (one/few/many/…)
 * from the count and the device locale, so English says "1 item" / "3 items" while
 * languages with richer plural categories pick the right form too.
 */
object Plurals {

    /** "1 item" / "3 items". */
    fun items(context: Context, n: Int): String =
        context.resources.getQuantityString(R.plurals.item_count, n, n)
}
