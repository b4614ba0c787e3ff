/*
 * Handles the status broadcast that PackageInstaller sends after a session commit. Success and
 * failure are only logged, while a request for user action starts the confirmation activity
 * carried in the intent.
 */
package se.calbevan.buoy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

/**
 * Tar emot resultat från PackageInstaller efter en tyst installation.
 *
 * Hanterar tre fall:
 *   STATUS_SUCCESS          → loggar framgång
 *   övriga statuskoder      → loggar fel med felmeddelande
 *   STATUS_PENDING_USER_ACTION → visar systemets installationsdialog som fallback
 */
class InstallResultReceiver : BroadcastReceiver() {

    companion object { private const val TAG = "InstallResultReceiver" }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing status reads as -1, which matches no named case and is logged as a failure by
        // the else branch.
        val status  = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""

        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                Log.d(TAG, "✅ Tyst installation lyckades – appen startar om")
            }

            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Visa systemets installationsdialog som fallback.
                Log.w(TAG, "⚠️  Enheten kräver användarinteraktion – försöker visa dialog")
                val confirmIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // With no confirmation intent, the pending install stays unresolved and only the
                // warning is logged.
                if (confirmIntent != null) {
                    // A receiver has no activity task of its own, so NEW_TASK is needed for
                    // startActivity to succeed from this context.
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        context.startActivity(confirmIntent)
                    } catch (e: Exception) {
                        Log.e(TAG, "Kunde inte starta install-dialog: ${e.message}")
                    }
                }
            }

            else -> {
                Log.e(TAG, "❌ Installation misslyckades: status=$status msg=$message")
            }
        }
    }
}
