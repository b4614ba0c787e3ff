package se.calbevan.buoy

import android.content.Context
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
        val w = 2 * PI / SWELL_PERIOD_S
        var i = 0
        val deadline = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < deadline) {
            if (i < 6000) {
                val az = -SWELL_AMPLITUDE_M * w * w * sin(w * i / 50.0)
                sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accSensor, floatArrayOf(0f, 0f, az.toFloat())).build())
                i++
            } else Thread.sleep(10)
        }
    }
}

/** Huvudskärmens vyer, bundna på nytt från den visade layouten. */
fun MainActivity.screen(): ActivityMainBinding =
    ActivityMainBinding.bind(findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
