/*
 * Runs WaveService once per measurement with a mock upload server, a sticky battery broadcast,
 * motion sensors and a charger advertisement, then parses the single uploaded JSON record. setUp
 * must run first: it clears the shared charger state, queues the server's 201 reply and writes the
 * config, including the charger key that decodes the advert. The tests check that wave, battery
 * and charger values merge into one record, and that a bad key leaves no charger data.
 */
package se.calbevan.buoy

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WaveServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val key = "0123456789abcdef0123456789abcdef"

    @Before
    fun setUp() {
        // mpptDataRef is static, so a value from an earlier test would otherwise leak in.
        WaveService.mpptDataRef.set(null)
        server.enqueue(MockResponse().setResponseCode(201))
        app.getSharedPreferences("calbevan_config", Context.MODE_PRIVATE).edit()
            .putString("server_url", server.url("/").toString())
            .putString("device_id", "boj-1").putString("mppt_name", "SmartSolar")
            .putString("mppt_key", key).putBoolean("mppt_enabled", true).commit()
        // Level 45 on scale 50 is what the record's battery_pct of 90 is derived from.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        TestDevices.addMotionSensors(app)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun measureOnce(): JsonObject {
        val service = Robolectric.buildService(WaveService::class.java).create()
        // The advert is always built with the correct key; only the stored key varies between
        // tests, so decoding succeeds or fails by the config alone.
        TestCharger.deliverToBackgroundScan(app, TestCharger.scanResult(app,
            TestCharger.advert(key, 13.24f, -1.0f, 85, 3, 0.42f, 0.5f)))
        // Swell feeding stops once the server has seen the upload, so takeRequest below finds it
        // already recorded.
        TestDevices.feedSwell(app) { server.requestCount > 0 }
        service.destroy()
        return JsonParser.parseString(server.takeRequest().body.readUtf8()).asJsonObject
    }

    @Test
    fun swellAndChargerEndInOneRecord() {
        val record = measureOnce()
        assertEquals(4 * TestDevices.SWELL_AMPLITUDE_M / Math.sqrt(2.0), record["wave_height_hs"].asDouble, 0.3)
        assertEquals(TestDevices.SWELL_PERIOD_S, record["wave_period"].asDouble, 0.5)
        assertEquals(90f, record["battery_pct"].asFloat)
        assertTrue(record["is_charging"].asBoolean)
        assertEquals("auto", record["network_mode"].asString)

        val mppt = app.getSharedPreferences("calbevan_mppt", Context.MODE_PRIVATE)
        assertEquals(13.24f, mppt.getFloat("battery_voltage", 0f), 0.001f)
        assertEquals("Bulk", WaveService.mpptDataRef.get()?.chargeState)
        assertEquals(13.24, record["mppt_battery_voltage"].asDouble, 0.001)
        assertEquals(-1.0, record["mppt_battery_current"].asDouble, 0.001)
        assertEquals(85, record["mppt_solar_power"].asInt)
        assertEquals("Bulk", record["mppt_charge_state"].asString)
        assertEquals(0.42, record["mppt_yield_today"].asDouble, 0.001)
    }

    @Test
    fun chargerKeyOfWrongLengthOrNotHexLandsNothing() {
        val config = app.getSharedPreferences("calbevan_config", Context.MODE_PRIVATE)
        // Two characters short, 30 hex digits, so the key has the wrong length.
        config.edit().putString("mppt_key", key.dropLast(2)).commit()
        val record = measureOnce()
        assertNull(WaveService.mpptDataRef.get())
        assertTrue(record["mppt_battery_voltage"] == null)

        // Right length of 32 but ending in g, so not valid hex.
        config.edit().putString("mppt_key", key.dropLast(1) + "g").commit()
        // No swell is fed here; only the advert's decoding is checked, through mpptDataRef staying
        // null.
        val service = Robolectric.buildService(WaveService::class.java).create()
        TestCharger.deliverToBackgroundScan(app, TestCharger.scanResult(app,
            TestCharger.advert(key, 13.24f, -1.0f, 85, 3, 0.42f, 0.5f)))
        service.destroy()
        assertNull(WaveService.mpptDataRef.get())
    }
}
