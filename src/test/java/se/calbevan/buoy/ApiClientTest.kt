/*
 * Robolectric tests of ApiClient against a MockWebServer: a direct send, buffering when sending
 * fails, and how the buffered backlog is flushed. configure writes the preference keys the
 * settings screen uses, which is where ApiClient reads its URL, key and device id. BufferStore is
 * inspected directly to see what was kept.
 */
package se.calbevan.buoy

import android.content.Context
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Only the height varies; it lands in wave_height_hs, which the tests use to tell records
     * apart.
     */
    private fun wave(hs: Double) = WaveSensor.WaveResult(hs, 8.0, 6.5, 270.0, true)

    private fun configure(url: String) {
        app.getSharedPreferences("calbevan_config", Context.MODE_PRIVATE).edit()
            .putString("server_url", url).putString("api_key", "hemlig")
            .putString("device_id", "boj-7").commit()
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun postsRecordWithKeyHeader() {
        server.enqueue(MockResponse().setResponseCode(201))
        configure(server.url("/").toString())

        ApiClient(app).send(wave(1.5), batteryPct = 80f, signalStrength = 3, isCharging = true)

        val req = server.takeRequest()
        assertEquals("POST", req.method)
        assertEquals("/api/v1/data", req.path)
        assertEquals("hemlig", req.getHeader("X-API-Key"))
        val body = JsonParser.parseString(req.body.readUtf8()).asJsonObject
        assertEquals("boj-7", body["device_id"].asString)
        assertEquals(1.5, body["wave_height_hs"].asDouble, 0.0)
        assertEquals(8.0, body["wave_period"].asDouble, 0.0)
        assertEquals(80f, body["battery_pct"].asFloat)
        // A 201 response leaves nothing in the buffer.
        assertEquals(0, BufferStore(app).loadAll().size)
    }

    @Test
    fun unsentRecordsAreBufferedAndDeliveredFirstNextTime() {
        // With an empty URL there is nowhere to send, so the record goes straight to the buffer.
        configure("")
        ApiClient(app).send(wave(1.0), null, null)
        assertEquals(1, BufferStore(app).loadAll().size)

        // Two 500 responses: one for the buffered record and one for the new record, so both end
        // up buffered.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setResponseCode(500))
        configure(server.url("/").toString())
        ApiClient(app).send(wave(2.0), null, null)
        assertEquals(2, BufferStore(app).loadAll().size)
        server.takeRequest(); server.takeRequest()

        // Three successes let the backlog go out oldest first, followed by the new record: heights
        // 1.0, 2.0, 3.0 in that order.
        repeat(3) { server.enqueue(MockResponse().setResponseCode(201)) }
        ApiClient(app).send(wave(3.0), null, null)
        val sent = List(3) {
            JsonParser.parseString(server.takeRequest().body.readUtf8()).asJsonObject["wave_height_hs"].asDouble
        }
        assertEquals(listOf(1.0, 2.0, 3.0), sent)
        assertEquals(0, BufferStore(app).loadAll().size)
    }

    @Test
    fun unreachableServerStopsTheFlushAtTheFirstFailure() {
        repeat(3) { BufferStore(app).save("{\"n\":$it}") }
        repeat(8) { server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)) }
        configure(server.url("/").toString())

        ApiClient(app).send(wave(1.0), null, null)

        // Only two requests reach the server. The three old records stay in order, and the new
        // record is added after them, giving four.
        assertEquals(2, server.requestCount)
        assertEquals(4, BufferStore(app).loadAll().size)
        assertEquals(listOf("{\"n\":0}", "{\"n\":1}", "{\"n\":2}"), BufferStore(app).loadAll().take(3).map { it.second })
    }
}
