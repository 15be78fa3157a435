package com.brironex.reporter

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object Notifications {
    /** The duty service's ongoing notification on channel vzor_duty; a tap opens the app. */
    fun dutyNotification(context: Context, text: String): Notification.Builder =
        Notification.Builder(context, "vzor_duty")
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("VZOR")
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(
                PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
            )
}
