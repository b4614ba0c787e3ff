/*
 * Drives the app end to end in Robolectric. Robolectric only records started services, so the test
 * builds WaveService itself from the intent that the start button recorded. A charger advert goes
 * to the service's background-scan PendingIntent, and simulated sensor data runs until ApiClient
 * has logged something. The logs are then printed and both the screen and the service are stopped.
 */
package se.calbevan.buoy

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Startar appen i Robolectric och använder den en gång, som README:s Run-avsnitt visar:
 * inställningar, start av mätningen, en laddarannons och en dyning tills en post har skickats.
 * Server-URL och API-nyckel: -Dcalbevan.server och -Dcalbevan.key.
 */
@RunWith(RobolectricTestRunner::class)
class RunExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val mpptKey = "00112233445566778899aabbccddeeff"
        // The sensors are added before the service is created, so they are present when WaveSensor
        // is built.
        TestDevices.addMotionSensors(app)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ui = activity.screen()
        ui.etServerUrl.setText(System.getProperty("calbevan.server", "http://127.0.0.1:8080"))
        ui.etApiKey.setText(System.getProperty("calbevan.key", "hemlig"))
        ui.etDeviceId.setText("calbevan-demo")
        ui.switchMppt.isChecked = true
        ui.etMpptName.setText("SmartSolar")
        ui.etMpptKey.setText(mpptKey)
        ui.btnSave.performClick()
        ui.btnStartStop.performClick()

        // create runs onCreate, which reads the settings just saved by the save button.
        val service = Robolectric.buildService(WaveService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        TestCharger.deliverToBackgroundScan(app, TestCharger.scanResult(app,
            TestCharger.advert(mpptKey, 13.31f, 4.2f, 96, 4, 0.87f, 0.3f)))
        // The loop ends as soon as any ApiClient log line exists, or after 60 s of wall-clock
        // time.
        TestDevices.feedSwell(app) { ShadowLog.getLogsForTag("ApiClient").isNotEmpty() }

        ShadowLog.getLogsForTag("ApiClient").forEach { println("ApiClient: ${it.msg}") }
        println("tvServiceStatus: ${ui.tvServiceStatus.text}")
        ui.btnStartStop.performClick()
        service.destroy()
    }
}
