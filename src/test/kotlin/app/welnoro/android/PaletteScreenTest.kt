/*
 * Opens Settings, picks the Blue palette row, and checks that Palettes.current reports it and that
 * the activity held by the first controller resolves colorPrimary to the colour from
 * Palette.BLUE's theme overlay.
 */
package app.welnoro.android

import android.view.ContextThemeWrapper
import app.welnoro.android.util.Palette
import app.welnoro.android.util.Palettes
import com.google.android.material.R as M
import com.google.android.material.color.MaterialColors
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class PaletteScreenTest : AppTest() {
    @Test fun pickingBlueSavesItAndRecolours() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = c.get(); idle()
        menu(R.id.action_settings); click(R.id.row_palette)
        row("Blue").performClick(); idle()
        assertEquals(Palette.BLUE, Palettes.current(activity))
        val blue = MaterialColors.getColor(ContextThemeWrapper(activity, Palette.BLUE.overlay), M.attr.colorPrimary, 0)
        // c.get() is read again after the pick, so the check uses whatever activity the controller
        // now holds.
        assertEquals(blue, MaterialColors.getColor(c.get(), M.attr.colorPrimary, 0))
    }
}
