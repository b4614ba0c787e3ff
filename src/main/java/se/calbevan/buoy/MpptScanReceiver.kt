/*
 * Handles the broadcast for a BLE scan started with a PendingIntent. It drops other actions and
 * failed scans, then reads the key and device name from calbevan_config. It picks the latest
 * matching Victron advertisement, decodes it with MpptManager and hands the reading to
 * MpptDataWriter.save.
 */
package se.calbevan.buoy

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class MpptScanReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "MpptScanReceiver"
        const val ACTION = "se.calbevan.buoy.MPPT_SCAN_RESULT"
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "onReceive: ${intent.action}")
        if (intent.action != ACTION) return

        // A successful delivery has no error extra, so the default -1 means success and any other
        // value is the scan's failure code.
        val errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, -1)
        if (errorCode != -1) {
            Log.w(TAG, "BLE scan felkod: $errorCode")
            return
        }

        val results: List<ScanResult> = getResults(intent) ?: return
        if (results.isEmpty()) return

        val prefs = context.getSharedPreferences("calbevan_config", Context.MODE_PRIVATE)
        val keyHex = prefs.getString("mppt_key", "") ?: ""
        val targetName = prefs.getString("mppt_name", "SmartSolar") ?: "SmartSolar"

        // The key must be exactly 32 hex characters (16 bytes). An empty or malformed key drops
        // the whole batch.
        if (keyHex.length != 32 || keyHex.any { Character.digit(it, 16) < 0 }) return
        // Each pair of hex digits becomes one byte, for example "0aff" gives 0x0A, 0xFF.
        val keyBytes = keyHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

        // lastOrNull picks the last result in the list that carries Victron manufacturer data and
        // has either no name or a name containing targetName, ignoring case.
        val result = results
            .lastOrNull { sr ->
                val adData = sr.scanRecord?.getManufacturerSpecificData(MpptManager.VICTRON_MANUFACTURER_ID)
                val name = sr.device?.name ?: ""
                adData != null && (name.isEmpty() || name.contains(targetName, ignoreCase = true))
            } ?: return

        val adData = result.scanRecord?.getManufacturerSpecificData(MpptManager.VICTRON_MANUFACTURER_ID) ?: return
        // If parseAdvertisement returns null, nothing is saved.
        val data = MpptManager.parseAdvertisement(adData, keyBytes) ?: return
        MpptDataWriter.save(context, data)
    }

    @Suppress("DEPRECATION")
    private fun getResults(intent: Intent): List<ScanResult>? {
        // From API 33 the typed overload is used. Older versions use the deprecated untyped call,
        // which is why DEPRECATION is suppressed.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, ScanResult::class.java)
        } else {
            intent.getParcelableArrayListExtra<ScanResult>(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)
        }
    }
}
