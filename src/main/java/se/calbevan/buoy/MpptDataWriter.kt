/*
 * Stores each decoded MPPT reading in three places: the latest values in the calbevan_mppt shared
 * preferences, the reference and receive time on WaveService, and, at most once per
 * BUFFER_INTERVAL_MS, a MpptBufferStore. The store and the last buffered-save time live in this
 * object, so all callers in the process share them.
 */
package se.calbevan.buoy

import android.content.Context
import android.util.Log

object MpptDataWriter {
    private const val BUFFER_INTERVAL_MS = 60_000L // spara i MpptBuffer var 60:e sekund
    private var bufferStore: MpptBufferStore? = null
    /**
     * Starts at zero, so the first save after process start always reaches the buffer.
     */
    private var lastBufferSaveMs = 0L

    /**
     * Created lazily from the application context on first use and reused after that.
     */
    fun store(context: Context): MpptBufferStore =
        bufferStore ?: MpptBufferStore(context.applicationContext).also { bufferStore = it }

    fun save(context: Context, data: MpptManager.MpptData) {
        try {
            context.getSharedPreferences("calbevan_mppt", Context.MODE_PRIVATE).edit()
                .putFloat("battery_voltage", data.batteryVoltage)
                .putFloat("battery_current", data.batteryCurrent)
                .putInt("solar_power", data.solarPower)
                .putString("charge_state", data.chargeState)
                .putInt("charge_state_code", data.chargeStateCode)
                .putFloat("yield_today", data.yieldToday)
                .putFloat("external_load", data.externalLoad)
                .putLong("ts", System.currentTimeMillis())
                .apply()
            WaveService.mpptDataRef.set(data)
            WaveService.lastMpptReceivedMs = System.currentTimeMillis()

            // Spara till MpptBuffer var 60:e sekund
            if (System.currentTimeMillis() - lastBufferSaveMs >= BUFFER_INTERVAL_MS) {
                // This is set before the buffer save, so if that save throws, the next buffer
                // attempt still waits a full interval.
                lastBufferSaveMs = System.currentTimeMillis()
                store(context).save(data)
            }
            Log.d("WaveService", "MPPT sparad: ${data.batteryVoltage}V state=${data.chargeState}")
        } catch (e: Exception) {
            Log.e("WaveService", "MPPT sparad FEL: ${e.message}", e)
        }
    }
}
