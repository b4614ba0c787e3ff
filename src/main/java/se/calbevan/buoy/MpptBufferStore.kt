/*
 * Buffers MPPT readings in a typed SQLite table until they are uploaded. save copies the fields of
 * an MpptManager.MpptData into one row and trims the oldest row once MAX_ROWS is reached.
 * loadBatch reads a limited batch in timestamp order as MpptReading values, and deleteUpTo removes
 * rows by id after a batch is handled. count reports the size of the backlog. Each method opens
 * the database inside use, so it is closed again when the call returns.
 */
package se.calbevan.buoy

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLite-buffert för MPPT-data.
 */
class MpptBufferStore(context: Context) :
    SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    companion object {
        private const val DB_NAME    = "calbevan_mppt_buffer.db"
        private const val DB_VERSION = 1

        private const val TABLE   = "mppt_readings"

        // Max antal rader; när gränsen nås raderas den äldsta raden före ny insättning.
        private const val MAX_ROWS = 10_080
    }

    /**
     * One stored row as read back by loadBatch; id is the row key that deleteUpTo compares
     * against.
     */
    data class MpptReading(
        val id               : Long,
        val timestampMs      : Long,
        val batteryVoltage   : Float,
        val batteryCurrent   : Float,
        val solarPower       : Int,
        val chargeState      : String,
        val chargeStateCode  : Int,
        val yieldToday       : Float,
        val externalLoad     : Float,
    )

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE $TABLE (
                id              INTEGER PRIMARY KEY AUTOINCREMENT,
                ts_ms           INTEGER NOT NULL,
                battery_voltage REAL    NOT NULL,
                battery_current REAL    NOT NULL,
                solar_power     INTEGER NOT NULL,
                charge_state    TEXT    NOT NULL,
                charge_state_code INTEGER NOT NULL,
                yield_today     REAL    NOT NULL,
                external_load   REAL    NOT NULL
            )
        """.trimIndent())
        /**
         * The ts_ms index serves the ORDER BY in loadBatch.
         */
        db.execSQL("CREATE INDEX idx_ts ON $TABLE(ts_ms)")
    }

    override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {
        // Raising DB_VERSION drops the table and every unsent reading with it.
        db.execSQL("DROP TABLE IF EXISTS $TABLE"); onCreate(db)
    }

    /** Spara ett MPPT-mätvärde. Raderar äldsta raden om MAX_ROWS uppnås. */
    fun save(data: MpptManager.MpptData, timestampMs: Long = System.currentTimeMillis()) {
        writableDatabase.use { db ->
            val count = db.rawQuery("SELECT COUNT(*) FROM $TABLE", null)
                .use { c -> c.moveToFirst(); c.getLong(0) }
            // Only one row is deleted per save, so a full table stays at 10080 rows: the lowest id
            // is removed, then the new row is inserted.
            if (count >= MAX_ROWS) {
                db.execSQL("DELETE FROM $TABLE WHERE id = (SELECT MIN(id) FROM $TABLE)")
            }
            db.insert(TABLE, null, ContentValues().apply {
                // timestampMs defaults to the time of the call, but a caller may pass another
                // value, so ts_ms order need not follow id order.
                put("ts_ms",           timestampMs)
                put("battery_voltage", data.batteryVoltage)
                put("battery_current", data.batteryCurrent)
                put("solar_power",     data.solarPower)
                put("charge_state",    data.chargeState)
                put("charge_state_code", data.chargeStateCode)
                put("yield_today",     data.yieldToday)
                put("external_load",   data.externalLoad)
            })
        }
    }

    /**
     * Hämta upp till [maxRows] rader ordnat oldest-first för uppladdning.
     * Returnerar tom lista om tabellen är tom.
     */
    fun loadBatch(maxRows: Int = 200): List<MpptReading> {
        val result = mutableListOf<MpptReading>()
        readableDatabase.use { db ->
            db.rawQuery(
                "SELECT * FROM $TABLE ORDER BY ts_ms ASC LIMIT $maxRows", null
            ).use { c ->
                while (c.moveToNext()) {
                    // Columns are looked up by name, so getColumnIndexOrThrow throws if the schema
                    // from onCreate loses one of them.
                    result += MpptReading(
                        id               = c.getLong(c.getColumnIndexOrThrow("id")),
                        timestampMs      = c.getLong(c.getColumnIndexOrThrow("ts_ms")),
                        batteryVoltage   = c.getFloat(c.getColumnIndexOrThrow("battery_voltage")),
                        batteryCurrent   = c.getFloat(c.getColumnIndexOrThrow("battery_current")),
                        solarPower       = c.getInt  (c.getColumnIndexOrThrow("solar_power")),
                        chargeState      = c.getString(c.getColumnIndexOrThrow("charge_state")),
                        chargeStateCode  = c.getInt  (c.getColumnIndexOrThrow("charge_state_code")),
                        yieldToday       = c.getFloat(c.getColumnIndexOrThrow("yield_today")),
                        externalLoad     = c.getFloat(c.getColumnIndexOrThrow("external_load")),
                    )
                }
            }
        }
        return result
    }

    /** Radera rader med id <= maxId. */
    fun deleteUpTo(maxId: Long) {
        // Every row with an id up to maxId is removed, whether or not loadBatch returned it. A
        // maxId below the smallest id deletes nothing.
        writableDatabase.use { db ->
            db.execSQL("DELETE FROM $TABLE WHERE id <= $maxId")
        }
    }

    /** Antal buffrade rader. */
    fun count(): Long = readableDatabase.use { db ->
        db.rawQuery("SELECT COUNT(*) FROM $TABLE", null)
            .use { c -> c.moveToFirst(); c.getLong(0) }
    }
}
