/*
 * Checks that WaveSensor, fed a synthetic swell through test motion sensors, reports a wave height
 * and period near the swell's known values and flags the result as good quality.
 */
package se.calbevan.buoy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class WaveSensorTest {
    @Test
    fun swellGivesItsHeightAndPeriod() {
        val app = RuntimeEnvironment.getApplication()
        TestDevices.addMotionSensors(app)
        // Atomic holder because the result callback need not run on the test thread; feedSwell
        // polls it until set.
        val result = AtomicReference<WaveSensor.WaveResult?>()
        WaveSensor(app).start { result.set(it) }
        TestDevices.feedSwell(app) { result.get() != null }

        val r = result.get()!!
        // Hm0 för en sinus med amplitud A är 4·A/√2
        assertEquals(4 * TestDevices.SWELL_AMPLITUDE_M / sqrt(2.0), r.waveHeightHs, 0.3)
        assertEquals(TestDevices.SWELL_PERIOD_S, r.wavePeriod, 0.5)
        assertEquals(TestDevices.SWELL_PERIOD_S, r.wavePeriodTm02, 1.0)
        assertTrue(r.qualityOk)
    }
}
