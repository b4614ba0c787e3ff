package se.calbevan.buoy

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.net.Network
import android.util.Log
import com.google.gson.Gson
import java.io.IOException
import java.time.Instant
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Skickar sensordata till Vågboj-servern via HTTP.
 *
 * Vid nätverksfel buffras datan lokalt i BufferStore
 * och försöks skickas igen vid nästa anrop till send.
 *
 * Konfiguration (server-URL, API-nyckel, device-ID) läses från
 * SharedPreferences "calbevan_config".
 */
class ApiClient(private val context: Context) {

    companion object {
        private const val TAG = "ApiClient"
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }

    private fun buildHttp(network: Network?): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
        // A null network leaves OkHttp's default socket factory in place.
        network?.socketFactory?.let { builder.socketFactory(it) }
        return builder.build()
    }
    private val prefs: SharedPreferences =
        context.getSharedPreferences("calbevan_config", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val buffer = BufferStore(context)

    data class Payload(
        val device_id: String,
        val timestamp: String,
        val wave_height_hs: Double,
        val wave_period: Double,
        val wave_period_tm02: Double? = null,
        val wave_direction: Double,
        val battery_pct: Float?,
        val signal_strength: Int?,
        val is_charging: Boolean? = null,
        val apk_version: String? = null,
        val latitude: Double? = null,
        val longitude: Double? = null,
        // MPPT-data (null om MPPT-data saknas)
        val mppt_battery_voltage: Float? = null,
        val mppt_battery_current: Float? = null,
        val mppt_solar_power: Int? = null,
        val mppt_charge_state: String? = null,
        val mppt_yield_today: Float? = null,
        val mppt_external_load: Float? = null,
        val network_mode: String? = null,
        val phone_current_ma: Int? = null,
        val adb_port: Int? = null
    )

    /**
     * Försöker skicka data. Vid misslyckande buffras det.
     * Det angivna nätverket (cellularNetwork) används för den nya posten om det finns.
     * Försöker först tömma bufferten om en server-URL är konfigurerad.
     */
    fun send(
        waveResult: WaveSensor.WaveResult,
        batteryPct: Float?,
        signalStrength: Int?,
        isCharging: Boolean? = null,
        location: Location? = null,
        mpptData: MpptManager.MpptData? = null,
        cellularNetwork: Network? = null,
        networkMode: String? = null,
        phoneCurrentMa: Int? = null,
        adbPort: Int? = null
    ) {
        // The version is null if the package lookup fails.
        val apkVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (_: Exception) { null }

        val serverUrl  = prefs.getString("server_url", "") ?: ""
        val apiKey     = prefs.getString("api_key", "") ?: ""
        // The fallback "calbevan-1" is used when the key is missing or stored as null.
        val deviceId   = prefs.getString("device_id", "calbevan-1") ?: "calbevan-1"

        // The timestamp is taken when send is called. A buffered record keeps the JSON built here,
        // so it keeps its original time.
        val payload = Payload(
            device_id        = deviceId,
            timestamp        = Instant.now().toString(),
            wave_height_hs   = waveResult.waveHeightHs,
            wave_period      = waveResult.wavePeriod,
            wave_period_tm02 = waveResult.wavePeriodTm02,
            wave_direction   = waveResult.waveDirection,
            battery_pct      = batteryPct,
            signal_strength  = signalStrength,
            is_charging      = isCharging,
            apk_version      = apkVersion,
            latitude         = location?.latitude,
            longitude        = location?.longitude,
            mppt_battery_voltage = mpptData?.batteryVoltage,
            mppt_battery_current = mpptData?.batteryCurrent,
            mppt_solar_power     = mpptData?.solarPower,
            mppt_charge_state    = mpptData?.chargeState,
            mppt_yield_today     = mpptData?.yieldToday,
            mppt_external_load   = mpptData?.externalLoad,
            network_mode         = networkMode,
            phone_current_ma     = phoneCurrentMa,
            adb_port             = adbPort?.takeIf { it > 0 }
        )

        // Töm buffert först (om möjligt) via standardnätverket
        flushBuffer(serverUrl, apiKey)

        // With a blank URL the flush returns at once too, so the buffer only grows until a URL is
        // configured.
        if (serverUrl.isBlank()) {
            Log.w(TAG, "Ingen server URL konfigurerad – buffrar lokalt")
            buffer.save(gson.toJson(payload))
            return
        }

        // Only the new record uses cellularNetwork. The flush above passes no network, so buffered
        // records go over the default network.
        val success = postToServer(serverUrl, apiKey, gson.toJson(payload), cellularNetwork)
        // A non-2xx reply or an IOException both end up here, and the record is buffered.
        if (!success) {
            buffer.save(gson.toJson(payload))
        }
    }

    /** Skickar en POST-request. Returnerar true vid lyckad leverans. */
    private fun postToServer(
        url: String,
        apiKey: String,
        json: String,
        network: Network? = null
    ): Boolean {
        // Trailing slashes are trimmed so that a URL ending in "/" or "//" gives a single slash
        // before "api".
        val endpoint = url.trimEnd('/') + "/api/v1/data"
        val body = json.toRequestBody(JSON)

        val requestBuilder = Request.Builder()
            .url(endpoint)
            .post(body)

        // The header is sent only for a non-blank key.
        if (apiKey.isNotBlank()) {
            requestBuilder.addHeader("X-API-Key", apiKey)
        }

        // Only IOException becomes false. Other exceptions from execute reach the caller.
        return try {
            // A new client is built for each request so that it can use the given network's
            // sockets.
            val response = buildHttp(network).newCall(requestBuilder.build()).execute()
            response.use {
                if (it.isSuccessful) {
                    Log.d(TAG, "Skickat OK: $endpoint")
                    true
                } else {
                    Log.w(TAG, "Server svarade ${it.code}: $endpoint")
                    false
                }
            }
        } catch (e: IOException) {
            Log.w(TAG, "Nätverksfel: ${e.message}")
            false
        }
    }

    /**
     * Skickar alla buffrade poster i ordning. Vid misslyckande lämnas de kvar
     * och försöks igen nästa gång.
     */
    private fun flushBuffer(
        serverUrl: String,
        apiKey: String,
        network: Network? = null
    ) {
        if (serverUrl.isBlank()) return
        val pending = buffer.loadAll()
        if (pending.isEmpty()) return

        Log.d(TAG, "Försöker skicka ${pending.size} buffrade poster")
        // Only the IDs of accepted records are collected, and they are deleted in one call after
        // the loop. Failed records stay in the buffer for the next send.
        val sent = mutableListOf<Long>()
        // The first failed post stops the loop, so an unreachable server costs one timeout and the
        // records keep their order.
        for ((id, json) in pending) {
            if (postToServer(serverUrl, apiKey, json, network)) {
                sent.add(id)
            } else break
        }
        if (sent.isNotEmpty()) {
            buffer.delete(sent)
            Log.d(TAG, "Rensade ${sent.size} poster från buffert")
        }
    }
}
