package se.calbevan.buoy

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.atomic.AtomicReference

class WaveService : Service() {

    companion object {
        val mpptDataRef = AtomicReference<MpptManager.MpptData?>(null)
        @Volatile var lastMpptReceivedMs = 0L
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
