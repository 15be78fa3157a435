package com.brironex.reporter.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.brironex.reporter.Notifications
import com.brironex.reporter.ReporterApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground-сервис дежурства: показывает постоянное уведомление
 * и периодически шлёт heartbeat.
 */
class VzorService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var started = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // onStartCommand runs on every start request; the flag keeps the service from starting a
        // second heartbeat loop.
        if (!started) {
            started = true
            startInternal()
        }
        // With START_STICKY the system recreates the service after a kill. The new instance has
        // started=false, so it starts again.
        return START_STICKY
    }

    private fun startInternal() {
        // The channel must exist before the notification that uses it is posted.
        createChannel()
        val notif = Notifications.dutyNotification(
            this,
            "Дежурство активно: приём тревог и отправка координат",
        ).build()
        // A service started with startForegroundService must call this promptly, or the system
        // stops it.
        startForeground(NOTIF_ID, notif)

        val c = (application as ReporterApp).container
        scope.launch {
            while (isActive) {
                c.api.heartbeatNow()
                // The interval is read again each cycle, so a changed setting takes effect after
                // the current wait. The minimum of 1 keeps a zero or negative value from causing a
                // busy loop. For example, 5 gives 300000 ms.
                val mins = c.settings.flow.value.heartbeatMin.coerceAtLeast(1)
                delay(mins * 60_000L)
            }
        }
    }

    private fun createChannel() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Дежурство VZOR", NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "vzor_duty"
        private const val NOTIF_ID = 1

        fun start(context: Context) {
            runCatching {
                val i = Intent(context, VzorService::class.java)
                context.startForegroundService(i)
            }
        }

        fun stop(context: Context) {
            runCatching { context.stopService(Intent(context, VzorService::class.java)) }
        }
    }
}
