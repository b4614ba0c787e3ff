/*
 * One Robolectric walk through the charger tools on the settings screen. It covers a scan with
 * Bluetooth off, a scan that finds one charger and fills the name from the pick list, the live
 * view decoding an advert with the test key, and a malformed key being refused. TestCharger builds
 * the encrypted advert, and the shadow scanner delivers it to both scans.
 */
package se.calbevan.buoy

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MpptScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val key = "ffeeddccbbaa99887766554433221100"

    @Test
    fun chargerFoundIsPickedAndShownLive() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val ui = Robolectric.buildActivity(MainActivity::class.java).setup().get().screen()
        ui.btnScanMppt.performClick()
        // The adapter is not yet enabled, so bleReady reports Bluetooth off and no scan starts.
        assertEquals("Bluetooth är avstängt", ui.tvMpptStatus.text.toString())

        shadowOf(adapter).setEnabled(true)
        val scanner = adapter.bluetoothLeScanner
        shadowOf(scanner).addScanResult(TestCharger.scanResult(app, TestCharger.advert(key, 12.87f, 2.5f, 120, 5, 1.05f, 0.0f)))
        ui.btnScanMppt.performClick()
        // Idling 15 s of main-looper time runs the 10 s postDelayed that stops the scan and opens
        // the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals("Hittade 1 laddare", ui.tvMpptStatus.text.toString())
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(TestCharger.NAME, ui.etMpptName.text.toString())

        ui.etMpptKey.setText(key)
        ui.btnMpptLive.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val live = ui.tvMpptLiveData.text.toString()
        // The expected voltage uses the same format call as the screen, so the decimal mark
        // matches the locale.
        assertTrue(live, live.contains("%.2f V".format(12.87f)) && live.contains("Float"))
        ui.btnMpptLive.performClick()
        // A second click stops live data, which must leave no scan callback registered.
        assertTrue(shadowOf(scanner).scanCallbacks.isEmpty())

        ui.etMpptKey.setText("zz")
        // A two-character non-hex key is refused before any scan, so the button keeps its start
        // label.
        ui.btnMpptLive.performClick()
        assertEquals("Visa livedata", ui.btnMpptLive.text.toString())
        assertTrue(ui.tvMpptStatus.text.startsWith("Ogiltig"))
    }
}
