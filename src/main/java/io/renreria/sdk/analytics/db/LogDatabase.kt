/*
 * Keeps a capped SQLite log table in which each row holds a group, a body and an event string,
 * behind one helper per process. Callers get that helper from getInstance and then insert, read or
 * delete rows by group through suspend functions that run on the IO dispatcher. Each of these
 * functions reuses one cached connection from getOrOpenDatabase, which takes the same instance
 * lock as closeDatabase. Before each insert the row count is checked, and the lowest rowid is
 * removed once the count reaches MAX_ROWS. Errors are logged and not thrown.
 */
package io.renreria.sdk.analytics.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import io.renreria.sdk.BIDLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LogDatabase private constructor(context: Context) : SQLiteOpenHelper(
    context, DB_NAME, null, DB_VERSION
) {
    private val logTag = "BIDLogDB"
    /**
     * Connection shared by every operation; closeDatabase resets it to null so the next call
     * reopens it.
     */
    private var database: SQLiteDatabase? = null

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE_NAME ($COLUMN_GROUP TEXT, $COLUMN_BODY TEXT, $COLUMN_EVENT TEXT)")
    }

    /**
     * Any version change drops all stored rows instead of migrating them.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }

    suspend fun insertLog(group: String, body: String, event: String) = withContext(Dispatchers.IO) {
        val db = getOrOpenDatabase()
        try {
            // With 500 rows stored, one row is removed first, so the table holds 500 again after
            // the insert; a failed count reads as 0 and skips the removal.
            val rowCount = countRows(db)
            if (rowCount >= MAX_ROWS) {
                deleteOldestEntry(db)
            }

            db.execSQL(
                "INSERT INTO $TABLE_NAME ($COLUMN_GROUP, $COLUMN_BODY, $COLUMN_EVENT) VALUES (?, ?, ?)",
                arrayOf(group, body, event)
            )
        } catch (e: Exception) {
            BIDLog.d(logTag, "Failed to insert body. Error: ${e.message}")
        }
    }

    suspend fun getAllLogs(): List<LogModel> = withContext(Dispatchers.IO) {
        val db = getOrOpenDatabase()
        val logs = mutableListOf<LogModel>()
        try {
            db.rawQuery("SELECT $COLUMN_BODY, $COLUMN_EVENT, $COLUMN_GROUP FROM $TABLE_NAME", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val body = cursor.getString(cursor.getColumnIndex(COLUMN_BODY))
                    val event = cursor.getString(cursor.getColumnIndex(COLUMN_EVENT))
                    val group = cursor.getString(cursor.getColumnIndex(COLUMN_GROUP))
                    // A null in any column throws here, and the catch then returns only the rows
                    // read before it.
                    logs.add(LogModel(body!!, event!!, group!!))
                }
            }
        } catch (e: Exception) {
            BIDLog.d(logTag, "Failed to get all bodies. Error: ${e.message}")
        }
        return@withContext logs
    }

    suspend fun deleteByGroup(group: String) = withContext(Dispatchers.IO) {
        val db = getOrOpenDatabase()
        try {
            // Delete all entries of the group from the database
            db.execSQL("DELETE FROM $TABLE_NAME WHERE $COLUMN_GROUP = ?", arrayOf(group))
        } catch (e: Exception) {
            BIDLog.d(logTag, "Failed to delete by event. Error: ${e.message}")
        }
    }

    /** Closes the database when it is no longer needed. */
    fun closeDatabase() {
        synchronized(this) {
            database?.close()
            database = null
        }
    }

    private fun getOrOpenDatabase(): SQLiteDatabase {
        return synchronized(this) {
            // Opens a new connection when none exists yet or when the cached one has been closed.
            if (database?.isOpen != true) {
                database = writableDatabase
            }
            database!!
        }
    }

    private suspend fun countRows(db: SQLiteDatabase): Int = withContext(Dispatchers.IO) {
        return@withContext try {
            db.rawQuery("SELECT COUNT(*) FROM $TABLE_NAME", null).use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(0) else 0
            }
        } catch (e: Exception) {
            BIDLog.d(logTag, "Failed to get row count. Error: ${e.message}")
            0
        }
    }

    private suspend fun deleteOldestEntry(db: SQLiteDatabase) = withContext(Dispatchers.IO) {
        try {
            // The table declares no key, so this uses SQLite's implicit rowid and removes the
            // single row with the smallest rowid.
            db.execSQL("DELETE FROM $TABLE_NAME WHERE rowid IN (SELECT rowid FROM $TABLE_NAME ORDER BY rowid ASC LIMIT 1)")
        } catch (e: Exception) {
            BIDLog.d(logTag, "Failed to delete oldest entry. Error: ${e.message}")
        }
    }

    companion object {
        const val DB_VERSION = 1
        const val DB_NAME = "RenreriaLogDB"
        const val TABLE_NAME = "AdsLog"
        const val COLUMN_BODY = "bid_body"
        const val COLUMN_GROUP = "bid_group"
        const val COLUMN_EVENT = "bid_event"
        const val MAX_ROWS = 500

        @Volatile
        private var instance: LogDatabase? = null

        fun getInstance(context: Context): LogDatabase {
            return instance ?: synchronized(this) {
                // Double-checked under the companion lock, so only one instance is built; it holds
                // the application context, not the caller's context.
                instance ?: LogDatabase(context.applicationContext).also { instance = it }
            }
        }
    }
}
