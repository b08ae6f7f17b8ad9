package app.welnoro.android.util

import androidx.annotation.StringRes
import androidx.annotation.StyleRes

import app.welnoro.android.R

/**
 * The app's colour palettes, each with a label and a theme overlay. GREEN is the
 * default; the choice is stored by [Palettes].
 */
enum class Palette(val id: String, @StringRes val label: Int, @StyleRes val overlay: Int) {
    /**
     * The id is what Palettes saves and matches on read. Changing an id makes an existing saved
     * choice fall back to GREEN.
     */
    GREEN("green", R.string.palette_green, R.style.ThemeOverlay_Welnoro_Green),
    BLUE("blue", R.string.palette_blue, R.style.ThemeOverlay_Welnoro_Blue),
    PURPLE("purple", R.string.palette_purple, R.style.ThemeOverlay_Welnoro_Purple),
    ORANGE("orange", R.string.palette_orange, R.style.ThemeOverlay_Welnoro_Orange),
    ROSE("rose", R.string.palette_rose, R.style.ThemeOverlay_Welnoro_Rose),
    SLATE("slate", R.string.palette_slate, R.style.ThemeOverlay_Welnoro_Slate),
}
