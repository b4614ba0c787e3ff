/*
 * Scans for BLE advertisements that carry manufacturer data under VICTRON_MANUFACTURER_ID and
 * turns their encrypted payload into MpptData readings. Callers use startScan with a callback for
 * decoded readings, or scanForDevices with a callback for names and addresses. Both store their
 * callback and share one scanCallback, which checks onDeviceFound first to decide whether it is in
 * discovery mode. Decoding lives in the companion: parseAdvertisement builds an AES-CTR IV from
 * bytes 5–6, decrypts everything from byte 8 with the key given to setEncryptionKey, and
 * parseSolarCharger reads the little-endian fields.
 */
package se.calbevan.buoy

import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.util.Log

/**
 * Läser Victron laddardata via BLE advertisement (krypterad tillverkardata).
 * Inget GATT krävs.
 */
class MpptManager(private val context: Context) {

    /**
     * Scaled values: voltage is raw/100, current raw/10, yield raw/100 and external load raw/10.
     * The raw state and error bytes are kept beside the looked-up text.
     */
    data class MpptData(
        val batteryVoltage: Float,
        val batteryCurrent: Float,
        val solarPower: Int,
        val chargeState: String,
        val chargeStateCode: Int,
        val chargerError: Int,
        val yieldToday: Float,
        val externalLoad: Float,
        val rawHex: String
    )

    companion object {
        private const val TAG = "MpptManager"
        const val VICTRON_MANUFACTURER_ID = 0x02e1
        /**
         * Codes missing from this map are shown as "Okänd" by parseSolarCharger.
         */
        val CHARGE_STATE = mapOf(
            0 to "Av", 2 to "Fel", 3 to "Bulk", 4 to "Absorption",
            5 to "Float", 7 to "Utjämning",
            245 to "Start", 247 to "Extern", 252 to "ESS", 255 to "Okänd"
        )

        /**
         * Returns null if the packet is under 12 bytes, or if decryption or parsing throws, for
         * example because the key length is not accepted by AES. The 12-byte minimum leaves at
         * least four decrypted bytes, which parseSolarCharger reads unconditionally.
         */
        fun parseAdvertisement(data: ByteArray, key: ByteArray): MpptData? {
            if (data.size < 12) return null
            // IV: räknaren från byte 5–6, resten nollor
            val iv = ByteArray(16).also { it[0] = data[5]; it[1] = data[6] }
            return try {
                val dec = aesDecrypt(key, iv, data.copyOfRange(8, data.size))
                val hex = dec.joinToString("") { "%02x".format(it) }
                // 14-bitars spänning från bit 16, endast för loggning
                var v = 0
                // Collects 14 bits LSB-first, where bit i of v comes from bit i+16 of the stream.
                // For i=0 that is byte 2, bit 0. Bits past the end count as 0.
                for (i in 0 until 14) {
                    val b = (i + 16) / 8; val bi = (i + 16) % 8
                    if (b < dec.size && (dec[b].toInt() and (1 shl bi)) != 0) v = v or (1 shl i)
                }
                Log.d(TAG, "ADV dec: $hex V=${"%.2f".format(v / 100f)}V state=${dec[0].toInt() and 0xff}")
                parseSolarCharger(dec)
            } catch (e: Exception) { Log.e(TAG, "Parsningsfel: ${e.message}"); null }
        }

        // Little-endian fält i dekrypterade datat; valfria fält blir 0 om paketet är kortare
        private fun parseSolarCharger(d: ByteArray): MpptData {
            val hex = d.joinToString("") { "%02x".format(it) }

            fun u8(i: Int) = d[i].toInt() and 0xFF
            fun u16(i: Int) = u8(i) or (u8(i + 1) shl 8)
            // Two's complement: 0xFFF6 = 65526 becomes -10, so the current is -1.0 A.
            fun s16(i: Int) = u16(i).let { if (it >= 32768) it - 65536 else it }

            val stateCode = u8(0)
            val chargerError = u8(1)
            // Little-endian: bytes 0x3C 0x05 give 0x053C = 1340, shown as 13.40 V.
            val voltRaw = u16(2)
            // Each optional field is read only if the array reaches its last byte. A 6-byte
            // payload therefore yields current, but zero yield, power and load.
            val currentRaw = if (d.size >= 6) s16(4) else 0
            val yieldToday = if (d.size >= 8) u16(6) / 100f else 0f
            val solarPower = if (d.size >= 10) u16(8) else 0
            val externalLoad = if (d.size >= 11) u8(10) / 10f else 0f

            Log.d(TAG, "RAW hex: $hex | V=$voltRaw I=$currentRaw P=$solarPower state=$stateCode")

            return MpptData(
                batteryVoltage = voltRaw / 100f,
                batteryCurrent = currentRaw / 10f,
                solarPower = solarPower,
                chargeState = CHARGE_STATE[stateCode] ?: "Okänd",
                chargeStateCode = stateCode,
                chargerError = chargerError,
                yieldToday = yieldToday,
                externalLoad = externalLoad,
                rawHex = hex
            )
        }

        private fun aesDecrypt(key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray {
            // CTR needs no padding, so the output is as long as the input.
            val c = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding")
            c.init(javax.crypto.Cipher.DECRYPT_MODE,
                javax.crypto.spec.SecretKeySpec(key, "AES"),
                javax.crypto.spec.IvParameterSpec(iv))
            return c.doFinal(data)
        }
    }

    private var scanner: BluetoothLeScanner? = null
    private var isScanning = false
    /**
     * Null accepts any device that has the manufacturer data.
     */
    private var targetName: String? = null
    private var onData: ((MpptData) -> Unit)? = null
    private var onDeviceFound: ((name: String, address: String) -> Unit)? = null
    /**
     * Stays null until setEncryptionKey is called; until then scanCallback drops readings with a
     * warning.
     */
    private var encKey: ByteArray? = null

    fun setEncryptionKey(hexKey: String) {
        // Two hex characters per byte, so 32 characters give a 16-byte AES-128 key. Non-hex input
        // throws NumberFormatException to the caller.
        encKey = hexKey.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    fun startScan(deviceName: String?, onResult: (MpptData) -> Unit) {
        targetName = deviceName
        onData = onResult
        // onDeviceFound is not cleared here. After scanForDevices, call stopScan first, or
        // scanCallback stays in discovery mode.
        startBle(ScanSettings.SCAN_MODE_BALANCED)
    }

    fun scanForDevices(onDevice: (name: String, address: String) -> Unit) {
        targetName = null
        onData = null
        onDeviceFound = onDevice
        startBle(ScanSettings.SCAN_MODE_LOW_LATENCY)
    }

    @Suppress("MissingPermission")
    private fun startBle(mode: Int) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE)
                as BluetoothManager).adapter
        scanner = adapter?.bluetoothLeScanner
        // Returns without setting isScanning, so a later stopScan only clears the callbacks.
        if (scanner == null) { Log.w(TAG, "BLE ej tillgängligt"); return }

        val settings = ScanSettings.Builder()
            .setScanMode(mode).build()
        // An empty data array matches any payload under this manufacturer id.
        val filter = ScanFilter.Builder()
            .setManufacturerData(VICTRON_MANUFACTURER_ID, ByteArray(0)).build()

        scanner?.startScan(listOf(filter), settings, scanCallback)
        isScanning = true
        Log.d(TAG, "BLE-skanning startad (filter: mfId=0x${VICTRON_MANUFACTURER_ID.toString(16)})")
    }

    @Suppress("MissingPermission")
    fun stopScan() {
        // The isScanning guard avoids stopping a scan that never started. The callbacks are
        // cleared either way, so late results are ignored.
        if (isScanning) { scanner?.stopScan(scanCallback); isScanning = false }
        onData = null
        onDeviceFound = null
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val name = result.device.name ?: ""
            val addr = result.device.address ?: ""
            val mfData = result.scanRecord?.getManufacturerSpecificData(VICTRON_MANUFACTURER_ID)
            Log.d(TAG, "onScanResult: name='$name' addr=$addr mfData=${mfData?.size ?: -1}B")

            // Discovery mode reports only named devices that have the manufacturer data, without
            // removing duplicates. It never decodes.
            if (onDeviceFound != null) {
                if (mfData != null && name.isNotEmpty()) {
                    Log.d(TAG, "Victron enhet hittad: $name  [$addr]")
                    onDeviceFound?.invoke(name, addr)
                }
                return
            }

            if (mfData == null) return
            // Konfigurerat namn är valfritt: om det anges måste det matcha,
            // om det saknas eller lämnas tomt räcker det att enheten är
            // Victron (som för övrigt krävdes redan av BLE-filtret)
            val wanted = targetName
            // Devices that advertise no name pass this check even when a name is configured.
            if (wanted != null && name.isNotEmpty() &&
                !name.contains(wanted, ignoreCase = true)) {
                Log.d(TAG, "Hoppade över: $name (matchar inte '$targetName')")
                return
            }

            Log.d(TAG, "Parsar MPPT-data från: ${name.ifEmpty { addr }} (onData=${if (onData != null) "satt" else "NULL"})")
            val key = encKey ?: run { Log.w(TAG, "Krypteringsnyckel saknas"); return }
            val d = parseAdvertisement(mfData, key)
            if (d != null) {
                if (onData != null) onData?.invoke(d)
                else Log.w(TAG, "onData är NULL – callback tappades!")
            }
        }

        // Only logs; isScanning stays true, so stopScan will still call stopScan on the scanner.
        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "BLE-skanning misslyckades, kod: $errorCode")
        }
    }
}
