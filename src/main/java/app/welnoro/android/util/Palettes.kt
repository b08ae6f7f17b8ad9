package app.welnoro.android.util

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

/**
 * Persists and applies the user's chosen colour palette. With nothing saved (or an
 * unknown id), GREEN is used.
 */
object Palettes {
    private const val PREFS = "welnoro_settings"
    private const val KEY = "palette"

    /**
     * Uses the application context so every caller reads the same preferences file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun current(context: Context): Palette {
        val id = prefs(context).getString(KEY, null)
        return Palette.values().firstOrNull { it.id == id } ?: Palette.GREEN
    }

    fun set(context: Context, palette: Palette) {
        prefs(context).edit().putString(KEY, palette.id).apply()
    }

    /** Apply the saved palette's overlay onto this Activity's theme. */
    fun apply(activity: Activity) {
        // Passing true lets the overlay replace attributes already set in the theme. It only
        // affects views inflated afterwards.
        activity.theme.applyStyle(current(activity).overlay, true)
    }
}
