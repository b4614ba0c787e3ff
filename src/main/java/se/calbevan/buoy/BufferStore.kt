/*
 * Keeps a capped SQLite queue of JSON strings for offline storage: save appends one row and trims
 * the oldest row when the table is full, loadAll returns every row with its id in creation order,
 * and delete removes the given ids. The expected cycle is repeated saves, then loadAll, then
 * delete with the ids that were handled. Rows leave the table only through delete or through
 * trimming.
 */
package se.calbevan.buoy

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Offline-buffert för mätvärden, lagrade som ett JSON-objekt per rad.
 */
class BufferStore(context: Context) :
    SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    companion object {
        private const val DB_NAME = "calbevan_buffer.db"
        private const val DB_VERSION = 1
        private const val TABLE       = "pending"
        private const val COL_ID      = "id"
        private const val COL_JSON    = "json"
        private const val COL_CREATED = "created_at"

        // Max antal rader; när gränsen nås raderas den äldsta raden före ny insättning.
        private const val MAX_ROWS = 2880
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE (" +
            "$COL_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "$COL_JSON TEXT NOT NULL, " +
            "$COL_CREATED INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {
        // Any rise of DB_VERSION drops the table, so all buffered rows are lost rather than
        // migrated.
        db.execSQL("DROP TABLE IF EXISTS $TABLE"); onCreate(db)
    }

    fun save(json: String) {
        writableDatabase.use { db ->
            val count = db.rawQuery("SELECT COUNT(*) FROM $TABLE", null)
                .use { c -> c.moveToFirst(); c.getLong(0) }
            // Only one row is removed per save, so at 2880 rows the lowest id goes and the insert
            // brings the count back to 2880.
            if (count >= MAX_ROWS) {
                db.execSQL(
                    "DELETE FROM $TABLE WHERE $COL_ID = " +
                    "(SELECT MIN($COL_ID) FROM $TABLE)"
                )
            }
            db.insert(TABLE, null, ContentValues().apply {
                put(COL_JSON, json)
                put(COL_CREATED, System.currentTimeMillis())
            })
        }
    }

    /** Returnerar List<Pair<id, json>>. */
    fun loadAll(): List<Pair<Long, String>> {
        val result = mutableListOf<Pair<Long, String>>()
        readableDatabase.use { db ->
            db.query(TABLE, arrayOf(COL_ID, COL_JSON),
                null, null, null, null, "$COL_CREATED ASC")
                .use { c ->
                    while (c.moveToNext()) result += Pair(c.getLong(0), c.getString(1))
                }
        }
        return result
    }

    fun delete(ids: List<Long>) {
        if (ids.isEmpty()) return
        // In chunks of 999, SQLite's variable limit before 3.32 (Android 11 and older).
        writableDatabase.use { db ->
            ids.chunked(999).forEach { chunk ->
                val ph = chunk.joinToString(",") { "?" }
                // With 2500 ids this runs three statements with 999, 999 and 502 placeholders,
                // each id bound as text.
                db.execSQL("DELETE FROM $TABLE WHERE $COL_ID IN ($ph)", chunk.map { it.toString() }.toTypedArray())
            }
        }
    }
}
