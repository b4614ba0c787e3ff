/*
 * Test helpers that simulate the phone's motion sensors and a BLE charger inside Robolectric, plus
 * a way to reach MainActivity's views. TestDevices registers shadow sensors and pushes one
 * rotation followed by vertical accelerations. TestCharger builds an AES-CTR encrypted advert,
 * wraps it in a raw scan record, and can hand it to the service's background scan. The screen
 * extension binds the layout again from the content view, because the activity's own binding is
 * private.
 */
package se.calbevan.buoy

import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.roundToInt
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.ViewGroup
import se.calbevan.buoy.databinding.ActivityMainBinding
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.PI
import kotlin.math.sin

/** Telefonens hårdvara i Robolectric: rörelsesensorerna och en Victron-laddares BLE-annons. */
object TestDevices {
    const val SWELL_AMPLITUDE_M = 1.0
    const val SWELL_PERIOD_S = 10.24 // exakt frekvensbin 5 vid 10 Hz × 512

    /**
     * Created once per process, so addMotionSensors and feedSwell use the same sensor objects.
     */
    private val accSensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION)
    private val rotSensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)

    fun addMotionSensors(context: Context) {
        val sm = shadowOf(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        sm.addSensor(accSensor); sm.addSensor(rotSensor)
    }

    /** En rotation (telefonen plant, x österut), sedan vertikal acceleration av en sinusdyning i 50 Hz. */
    fun feedSwell(context: Context, done: () -> Boolean) {
        val sm = shadowOf(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotSensor, floatArrayOf(0f, 0f, 0f)).build())
        // Angular frequency: 2π / 10.24 ≈ 0.6136 rad/s.
        val w = 2 * PI / SWELL_PERIOD_S
        var i = 0
        val deadline = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < deadline) {
            // 6000 samples at 50 Hz is 120 s of swell. After that the loop only sleeps until
            // done() or the 60 s deadline.
            if (i < 6000) {
                // Acceleration is the second derivative of height A·sin(wt), giving −A·w²·sin(wt)
                // with t = i/50. For 1 m at this period the peak is about 0.377 m/s².
                val az = -SWELL_AMPLITUDE_M * w * w * sin(w * i / 50.0)
                sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accSensor, floatArrayOf(0f, 0f, az.toFloat())).build())
                i++
            } else Thread.sleep(10)
        }
    }
}

/**
 * Stand-in for a Victron charger (a device): builds the advert that MpptManager decodes, a header
 * with the counter in bytes 5-6 and the AES-CTR-encrypted body from byte 8.
 */
object TestCharger {
    const val NAME = "SmartSolar HQ2233"

    fun advert(keyHex: String, voltage: Float, current: Float, pvPower: Int, state: Int,
               yieldKwh: Float, load: Float, counter: Int = 0x0102): ByteArray {
        // 11-byte little-endian body: state, a zero byte, then voltage ×100, current ×10, yield
        // ×100, PV power, and load ×10 as a single byte. For example, 12.87 V is stored as 1287.
        val body = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN)
            .put(state.toByte()).put(0)
            .putShort((voltage * 100).roundToInt().toShort())
            .putShort((current * 10).roundToInt().toShort())
            .putShort((yieldKwh * 100).roundToInt().toShort())
            .putShort(pvPower.toShort())
            .put((load * 10).roundToInt().toByte())
            .array()
        // Hex pairs become bytes, so a 32-character key gives a 16-byte AES key.
        val key = keyHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // The IV holds the counter little-endian in its first two bytes and zeros elsewhere;
        // 0x0102 gives 02 01.
        val iv = ByteArray(16).also { it[0] = counter.toByte(); it[1] = (counter shr 8).toByte() }
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        // Byte 7 carries the key's first byte, just ahead of the ciphertext.
        return byteArrayOf(0x10, 0x00, 0xA0.toByte(), 0x01, 0x01, iv[0], iv[1], key[0]) + cipher.doFinal(body)
    }

    /** A scan result as the BLE stack hands it on: the name and Victron's manufacturer data. */
    fun scanResult(context: Context, advert: ByteArray): ScanResult {
        val name = NAME.toByteArray()
        // The manufacturer id bytes are placed in front of the advert.
        val mfr = byteArrayOf(0xE1.toByte(), 0x02) + advert
        // Each AD structure is length, type, data, where the length counts the type byte: type
        // 0x09 holds the complete name and 0xFF the manufacturer data.
        val record = byteArrayOf((name.size + 1).toByte(), 0x09) + name +
            byteArrayOf((mfr.size + 1).toByte(), 0xFF.toByte()) + mfr
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = adapter.getRemoteDevice("C0:FF:EE:00:22:33")
        shadowOf(device).setName(NAME)
        return ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0)
    }

    /** The phone's BLE stack: sends the background scan's PendingIntent with the results. */
    fun deliverToBackgroundScan(context: Context, vararg results: ScanResult) {
        val scanner = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner
        // Takes the first active scan that was started with a PendingIntent, as
        // WaveService.startMpptScan does, and throws if there is none.
        val pi = shadowOf(scanner).activeScans.mapNotNull { it.pendingIntent() }.first()
        // Results go in EXTRA_LIST_SCAN_RESULT, the extra used for PendingIntent scans. Idling the
        // main looper then runs the receiver.
        pi.send(context, 0, Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, ArrayList(results.toList())))
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Huvudskärmens vyer, bundna på nytt från den visade layouten. */
fun MainActivity.screen(): ActivityMainBinding =
    ActivityMainBinding.bind(findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
