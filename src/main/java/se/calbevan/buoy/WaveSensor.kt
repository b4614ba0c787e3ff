package se.calbevan.buoy

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Measures wave height (Hs), peak period (Tp), mean period (Tm02) and a rough
 * direction estimate from the linear acceleration sensor.
 *
 * Signal handling:
 *  - TYPE_LINEAR_ACCELERATION samples (gravity already removed) are rotated into an
 *    Earth-fixed frame using the TYPE_ROTATION_VECTOR rotation matrix.
 *  - Horizontal components (East ax, North ay) are accumulated alongside the
 *    vertical (Up az) for directional analysis.
 *  - Directional estimate uses the energy-weighted quadrature spectra between the
 *    horizontal and vertical components.
 *
 * Algorithm:
 *  - Sampling: sensors requested at 50 Hz, averaged over 5 samples → 10 Hz
 *  - Spectral window: 3 × 512-sample (51.2 s) Hann-windowed segments, 50% overlap
 *  - Frequency band: 0.05 – 0.70 Hz → T: 1.4 – 20 s
 *  - Moments: m0, m2 → Hm0 = 4√m0, Tm02 = √(m0/m2)
 */
class WaveSensor(context: Context) : SensorEventListener {

    data class WaveResult(
        val waveHeightHs: Double,   // significant wave height Hm0 (m)
        val wavePeriod: Double,     // peak period Tp (s)
        val wavePeriodTm02: Double, // mean period Tm02 = √(m0/m2) (s)
        val waveDirection: Double,  // mean wave direction (° from N, oceanographic "from")
        val qualityOk: Boolean,
    )

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private var onResult: ((WaveResult) -> Unit)? = null

    // Earth-frame accumulators (East ax, North ay, Up az) — decimated at 10 Hz
    private val azBuf = DoubleArray(BUFFER_SIZE)
    private val axBuf = DoubleArray(BUFFER_SIZE)
    private val ayBuf = DoubleArray(BUFFER_SIZE)
    private var bufIdx = 0

    // Rotation matrix (device frame → Earth ENU frame) from ROTATION_VECTOR
    private val rotMatrix = FloatArray(9)
    private var hasRot = false

    // Raw samples for 50 Hz → 10 Hz averaging, [x, y, z] × DECIMATION
    private val rawBuf = Array(3) { FloatArray(DECIMATION) }
    private var rawIdx = 0

    fun start(callback: (WaveResult) -> Unit) {
        onResult = callback
        // 20000 µs per sample, 50 Hz; the rate is only a request to the sensor framework.
        val us = 1_000_000 / 50
        sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)?.also {
            sensorManager.registerListener(this, it, us)
        }
        sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.also {
            sensorManager.registerListener(this, it, us)
        }
    }

    fun stop() {
        sensorManager.unregisterListener(this)
        onResult = null
        // Partial batches are discarded, and a fresh rotation is required after restart.
        bufIdx = 0; rawIdx = 0; hasRot = false
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> {
                SensorManager.getRotationMatrixFromVector(rotMatrix, event.values)
                hasRot = true
            }
            Sensor.TYPE_LINEAR_ACCELERATION -> processAcc(event)
        }
    }

    private fun processAcc(event: SensorEvent) {
        // Acceleration is discarded until a rotation is known, so the first window starts only
        // after orientation arrives.
        if (!hasRot) return
        rawBuf[0][rawIdx] = event.values[0]
        rawBuf[1][rawIdx] = event.values[1]
        rawBuf[2][rawIdx] = event.values[2]
        if (++rawIdx < DECIMATION) return
        rawIdx = 0

        // Decimated device-frame acceleration
        val dx = rawBuf[0].average(); val dy = rawBuf[1].average(); val dz = rawBuf[2].average()

        // Rotate to Earth ENU frame:
        //   row 0: East, row 1: North, row 2: Up
        axBuf[bufIdx] = rotMatrix[0]*dx + rotMatrix[1]*dy + rotMatrix[2]*dz
        ayBuf[bufIdx] = rotMatrix[3]*dx + rotMatrix[4]*dy + rotMatrix[5]*dz
        azBuf[bufIdx] = rotMatrix[6]*dx + rotMatrix[7]*dy + rotMatrix[8]*dz

        if (++bufIdx >= BUFFER_SIZE) {
            bufIdx = 0
            // Copies are taken because this thread keeps overwriting the buffers from index 0
            // while the worker computes.
            val snap = Triple(azBuf.copyOf(), axBuf.copyOf(), ayBuf.copyOf())
            // deliver runs on a new thread, so the callback is never invoked on the caller's
            // thread; after stop() clears onResult, a pending result is dropped.
            Thread { deliver(snap) }.start()
        }
    }

    @Suppress("MagicNumber")
    private fun deliver(bufs: Triple<DoubleArray, DoubleArray, DoubleArray>) {
        val (azAll, axAll, ayAll) = bufs

        val df     = SAMPLE_RATE_HZ.toDouble() / SEG_SIZE    // 1/51.2 ≈ 0.0195 Hz
        val nFreq  = SEG_SIZE / 2        // 256 (DC not used)
        val hann   = DoubleArray(SEG_SIZE) { i -> 0.5 * (1.0 - cos(2.0 * PI * i / (SEG_SIZE - 1))) }

        // Accumulate one-sided wave height spectrum SZ(f) and cross-spectra for direction
        val szAcc  = DoubleArray(nFreq)
        val qxzAcc = DoubleArray(nFreq)   // Im(X*conj(Z)) — imaginary part of East×Up cross-spectrum
        val qyzAcc = DoubleArray(nFreq)   // Im(Y*conj(Z)) — imaginary part of North×Up cross-spectrum
        for (seg in 0 until NUM_SEGS) {
            val s = seg * SEG_STEP
            val (zRe, zIm) = fft(windowed(hann, azAll, s), DoubleArray(SEG_SIZE))
            val (xRe, xIm) = fft(windowed(hann, axAll, s), DoubleArray(SEG_SIZE))
            val (yRe, yIm) = fft(windowed(hann, ayAll, s), DoubleArray(SEG_SIZE))

            // Factor 2 folds negative frequencies into a one-sided spectrum, HANN_CORR = 8/3
            // restores the power lost to the Hann window (mean w² = 3/8), and dividing by N·fs
            // gives a density in per-Hz units.
            val norm = HANN_CORR * 2.0 / (SEG_SIZE.toDouble() * SAMPLE_RATE_HZ)
            for (k in 1 until nFreq) {
                val omega    = 2.0 * PI * k * df
                val fourthPow = omega * omega * omega * omega
                // Dividing acceleration power by ω⁴ gives displacement power. At k=3, f≈0.0586 Hz,
                // ω≈0.368 and ω⁴≈0.018, so low bins are amplified strongly.
                szAcc[k]  += (zRe[k] * zRe[k] + zIm[k] * zIm[k]) * norm / fourthPow
                // Cross-spectrum Im(X*conj(Z)) = xIm*zRe − xRe*zIm
                qxzAcc[k] += xIm[k] * zRe[k] - xRe[k] * zIm[k]
                qyzAcc[k] += yIm[k] * zRe[k] - yRe[k] * zIm[k]
            }
        }

        // Spectral moments over the contributing band
        var m0 = 0.0; var m2 = 0.0; var sumSz = 0.0; var nBins = 0
        // peakF starts at HP_HZ, so 1/peakF is never a division by zero.
        var maxSz = 0.0; var peakF = HP_HZ; var qxzW = 0.0; var qyzW = 0.0
        for (k in 1 until nFreq) {
            val f = k * df
            // With df≈0.0195 Hz this keeps bins k=3 (0.0586 Hz) to k=35 (0.684 Hz), 33 bins in
            // all.
            if (f < HP_HZ || f > LP_HZ) continue
            val sz = szAcc[k] / NUM_SEGS
            m0 += sz * df; m2 += sz * f * f * df
            sumSz += sz; nBins++
            if (sz > maxSz) { maxSz = sz; peakF = f }
            // Weighting by sz lets the most energetic bins dominate the direction.
            qxzW += qxzAcc[k] / NUM_SEGS * sz
            qyzW += qyzAcc[k] / NUM_SEGS * sz
        }

        val hs      = (4.0 * sqrt(m0)).coerceIn(0.0, 25.0)
        val meanSz  = if (nBins > 0) sumSz / nBins else 0.0
        // The peak period is reported only when the peak bin holds at least three times the band's
        // mean density; otherwise tp is 0.
        val confirmed = maxSz >= 3.0 * meanSz
        val tp      = if (confirmed) (1.0 / peakF).coerceIn(1.0, 30.0) else 0.0
        // Guards against dividing by a near-zero m2; the fallback can then be 0 when no peak was
        // confirmed.
        val tm02    = if (m2 > 1e-12) sqrt(m0 / m2).coerceIn(1.0, 30.0) else tp

        // Direction from the energy-weighted East×Up and North×Up quadrature spectra,
        // rotated by 180° and wrapped into [0, 360)
        val direction = Math.toDegrees(atan2(qxzW, qyzW)).let {
            (it + 180.0).let { d -> if (d < 0) d + 360.0 else d }
        }.let { it % 360.0 }

        val ok = maxSz > 1e-9 && hs in 0.0..20.0
        onResult?.invoke(WaveResult(hs, tp, tm02, direction, ok))
    }

    private fun windowed(hann: DoubleArray, buf: DoubleArray, start: Int): DoubleArray {
        // Removing the segment mean first keeps any residual offset out of the low bins.
        val mean = (start until start + SEG_SIZE).sumOf { buf[it] } / SEG_SIZE
        return DoubleArray(SEG_SIZE) { hann[it] * (buf[start + it] - mean) }
    }

    // Cooley-Tukey iterative radix-2 DIT FFT. Returns full N-point (real, imag) spectrum.
    private fun fft(real: DoubleArray, imag: DoubleArray): Pair<DoubleArray, DoubleArray> {
        val n = real.size
        val re = real.copyOf(); val im = imag.copyOf()
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            // Bit-reversal permutation; n must be a power of two, as SEG_SIZE is.
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) { var t = re[j]; re[j] = re[i]; re[i] = t; t = im[j]; im[j] = im[i]; im[i] = t }
        }
        var len = 2
        while (len <= n) {
            val half = len / 2
            val ang  = -2.0 * PI / len
            val wr0  = cos(ang); val wi0 = sin(ang)
            var i = 0
            while (i < n) {
                var wr = 1.0; var wi = 0.0
                for (k in 0 until half) {
                    val ur = re[i + k];             val ui = im[i + k]
                    val vr = re[i+k+half]*wr - im[i+k+half]*wi
                    val vi = re[i+k+half]*wi + im[i+k+half]*wr
                    re[i+k]      = ur+vr; im[i+k]      = ui+vi
                    re[i+k+half] = ur-vr; im[i+k+half] = ui-vi
                    // The twiddle advances by complex multiplication with e^(−2πi/len) instead of
                    // calling cos and sin for every k.
                    val t = wr*wr0 - wi*wi0; wi = wr*wi0 + wi*wr0; wr = t
                }
                i += len
            }
            len *= 2
        }
        return re to im
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    companion object {
        const val SAMPLE_RATE_HZ = 10
        private const val DECIMATION = 5
        private const val SEG_SIZE   = 512
        private const val SEG_STEP   = 256
        private const val NUM_SEGS   = 3
        /**
         * 512 + 256·2 = 1024 samples, 102.4 s at 10 Hz; segments start at 0, 256 and 512, and the
         * last one ends exactly at the buffer end.
         */
        private const val BUFFER_SIZE = SEG_SIZE + SEG_STEP * (NUM_SEGS - 1)  // 1024
        private const val LP_HZ      = 0.70
        private const val HP_HZ      = 0.05
        private const val HANN_CORR  = 8.0 / 3.0
    }
}
