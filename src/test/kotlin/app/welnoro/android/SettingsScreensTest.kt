/*
 * Tests the suggestions and paired-devices screens reached from Settings. open seeds one history
 * entry and one known device through the DAO and waits for the Settings rows to count them. It
 * then adds a second suggestion to see the count change live before tapping the given row. The
 * suggestions test covers filtering, adding, editing with a rename, a refused price, removal by
 * swipe and by dialog, clearing all, and undo. The devices test covers nicknames and forgetting
 * with undo.
 */
package app.welnoro.android

import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.EditText
import app.welnoro.android.data.db.ItemHistory
import app.welnoro.android.data.db.KnownDevice
import app.welnoro.android.data.db.WelnoroDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class SettingsScreensTest : AppTest() {

    /** Lists -> Settings, whose rows count what is saved, live; then opens [row]. */
    private fun open(row: Int) {
        launch()
        val dao = WelnoroDatabase.getInstance(activity).shoppingDao()
        runBlocking {
            dao.upsertHistory(ItemHistory("milk", "Milk", 150, 2, 0))
            dao.upsertKnownDevice(KnownDevice("p1", "Pixel", "s", lastSeen = 0))
        }
        menu(R.id.action_settings)
        waitUntil("counts") { texts(screen).containsAll(listOf("1 suggestion saved", "Green", "1 device paired")) }
        runBlocking { dao.upsertHistory(ItemHistory("bread", "Bread", 0, 1, 0)) }
        waitUntil("live count") { "2 suggestions saved" in texts(screen) }
        click(row)
    }
    private fun tap(text: String) { row(text).performClick(); idle() }

    @Test fun suggestionsFilterAddEditDeleteAndClear() {
        open(R.id.row_suggestions)
        // Rows are sorted by name, and a zero price shows only the quantity, as in "Bread | x 1".
        waitRows("Bread | x 1", "Milk | £1.50 x 2")
        v<EditText>(R.id.filter).setText(" MIL")
        // The filter ignores the leading space and the case, so " MIL" matches Milk.
        waitRows("Milk | £1.50 x 2")
        v<EditText>(R.id.filter).setText("")
        menu(R.id.action_add_suggestion); dialogInput("Eggs", "£2.1"); press(BUTTON_POSITIVE)
        // "£2.1" is accepted with its pound sign and shown as £2.10; with no quantity given it is
        // 1.
        waitRows("Bread | x 1", "Eggs | £2.10 x 1", "Milk | £1.50 x 2")
        // Edit with a rename: the old name goes.
        tap("Milk"); dialogInput("Oat milk", "1.75", "3"); press(BUTTON_POSITIVE)
        waitRows("Bread | x 1", "Eggs | £2.10 x 1", "Oat milk | £1.75 x 3")
        tap("Bread"); dialogInput("Bread", "abc"); press(BUTTON_POSITIVE)
        assertEquals("Enter a price like 1.50", ShadowToast.getTextOfLatestToast())
        // The refused price changes nothing visible, so the sleep lets any change land before the
        // rows are checked.
        Thread.sleep(300)
        waitRows("Bread | x 1", "Eggs | £2.10 x 1", "Oat milk | £1.75 x 3")

        // Swipe away Bread, as the touch helper reports it, then undo.
        swipe("Bread")
        waitRows("Eggs | £2.10 x 1", "Oat milk | £1.75 x 3")
        assertEquals("Removed Bread", snackbar())
        undo()
        waitRows("Bread | x 1", "Eggs | £2.10 x 1", "Oat milk | £1.75 x 3")
        // The edit dialog's neutral button removes the suggestion.
        tap("Eggs"); press(BUTTON_NEUTRAL)
        waitRows("Bread | x 1", "Oat milk | £1.75 x 3")
        assertEquals("Removed Eggs", snackbar())

        menu(R.id.action_clear_suggestions); press(BUTTON_POSITIVE)
        waitRows()
        assertTrue(v<View>(R.id.empty).isShown)
        // Bread and Oat milk were left, hence the count 2.
        assertEquals("Cleared 2 suggestions", snackbar())
        // Bread typed again before Undo stays as typed; the rest comes back.
        menu(R.id.action_add_suggestion); dialogInput("Bread", "2"); press(BUTTON_POSITIVE)
        waitRows("Bread | £2.00 x 1")
        undo()
        waitRows("Bread | £2.00 x 1", "Oat milk | £1.75 x 3")
    }

    @Test fun devicesNicknameAndForgetWithUndo() {
        open(R.id.row_devices)
        tap("Pixel"); dialogInput("Kitchen"); press(BUTTON_POSITIVE)
        // A nicknamed device shows its nickname first, then its name and when it was last used.
        waitUntil("nickname") { "${rows()}".startsWith("[Kitchen | Pixel, last used ") }
        // The neutral button asks to forget, and the positive button of the next dialog confirms.
        tap("Kitchen"); press(BUTTON_NEUTRAL); press(BUTTON_POSITIVE)
        waitRows()
        assertEquals("Forgot Kitchen", snackbar())
        undo()
        waitUntil("restored") { "${rows()}".startsWith("[Kitchen | Pixel, last used ") }
    }
}
