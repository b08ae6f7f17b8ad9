/*
 * Writes an old-version welnoro.db by hand before launching, so that opening it through
 * WelnoroDatabase migrates it to the current schema. query then reads tables back with each row's
 * columns joined by commas. The seeded Weekly list must show all three of its items after the
 * migration.
 */
package app.welnoro.android

import android.database.sqlite.SQLiteDatabase
import app.welnoro.android.data.db.WelnoroDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class MigrationTest : AppTest() {

    /** Writes a version-[v] welnoro.db (the v1 tables with a list and items, plus [sql]), then starts the app on it. */
    private fun start(v: Int, vararg sql: String) {
        // The databases directory may not exist yet in a fresh data dir.
        val f = RuntimeEnvironment.getApplication().getDatabasePath("welnoro.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(f, null).run {
            (listOf(
                "CREATE TABLE lists(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL)",
                "CREATE UNIQUE INDEX index_lists_name ON lists(name)",
                "CREATE TABLE items(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, listId INTEGER NOT NULL, name TEXT NOT NULL, approxCostPence INTEGER NOT NULL, quantity INTEGER NOT NULL, checked INTEGER NOT NULL, createdAt INTEGER NOT NULL, FOREIGN KEY(listId) REFERENCES lists(id) ON DELETE CASCADE)",
                "CREATE INDEX index_items_listId ON items(listId)",
                "INSERT INTO lists VALUES(1,'Weekly',1,2)",
                "INSERT INTO items VALUES(1,1,'Milk',150,2,1,5),(2,1,'Bread',99,1,0,7),(3,1,'milk',120,3,0,9)",
            ) + sql).forEach(::execSQL)
            // Setting the SQLite user_version marks the schema version Room migrates from.
            version = v; close()
        }
        launch()
        // 150 × 2 + 99 × 1 + 120 × 3 = 759 pence, shown as £7.59.
        waitRows("Weekly | 3 items, £7.59")
    }
    private fun query(q: String) = WelnoroDatabase.getInstance(activity).openHelper.readableDatabase.query(q).use { c ->
        List(c.count) { c.moveToNext(); (0 until c.columnCount).joinToString(",") { c.getString(it) } }
    }

    @Test fun fromV1KeepsListsAndItemsAndSeedsHistory() {
        start(1)
        // Each name's newest item gives its suggestion.
        assertEquals(listOf("bread,Bread,99,1,7", "milk,milk,120,3,9"), query("SELECT * FROM item_history ORDER BY nameKey"))
    }

    @Test fun fromV2KeepsDevices() {
        start(2, "CREATE TABLE known_devices(installId TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, secret TEXT NOT NULL, lastSeen INTEGER NOT NULL)",
            "INSERT INTO known_devices VALUES('p1','Pixel','s',4)")
        // The v2 device row is kept, and the two columns added after it read back empty.
        assertEquals(listOf("p1,Pixel,s,4,,"), query("SELECT * FROM known_devices"))
    }
}
