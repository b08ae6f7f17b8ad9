/*
 * Drives the lists screen. New lists are made through the new-list dialog, and a row's long-press
 * menu offers options 0, 1 and 2, used here to rename, duplicate and delete. A delete can be
 * undone from the snackbar. Each row reads name, item count and total, with the most recently
 * changed list first. An item is inserted straight through the DAO to check counts, totals and
 * what a copy keeps.
 */
package app.welnoro.android

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import app.welnoro.android.data.db.ShoppingItem
import app.welnoro.android.data.db.WelnoroDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ListsScreenTest : AppTest() {

    @Test fun startShowsTheEmptyListsScreen() {
        launch()
        // The app starts on the lists destination.
        assertEquals(R.id.listsFragment, host.navController.currentDestination!!.id)
        assertTrue(v<View>(R.id.empty).isShown)
    }

    private fun create(name: String) { click(R.id.fab_new); dialogInput(name); press(BUTTON_POSITIVE) }
    private fun menuOf(row: String, option: Int) { row(row).performLongClick(); idle(); pick(option) }

    @Test fun createRenameDuplicateDeleteAndUndo() {
        launch()
        create("Groceries")
        waitRows("Groceries | 0 items, £0.00")
        create("Hardware")
        create(" ")
        // The blank name made no list, and the newer list Hardware comes first.
        waitRows("Hardware | 0 items, £0.00", "Groceries | 0 items, £0.00")
        menuOf("Hardware", 0); dialogInput("DIY"); press(BUTTON_POSITIVE)
        waitRows("DIY | 0 items, £0.00", "Groceries | 0 items, £0.00")
        // A taken name and a blank one change nothing.
        menuOf("DIY", 0); dialogInput("Groceries"); press(BUTTON_POSITIVE)
        menuOf("DIY", 0); dialogInput(""); press(BUTTON_POSITIVE)
        create("Groceries")
        // The refused rename and create leave nothing visible to wait for, so waitRows would pass
        // at once; the sleep gives them time to act first.
        Thread.sleep(300)
        waitRows("DIY | 0 items, £0.00", "Groceries | 0 items, £0.00")

        val dao = WelnoroDatabase.getInstance(activity).shoppingDao()
        runBlocking {
            val id = dao.findListByName("Groceries")!!.id
            dao.insertItem(ShoppingItem(listId = id, name = "Milk", approxCostPence = 150, quantity = 2, checked = true))
            // touchList moves Groceries to the top; Milk at 150 pence × 2 makes its total £3.00.
            dao.touchList(id, System.currentTimeMillis())
        }
        waitRows("Groceries | 1 item, £3.00", "DIY | 0 items, £0.00")
        menuOf("Groceries", 1)
        waitRows("Groceries (copy) | 1 item, £3.00", "Groceries | 1 item, £3.00", "DIY | 0 items, £0.00")
        val copy = runBlocking { dao.getItems(dao.findListByName("Groceries (copy)")!!.id) }
        // The copy keeps the item but not its tick.
        assertEquals(listOf("Milk" to false), copy.map { it.name to it.checked })

        // Option 2 asks for confirmation before deleting.
        menuOf("Groceries (copy)", 2); press(BUTTON_POSITIVE)
        waitRows("Groceries | 1 item, £3.00", "DIY | 0 items, £0.00")
        assertEquals("Deleted Groceries (copy)", snackbar())
        undo()
        waitRows("Groceries (copy) | 1 item, £3.00", "Groceries | 1 item, £3.00", "DIY | 0 items, £0.00")
    }
}
