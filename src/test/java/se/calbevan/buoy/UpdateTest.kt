/*
 * Drives the app's self-update flow end to end under Robolectric: a mock HTTP server answers first
 * the version query and then the APK download. The tests then read the activity's status text, the
 * recorded requests, the cached file and the package installer's sessions. pressCheckUpdate must
 * run before any of those assertions, because it queues both responses, writes the config and
 * waits for the flow to settle. A separate test calls InstallResultReceiver directly to check
 * which install status launches the confirmation screen.
 */
package se.calbevan.buoy

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import se.calbevan.buoy.databinding.ActivityMainBinding
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Deterministic content, so a byte-for-byte compare catches truncation or reordering; values
     * wrap into a byte, e.g. index 40 gives 280, stored as 24.
     */
    private val apkBytes = ByteArray(3000) { (it * 7).toByte() }

    @After
    fun stop() = server.shutdown()

    private fun pressCheckUpdate(latest: String): ActivityMainBinding {
        // MockWebServer serves queued responses in order, so the version JSON answers the first
        // request and the APK bytes answer the second.
        server.enqueue(MockResponse().setBody("""{"version":"$latest","path":"/api/v1/apk/calbevan-$latest.apk"}"""))
        server.enqueue(MockResponse().setBody(Buffer().write(apkBytes)))
        // commit() writes synchronously, so the activity created next already reads the mock
        // server's URL and the key.
        app.getSharedPreferences("calbevan_config", Context.MODE_PRIVATE).edit()
            .putString("server_url", server.url("/").toString()).putString("api_key", "hemlig").commit()
        val ui = Robolectric.buildActivity(MainActivity::class.java).setup().get().screen()
        ui.btnCheckUpdate.performClick()
        // The check runs off the main thread, so the loop sleeps and idles the main looper to let
        // posted UI updates land. It stops once the status no longer starts with Söker or Laddar,
        // or after ten seconds.
        val deadline = System.currentTimeMillis() + 10_000
        while (ui.tvUpdateStatus.text.matches(Regex("(Söker|Laddar).*")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return ui
    }

    @Test
    fun newerVersionIsDownloadedAndInstalled() {
        val ui = pressCheckUpdate("1.1")
        assertEquals("Installerar 1.1…", ui.tvUpdateStatus.text.toString())
        assertEquals("/api/v1/apk/latest", server.takeRequest().path)
        val download = server.takeRequest()
        assertEquals("/api/v1/apk/calbevan-1.1.apk", download.path)
        assertEquals("hemlig", download.getHeader("X-API-Key"))
        assertArrayEquals(apkBytes, File(app.cacheDir, "update.apk").readBytes())

        val session = app.packageManager.packageInstaller.allSessions.single()
        shadowOf(app.packageManager.packageInstaller).setSessionSucceeds(session.sessionId)
        shadowOf(Looper.getMainLooper()).idle()
        // The shadow sends the committed session's IntentSender, which reaches InstallResultReceiver
        assertTrue(ShadowLog.getLogsForTag("InstallResultReceiver").isNotEmpty())
    }

    @Test
    fun sameVersionIsUpToDate() {
        val ui = pressCheckUpdate("1.0")
        assertEquals("Senaste version är installerad (1.0)", ui.tvUpdateStatus.text.toString())
        // One request means the version answer alone decided the outcome and no download followed.
        assertEquals(1, server.requestCount)
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test
    fun installResultStartsConfirmationOnlyWhenUserMustAct() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        InstallResultReceiver().onReceive(app, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        assertNull(shadowOf(app).nextStartedActivity)

        InstallResultReceiver().onReceive(app, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
    }
}
