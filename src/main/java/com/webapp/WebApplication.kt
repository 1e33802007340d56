/*
 * Registers the notification channel that incoming push notifications post to, once the
 * application process starts. The channel id is the app's package name, so notifications built
 * with that same id land on this channel.
 */
package com.webapp

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.camgirlsonline.ccgo.R

class WebApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26 (O), so on older versions no channel is
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name : CharSequence = getString(R.string.channel_name)
            val description: String = getString(R.string.channel_description)
            val importance: Int = NotificationManager.IMPORTANCE_DEFAULT
            // The package name is used as the channel id, and the messaging service builds its
            // notifications with the same id; the two must stay equal.
            val channel = NotificationChannel(packageName,name,importance)
            channel.description=description
            val notificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
