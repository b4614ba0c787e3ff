package se.calbevan.buoy

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import se.calbevan.buoy.databinding.ActivityMainBinding

/**
 * Huvudskärmen: inställningar i "calbevan_config", start och stopp av WaveService.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private val prefs by lazy { getSharedPreferences("calbevan_config", Context.MODE_PRIVATE) }
    private var serviceRunning = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        loadSettings()
        binding.switchMppt.setOnCheckedChangeListener { _, on -> showMpptFields(on) }
        binding.rgNetworkMode.setOnCheckedChangeListener { _, id -> showNetworkHint(id) }
        binding.btnSave.setOnClickListener { saveSettings() }
        binding.btnStartStop.setOnClickListener { toggleService() }
        binding.btnBatteryOptimization.setOnClickListener { requestBatteryExemption() }
        requestMissingPermissions()
    }

    override fun onResume() {
        super.onResume()
        showServiceStatus(WaveService.isRunning)
    }

    private fun loadSettings() = with(binding) {
        etServerUrl.setText(prefs.getString("server_url", ""))
        etApiKey.setText(prefs.getString("api_key", ""))
        etDeviceId.setText(prefs.getString("device_id", "calbevan-1"))
        etMpptName.setText(prefs.getString("mppt_name", ""))
        etMpptKey.setText(prefs.getString("mppt_key", ""))
        val mppt = prefs.getBoolean("mppt_enabled", false)
        switchMppt.isChecked = mppt
        showMpptFields(mppt)
        rgNetworkMode.check(when (prefs.getString("network_mode", "auto")) {
            "lte" -> R.id.rbNetworkLte
            "wifi" -> R.id.rbNetworkWifi
            else -> R.id.rbNetworkAuto
        })
        showNetworkHint(rgNetworkMode.checkedRadioButtonId)
    }

    private fun saveSettings() = with(binding) {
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
        if (serviceRunning) stopService(intent) else startForegroundService(intent)
        showServiceStatus(!serviceRunning)
    }

    private fun showServiceStatus(running: Boolean) {
        serviceRunning = running
        binding.btnStartStop.text = if (running) "Stoppa mätning" else "Starta mätning"
        binding.tvServiceStatus.text = if (running) "Mätningen körs" else "Tjänsten är stoppad"
    }

    private fun requestBatteryExemption() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (pm.isIgnoringBatteryOptimizations(packageName)) {
            Toast.makeText(this, "Appen är redan undantagen från batterioptimering", Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
    }

    private fun requestMissingPermissions() {
        val wanted = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            wanted += listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) wanted += Manifest.permission.POST_NOTIFICATIONS
        val missing = wanted.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
    }
}
