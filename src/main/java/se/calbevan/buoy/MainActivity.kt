/*
 * Settings screen for the buoy. It loads and saves the calbevan_config preferences, starts or
 * stops WaveService, and offers tools for a BLE charger and for app updates. onCreate fills the
 * form from preferences and wires every button. saveSettings writes the same keys back, and
 * WaveService reads them only in its onCreate, so changes take effect on the service's next start.
 * The charger scan and the live view share one MpptManager and the main-thread handler, and onStop
 * ends both. The update check runs on a plain thread: it fetches JSON and an APK over HTTP using
 * the stored URL and key, then commits a PackageInstaller session.
 */
package se.calbevan.buoy

import android.Manifest
import android.app.AlertDialog
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import se.calbevan.buoy.databinding.ActivityMainBinding

/**
 * Huvudskärmen: inställningar i "calbevan_config", start och stopp av WaveService.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * This is also the delay for the postDelayed in scanForChargers: when it expires the scan
         * stops and the pick list opens, so 10 s of listening precede the dialog.
         */
        private const val MPPT_SCAN_MS = 10_000L // så länge "Sök laddare" lyssnar
    }

    private lateinit var binding: ActivityMainBinding
    private val prefs by lazy { getSharedPreferences("calbevan_config", Context.MODE_PRIVATE) }
    /**
     * Mirrors what the screen shows rather than the service itself. It is set from
     * WaveService.isRunning on resume and flipped by toggleService without waiting for the service
     * to actually start or stop.
     */
    private var serviceRunning = false
    /**
     * Built lazily on first use; because onStop always calls it, the first stop builds it if
     * nothing else has.
     */
    private val mppt by lazy { MpptManager(this) }
    /**
     * Main-looper handler that holds the delayed end of a charger scan, so onStop can drop it with
     * removeCallbacksAndMessages(null).
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True between startMpptLive and stopMpptLive; it decides what the live button and onStop do.
     */
    private var mpptLive = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Settings load before the listeners are attached, so setting the switch and radio group
        // here does not go through them; loadSettings calls showMpptFields and showNetworkHint
        // itself instead.
        loadSettings()
        binding.switchMppt.setOnCheckedChangeListener { _, on -> showMpptFields(on) }
        binding.rgNetworkMode.setOnCheckedChangeListener { _, id -> showNetworkHint(id) }
        binding.btnSave.setOnClickListener { saveSettings() }
        binding.btnStartStop.setOnClickListener { toggleService() }
        binding.btnBatteryOptimization.setOnClickListener { requestBatteryExemption() }
        binding.btnCheckUpdate.setOnClickListener { checkForUpdate() }
        binding.btnScanMppt.setOnClickListener { scanForChargers() }
        binding.btnMpptLive.setOnClickListener { if (mpptLive) stopMpptLive() else startMpptLive() }
        // Asks for whichever location, BLE and notification permissions are still missing, once
        // per creation of the screen.
        requestMissingPermissions()
    }

    override fun onResume() {
        super.onResume()
        // Resyncs the button with the service's static flag, which can change while the screen is
        // away.
        showServiceStatus(WaveService.isRunning)
    }

    override fun onStop() {
        // En pågående sökning stoppas också, så att dess dialog inte visas över en stängd skärm
        handler.removeCallbacksAndMessages(null)
        // A live view ends through stopMpptLive, so the flag and button text reset as well;
        // otherwise only a pending charger scan is stopped.
        if (mpptLive) stopMpptLive() else mppt.stopScan()
        super.onStop()
    }

    private fun loadSettings() = with(binding) {
        etServerUrl.setText(prefs.getString("server_url", ""))
        etApiKey.setText(prefs.getString("api_key", ""))
        // Until the user saves another value, a fresh install shows device id calbevan-1.
        etDeviceId.setText(prefs.getString("device_id", "calbevan-1"))
        etMpptName.setText(prefs.getString("mppt_name", ""))
        etMpptKey.setText(prefs.getString("mppt_key", ""))
        val mppt = prefs.getBoolean("mppt_enabled", false)
        switchMppt.isChecked = mppt
        showMpptFields(mppt)
        // Any unknown or missing network_mode selects the Auto button, which saveSettings writes
        // back as auto.
        rgNetworkMode.check(when (prefs.getString("network_mode", "auto")) {
            "lte" -> R.id.rbNetworkLte
            "wifi" -> R.id.rbNetworkWifi
            else -> R.id.rbNetworkAuto
        })
        showNetworkHint(rgNetworkMode.checkedRadioButtonId)
    }

    private fun saveSettings() = with(binding) {
        // Every text field is trimmed first, so leading or trailing spaces are never stored.
        prefs.edit()
            .putString("server_url", etServerUrl.text.toString().trim())
            .putString("api_key", etApiKey.text.toString().trim())
            .putString("device_id", etDeviceId.text.toString().trim())
            .putString("mppt_name", etMpptName.text.toString().trim())
            .putString("mppt_key", etMpptKey.text.toString().trim())
            .putBoolean("mppt_enabled", switchMppt.isChecked)
            .putString("network_mode", when (rgNetworkMode.checkedRadioButtonId) {
                R.id.rbNetworkLte -> "lte"
                R.id.rbNetworkWifi -> "wifi"
                else -> "auto"
            })
            .apply()
        Toast.makeText(this@MainActivity, "Inställningar sparade", Toast.LENGTH_SHORT).show()
    }

    private fun showMpptFields(on: Boolean) {
        // GONE rather than INVISIBLE, so the hidden fields take no space in the layout.
        val v = if (on) View.VISIBLE else View.GONE
        binding.tilMpptName.visibility = v
        binding.tilMpptKey.visibility = v
    }

    private fun showNetworkHint(checkedId: Int) {
        binding.tvNetworkHint.text = when (checkedId) {
            R.id.rbNetworkLte -> "LTE: uppladdningen går via mobilnätet även när Wi-Fi är uppe"
            R.id.rbNetworkWifi -> "Wi-Fi: uppladdningen går via telefonens standardnätverk"
            else -> "Auto: telefonen väljer nätverk själv"
        }
    }

    private fun toggleService() {
        val intent = Intent(this, WaveService::class.java)
        // startForegroundService obliges the service to call startForeground promptly, which
        // WaveService does at the start of its onCreate.
        if (serviceRunning) stopService(intent) else startForegroundService(intent)
        // The status flips from the old flag straight away; nothing confirms that the service
        // really started or stopped.
        showServiceStatus(!serviceRunning)
    }

    private fun showServiceStatus(running: Boolean) {
        serviceRunning = running
        binding.btnStartStop.text = if (running) "Stoppa mätning" else "Starta mätning"
        binding.tvServiceStatus.text = if (running) "Mätningen körs" else "Tjänsten är stoppad"
    }

    private fun requestBatteryExemption() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // When the app is already exempt, no settings screen opens and the toast is the only
        // feedback.
        if (pm.isIgnoringBatteryOptimizations(packageName)) {
            Toast.makeText(this, "Appen är redan undantagen från batterioptimering", Toast.LENGTH_SHORT).show()
            return
        }
        // The package: URI makes the system dialog ask about this app only.
        startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
    }

    private fun requestMissingPermissions() {
        val wanted = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist from Android 12. Before that, BLE scanning
        // depends on the location permissions, which are requested on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            wanted += listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        }
        // POST_NOTIFICATIONS exists from Android 13 and is needed there for the service's
        // notification to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) wanted += Manifest.permission.POST_NOTIFICATIONS
        val missing = wanted.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // An empty list makes no request; request code 1 is only passed along.
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
    }

    /** Sant om BLE är påslaget och skanning tillåten; annars sägs det i tvMpptStatus. */
    private fun bleReady(): Boolean {
        val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // Checks the same permission split as requestMissingPermissions: BLUETOOTH_SCAN from
        // Android 12, fine location before that.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            Manifest.permission.BLUETOOTH_SCAN else Manifest.permission.ACCESS_FINE_LOCATION
        // The when either writes a reason and falls through to false, or returns true from inside
        // the expression and leaves the status text unchanged.
        binding.tvMpptStatus.text = when {
            adapter == null || !adapter.isEnabled -> "Bluetooth är avstängt"
            checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED -> "BLE-skanning är inte tillåten"
            else -> return true
        }
        return false
    }

    private fun scanForChargers() {
        if (!bleReady()) return
        // Keyed by address so a charger that advertises many times counts once, and ordered by
        // insertion so the dialog lists chargers in the order they were found.
        val found = linkedMapOf<String, String>() // adress → namn
        binding.tvMpptStatus.text = "Söker efter laddare…"
        mppt.scanForDevices { name, address ->
            runOnUiThread {
                // put returns null only for a new address; for example, three adverts from one
                // charger leave the count at 1.
                if (found.put(address, name) == null) binding.tvMpptStatus.text = "Söker… ${found.size} hittade"
            }
        }
        // After MPPT_SCAN_MS the scan stops and a pick list appears if anything was found.
        // Choosing an entry fills only the name field, not the key.
        handler.postDelayed({
            mppt.stopScan()
            binding.tvMpptStatus.text = "Hittade ${found.size} laddare"
            if (found.isEmpty()) return@postDelayed
            val chargers = found.entries.toList()
            AlertDialog.Builder(this)
                .setTitle("Välj laddare")
                .setItems(chargers.map { "${it.value} (${it.key})" }.toTypedArray()) { _, i ->
                    binding.etMpptName.setText(chargers[i].value)
                }
                .show()
        }, MPPT_SCAN_MS)
    }

    private fun startMpptLive() {
        // The key is parsed before any Bluetooth check, so a malformed key stops here. A
        // NumberFormatException from setEncryptionKey is reported as an invalid 32-hex-character
        // key.
        try {
            mppt.setEncryptionKey(binding.etMpptKey.text.toString().trim())
        } catch (e: NumberFormatException) {
            binding.tvMpptStatus.text = "Ogiltig MPPT-nyckel (32 hex-tecken)"
            return
        }
        if (!bleReady()) return
        // A blank name is passed to startScan as null rather than as an empty string.
        mppt.startScan(binding.etMpptName.text.toString().trim().ifEmpty { null }) { d ->
            runOnUiThread {
                // With a dot-decimal locale, 12.87 V, 2.5 A and 120 W give a first line of "12.87
                // V  2.5 A  PV 120 W"; the second line holds state, today's yield and load.
                binding.tvMpptLiveData.text = "%.2f V  %.1f A  PV %d W\n%s  idag %.2f kWh  last %.1f A".format(
                    d.batteryVoltage, d.batteryCurrent, d.solarPower, d.chargeState, d.yieldToday, d.externalLoad)
            }
        }
        // The flag and button change only after the key and BLE checks have passed and the scan
        // has been started.
        mpptLive = true
        binding.btnMpptLive.text = "Stoppa livedata"
        binding.tvMpptStatus.text = "Lyssnar efter laddaren…"
    }

    private fun stopMpptLive() {
        mppt.stopScan()
        mpptLive = false
        binding.btnMpptLive.text = "Visa livedata"
        binding.tvMpptStatus.text = "Livedata stoppad"
    }

    /** Frågar servern efter senaste APK; en nyare version laddas ner och installeras. */
    private fun checkForUpdate() {
        // Trailing slashes are stripped so that a stored URL ending in / still joins
        // api/v1/apk/latest with a single slash.
        val serverUrl = (prefs.getString("server_url", "") ?: "").trim().trimEnd('/')
        val apiKey = prefs.getString("api_key", "") ?: ""
        if (serverUrl.isBlank()) { binding.tvUpdateStatus.text = "Ingen server-URL konfigurerad"; return }
        // A missing versionName counts as 0, so any server version with a positive part is treated
        // as newer.
        val installed = packageManager.getPackageInfo(packageName, 0).versionName ?: "0"
        binding.tvUpdateStatus.text = "Söker uppdatering…"
        // Network and file work run off the main thread; each UI change is posted back with
        // runOnUiThread.
        Thread {
            val status = try {
                // Expects a JSON object with a version string and a path, which is appended to the
                // server URL to download the APK.
                val latest = JsonParser.parseString(httpGet("$serverUrl/api/v1/apk/latest", apiKey).decodeToString()).asJsonObject
                val version = latest["version"].asString
                if (!isNewer(version, installed)) {
                    "Senaste version är installerad ($installed)"
                } else {
                    runOnUiThread { binding.tvUpdateStatus.text = "Laddar ner $version…" }
                    // Written to the cache as update.apk, replacing any earlier download.
                    val apk = File(cacheDir, "update.apk").apply { writeBytes(httpGet(serverUrl + latest["path"].asString, apiKey)) }
                    install(apk)
                    "Installerar $version…"
                }
            } catch (e: Exception) {
                "Uppdatering misslyckades: ${e.message}"
            }
            // Every outcome, including a parse, download or install failure, ends as one status
            // text on the UI thread.
            runOnUiThread { binding.tvUpdateStatus.text = status }
        }.start()
    }

    private fun httpGet(url: String, apiKey: String): ByteArray {
        val request = Request.Builder().url(url)
        // The key header is sent only when a non-blank key is configured.
        if (apiKey.isNotBlank()) request.addHeader("X-API-Key", apiKey)
        // use closes the response whether the body is read or an exception is thrown.
        OkHttpClient().newCall(request.build()).execute().use {
            // A non-2xx code becomes an IOException, so checkForUpdate shows that code in its
            // failure text.
            if (!it.isSuccessful) throw IOException("servern svarade ${it.code}")
            return it.body!!.bytes()
        }
    }

    private fun isNewer(remote: String, installed: String): Boolean {
        // Versions compare part by part as integers; non-numeric and missing parts count as 0. So
        // 1.10 beats 1.9 (10 > 9), 1.2 equals 1.2.0, and 1.2-beta against 1.1 gives 0 − 1 in the
        // second part, so it is not newer.
        val r = remote.split('.').map { it.toIntOrNull() ?: 0 }
        val l = installed.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(r.size, l.size)) {
            val d = r.getOrElse(i) { 0 } - l.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        // Equal in every part means not newer, so the installed version is never downloaded again.
        return false
    }

    /** Tyst installation via PackageInstaller; resultatet går till InstallResultReceiver. */
    private fun install(apk: File) {
        val installer = packageManager.packageInstaller
        // MODE_FULL_INSTALL replaces the whole app with the APK written into the session.
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(sessionId).use { session ->
            session.openWrite("update.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            // Using sessionId as the request code keeps each session's PendingIntent separate.
            // FLAG_MUTABLE lets the installer add its result extras to the broadcast.
            val result = PendingIntent.getBroadcast(this, sessionId,
                Intent(this, InstallResultReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            // commit hands the session to the system; the outcome arrives later as a broadcast to
            // InstallResultReceiver, not as a return value here.
            session.commit(result.intentSender)
        }
    }
}
