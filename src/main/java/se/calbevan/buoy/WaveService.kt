/*
 * Foreground service that runs the wave measurement and uploads each result together with phone
 * and charger context. onCreate goes to the foreground first and reads network_mode and
 * mppt_enabled once. It then optionally requests a cellular network, starts a background BLE scan,
 * and starts WaveSensor with upload as its callback. Charger readings reach upload through the
 * companion's mpptDataRef and lastMpptReceivedMs, which are not written in this class, and a
 * reading is attached only while it is fresh. onDestroy releases the sensor, the scan and the
 * network request, and isRunning lets MainActivity show the service state.
 */
package se.calbevan.buoy

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.telephony.TelephonyManager
import android.util.Log
import java.util.concurrent.atomic.AtomicReference

/**
 * Förgrundstjänst som mäter vågor med WaveSensor och skickar varje resultat via ApiClient,
 * med batteri, signal, position, senaste MPPT-avläsning och valt nätverk.
 */
class WaveService : Service() {

    companion object {
        private const val TAG = "WaveService"
        private const val CHANNEL_ID = "calbevan_wave"
        private const val NOTIFICATION_ID = 1
        // En MPPT-avläsning äldre än så skickas inte med
        const val MPPT_MAX_AGE_MS = 5 * 60_000L
        /**
         * Latest decoded charger reading, shared across threads. upload reads it together with
         * lastMpptReceivedMs to judge its age.
         */
        val mpptDataRef = AtomicReference<MpptManager.MpptData?>(null)
        @Volatile var lastMpptReceivedMs = 0L
        /**
         * Volatile because MainActivity reads it on resume. It is set true before anything else in
         * onCreate and false near the end of onDestroy.
         */
        @Volatile var isRunning = false
    }

    private lateinit var waveSensor: WaveSensor
    private lateinit var apiClient: ApiClient
    /**
     * Written by the network callback on another thread and read in upload, hence volatile. Null
     * means no cellular network has been granted yet, or it was lost.
     */
    @Volatile private var cellularNetwork: Network? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var scanner: BluetoothLeScanner? = null
    private var scanIntent: PendingIntent? = null

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        // Goes first because a service started with startForegroundService must call
        // startForeground promptly.
        startInForeground()
        val prefs = getSharedPreferences("calbevan_config", Context.MODE_PRIVATE)
        // Read once, so a changed setting applies only after the service is restarted.
        val networkMode = prefs.getString("network_mode", "auto") ?: "auto"
        if (networkMode == "lte") requestCellularNetwork()
        if (prefs.getBoolean("mppt_enabled", false)) startMpptScan()
        apiClient = ApiClient(this)
        waveSensor = WaveSensor(this)
        // upload runs on whatever thread WaveSensor uses for its callback.
        waveSensor.start { result -> upload(result, networkMode) }
        Log.d(TAG, "Mätning startad (nätverk=$networkMode)")
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; onCreate then reads
     * the settings again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    @SuppressLint("MissingPermission")
    override fun onDestroy() {
        // Each later resource is released only if it was set up: scanIntent is set only after a
        // successful startScan, and networkCallback only in LTE mode.
        waveSensor.stop()
        // A SecurityException from stopScan is logged rather than thrown, so the rest of onDestroy
        // still runs.
        scanIntent?.let { pi -> try { scanner?.stopScan(pi) } catch (e: SecurityException) { Log.w(TAG, "stopScan: ${e.message}") } }
        networkCallback?.let { (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) }
        isRunning = false
        Log.d(TAG, "Mätning stoppad")
        super.onDestroy()
    }

    private fun startInForeground() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists leaves it in place. Low importance shows the
        // notification without sound.
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Vågmätning", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Calbevan")
            .setContentText("Mäter vågor")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Location type is declared only when location permission is granted, since newer
            // Android versions refuse a location-type foreground service without it.
            val type = if (hasLocationPermission())
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            startForeground(NOTIFICATION_ID, notification, type)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun upload(result: WaveSensor.WaveResult, networkMode: String) {
        // Registering a null receiver returns the sticky battery broadcast without registering
        // anything.
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // charging is null when no battery intent came back; otherwise it is true for charging or
        // full.
        val charging = battery?.let {
            status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        }
        // CURRENT_NOW is in microamperes, and Int.MIN_VALUE marks it as unsupported and is sent as
        // null. For example, -450000 µA is sent as -450 mA.
        val currentUa = (getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
            .getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
        val mppt = mpptDataRef.get()
            ?.takeIf { System.currentTimeMillis() - lastMpptReceivedMs <= MPPT_MAX_AGE_MS }
        // batteryPct scales level to 0..100: level 45 of scale 50 gives 90.0, and a missing level
        // or scale gives null.
        apiClient.send(
            result,
            batteryPct = if (level >= 0 && scale > 0) level * 100f / scale else null,
            signalStrength = signalLevel(),
            isCharging = charging,
            location = lastLocation(),
            mpptData = mppt,
            cellularNetwork = cellularNetwork,
            networkMode = networkMode,
            phoneCurrentMa = currentUa.takeIf { it != Int.MIN_VALUE }?.div(1000)
        )
    }

    /**
     * Signal level needs API 28. Older versions or a SecurityException give null rather than
     * failing the upload.
     */
    private fun signalLevel(): Int? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).signalStrength?.level
        else null
    } catch (e: SecurityException) { null }

    private fun hasLocationPermission() =
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    private fun lastLocation(): Location? {
        if (!hasLocationPermission()) return null
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Takes the newest last-known fix across all enabled providers, or null if there is none;
        // no fresh fix is requested.
        return lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }

    private fun requestCellularNetwork() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Keeps cellularNetwork pointing at the granted cellular network; onLost clears it only if
        // the lost network is the current one.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { cellularNetwork = network }
            override fun onLost(network: Network) { if (cellularNetwork == network) cellularNetwork = null }
        }
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
        // The request stays active until onDestroy unregisters the callback. The network itself is
        // passed to ApiClient and is not bound to the process.
        cm.requestNetwork(request, callback)
        networkCallback = callback
    }

    /** BLE-skanning i bakgrunden; träffarna levereras till MpptScanReceiver. */
    @SuppressLint("MissingPermission")
    private fun startMpptScan() {
        // With no adapter or no LE scanner, scanner stays null and the scan is skipped.
        scanner = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.bluetoothLeScanner
        val s = scanner ?: run { Log.w(TAG, "BLE ej tillgängligt"); return }
        val intent = Intent(this, MpptScanReceiver::class.java).setAction(MpptScanReceiver.ACTION)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and FLAG_MUTABLE lets
        // the system add the scan results as extras.
        val pi = PendingIntent.getBroadcast(this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        // Empty data with the manufacturer id matches any advert that carries that id, whatever
        // its payload.
        val filter = ScanFilter.Builder().setManufacturerData(MpptManager.VICTRON_MANUFACTURER_ID, ByteArray(0)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build()
        try {
            // Results come to MpptScanReceiver through the PendingIntent rather than to a callback
            // object. scanIntent is recorded only on success, so onDestroy stops only a scan that
            // actually started.
            s.startScan(listOf(filter), settings, pi)
            scanIntent = pi
        } catch (e: SecurityException) {
            Log.w(TAG, "BLE-skanning ej tillåten: ${e.message}")
        }
    }
}
