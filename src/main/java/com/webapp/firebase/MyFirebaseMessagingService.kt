/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived handles only
 * messages whose data map contains a "title" key, and hands every other message to the base class.
 * showNotification posts the notification on the channel whose id is the package name, which
 * WebApplication creates at startup. Tapping the notification fires the intent from
 * createPendingIntent. onNewToken logs each new registration token, but only when the debug flag
 * is set.
 */
package com.webapp.firebase

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.support.v4.app.NotificationCompat
import android.util.Log
import com.camgirlsonline.ccgo.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.webapp.DebugFlags
import com.webapp.WebViewActivity

class MyFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        if (remoteMessage == null) return

        // A missing "message" becomes an empty string. A missing "link" stays null, which makes a
        // tap open the web view.
        if (remoteMessage.data.isNotEmpty() && remoteMessage.data.containsKey("title")) {
            val title = remoteMessage.data["title"] ?: ""
            val message = remoteMessage.data["message"] ?: ""
            val link = remoteMessage.data["link"]

            showNotification(title, message, link)
        } else {
            super.onMessageReceived(remoteMessage)
        }
    }

    private fun showNotification(title: String, message: String, link: String?) {
        val intent = createPendingIntent(link)
        val channelId = applicationContext.packageName
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_small_icon)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(intent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed id 0 makes each new notification replace the one still shown instead of
        // stacking up.
        notificationManager.notify(0, builder.build())
    }

    // Opens the link in a viewer if one is given, otherwise the app's web view.
    private fun createPendingIntent(link: String?): PendingIntent {
        val intent = if (link.isNullOrEmpty()) {
            Intent(applicationContext, WebViewActivity::class.java)
        } else {
            Intent(Intent.ACTION_VIEW).setData(Uri.parse(link))
        }
        // FLAG_ONE_SHOT lets the pending intent be sent only once.
        return PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_ONE_SHOT)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        if(DebugFlags.isDebug())
            Log.d("FirebaseMessaging", "New token: $token")
    }
}
