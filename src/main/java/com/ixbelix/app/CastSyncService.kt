/*
 * A foreground service that calls DaviCast.sync about once a second for as long as DaviCast.active
 * stays true, then removes its notification and stops itself. onCreate registers the
 * low-importance "ixbelix_cast" channel on Android O and later, and onStartCommand posts its
 * notification on that channel. Only one polling job runs at a time. onDestroy cancels the scope,
 * which ends the loop between polls.
 */
package com.ixbelix.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Keeps the progress of a video playing on the TV saved while DaviCast is casting it. */
class CastSyncService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var job: Job? = null

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("ixbelix_cast", "Transmissão", NotificationManager.IMPORTANCE_LOW))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(4003, NotificationCompat.Builder(this, "ixbelix_cast").setSmallIcon(R.drawable.app_icon).setContentTitle("IxbeLix · transmitindo na TV").setOngoing(true).build())
        // A repeated start reuses a loop that is still running. If DaviCast.active is already
        // false, the loop body never runs and the service stops at once.
        if (job?.isActive != true) job = scope.launch {
            while (DaviCast.active) {
                // Cancellation is rethrown so that scope.cancel can end the loop. Any other
                // failure is passed to DaviCast.syncFailed, and polling carries on.
                try { DaviCast.sync(this@CastSyncService) } catch (cause: Exception) { if (cause is CancellationException) throw cause; DaviCast.syncFailed() }
                delay(1000)
            }
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        // If the system kills the service, it is not recreated.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
