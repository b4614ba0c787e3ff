/*
 * Robolectric tests of the settings screen: saving and reloading the form, the start/stop button's
 * effect on WaveService, and the battery-exemption request. Each test builds a fresh MainActivity
 * and reaches its views through the screen() extension. Results are checked in SharedPreferences
 * and in the intents recorded by the shadow application.
 */
package se.calbevan.buoy

import android.content.Context
import android.provider.Settings
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun savedSettingsAreStoredAndShownAgain() {
        val ui = Robolectric.buildActivity(MainActivity::class.java).setup().get().screen()
        // The MPPT fields start hidden because mppt_enabled defaults to false.
        assertEquals(View.GONE, ui.tilMpptName.visibility)
        ui.etServerUrl.setText("http://127.0.0.1:8080")
        ui.etApiKey.setText("hemlig")
        ui.etDeviceId.setText("boj-3")
        // performClick toggles the switch through its listener, which shows the MPPT fields before
        // their text is set.
        ui.switchMppt.performClick()
        ui.etMpptName.setText("SmartSolar")
        ui.etMpptKey.setText("00112233445566778899aabbccddeeff")
        ui.rbNetworkLte.performClick()
        assertTrue(ui.tvNetworkHint.text.contains("mobilnätet"))
        ui.btnSave.performClick()

        val prefs = app.getSharedPreferences("calbevan_config", Context.MODE_PRIVATE)
        assertEquals("http://127.0.0.1:8080", prefs.getString("server_url", null))
        assertEquals("hemlig", prefs.getString("api_key", null))
        assertEquals("boj-3", prefs.getString("device_id", null))
        assertEquals("SmartSolar", prefs.getString("mppt_name", null))
        assertEquals("00112233445566778899aabbccddeeff", prefs.getString("mppt_key", null))
        assertTrue(prefs.getBoolean("mppt_enabled", false))
        assertEquals("lte", prefs.getString("network_mode", null))

        // A second activity reads the stored values back through loadSettings, including the
        // switch and the LTE button.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get().screen()
        assertEquals("boj-3", again.etDeviceId.text.toString())
        assertEquals("00112233445566778899aabbccddeeff", again.etMpptKey.text.toString())
        assertEquals(View.VISIBLE, again.tilMpptKey.visibility)
        assertTrue(again.rbNetworkLte.isChecked)
    }

    @Test
    fun startStopStartsTheWaveService() {
        val ui = Robolectric.buildActivity(MainActivity::class.java).setup().get().screen()
        // The first click starts the service because the screen's flag starts false. The shadow
        // records the intent instead of running the service.
        ui.btnStartStop.performClick()
        assertEquals(WaveService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals("Mätningen körs", ui.tvServiceStatus.text.toString())
        // The second click stops the service, and the label returns to the start text.
        ui.btnStartStop.performClick()
        assertEquals(WaveService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals("Starta mätning", ui.btnStartStop.text.toString())
    }

    @Test
    fun batteryButtonAsksToExemptThisPackage() {
        val ui = Robolectric.buildActivity(MainActivity::class.java).setup().get().screen()
        ui.btnBatteryOptimization.performClick()
        val asked = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        // The data URI carries this app's own package name.
        assertEquals("package:se.calbevan.buoy", asked.dataString)
    }
}
