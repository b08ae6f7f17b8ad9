/*
 * Declares the Room database over four entities at schema version 5 and hands out one shared
 * instance. Four migrations carry an older file forward one step at a time, adding the tables and
 * columns the entities expect. Their defaults keep existing rows valid. A version with no
 * migration path is wiped and rebuilt instead of failing.
 */
package app.welnoro.android.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising the version after an entity change needs a matching migration in getInstance, or
 * installed databases are dropped by the destructive fallback.
 */
@Database(
    entities = [ShoppingList::class, ShoppingItem::class, KnownDevice::class, ItemHistory::class],
    version = 5,
    exportSchema = false,
)
abstract class WelnoroDatabase : RoomDatabase() {
    abstract fun shoppingDao(): ShoppingDao

    companion object {
        /**
         * Volatile lets a thread reading outside the lock in getInstance see the instance another
         * thread built.
         */
        @Volatile private var INSTANCE: WelnoroDatabase? = null

        /** v1 -> v2: the paired-desktops table. */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS known_devices (
                        installId TEXT NOT NULL PRIMARY KEY,
                        name TEXT NOT NULL,
                        secret TEXT NOT NULL,
                        lastSeen INTEGER NOT NULL
                    )
                    """.trimIndent(),
                )
            }
        }

        /** v2 -> v3: mirror marker on lists, cert pin on devices. */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The defaults 0 and '' give old rows the values the entities' Kotlin defaults
                // give, so old lists read as not mirror and old devices as having no fingerprint.
                db.execSQL("ALTER TABLE lists ADD COLUMN mirror INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE known_devices ADD COLUMN certSha256 TEXT NOT NULL DEFAULT ''")
            }
        }

        /** v3 -> v4: device nickname. */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE known_devices ADD COLUMN nickname TEXT NOT NULL DEFAULT ''")
            }
        }

        /** v4 -> v5: autocomplete history. */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            // The seed groups items by lower(trim(name)), so "Milk " and "milk" share one key, and
            // it skips blank names. SQLite takes the other columns from the row holding
            // MAX(createdAt).
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS item_history (
                        nameKey TEXT NOT NULL PRIMARY KEY,
                        name TEXT NOT NULL,
                        approxCostPence INTEGER NOT NULL,
                        quantity INTEGER NOT NULL,
                        lastUsed INTEGER NOT NULL
                    )
                    """.trimIndent(),
                )
                // Seed from existing items: keep each name's latest settings.
                db.execSQL(
                    """
                    INSERT OR REPLACE INTO item_history (nameKey, name, approxCostPence, quantity, lastUsed)
                    SELECT lower(trim(name)), name, approxCostPence, quantity, MAX(createdAt)
                    FROM items WHERE trim(name) <> '' GROUP BY lower(trim(name))
                    """.trimIndent(),
                )
            }
        }

        /**
         * Checking INSTANCE again inside synchronized stops two threads from each building a
         * database. Using applicationContext keeps the singleton from holding an Activity.
         */
        fun getInstance(context: Context): WelnoroDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    WelnoroDatabase::class.java,
                    "welnoro.db",
                ).addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
                 .fallbackToDestructiveMigration()
                 .build().also { INSTANCE = it }
            }
    }
}
