/*
 * Tests the app's push handling under Robolectric. Each test builds a messaging Intent from
 * key-value pairs and hands it to Start.startService, which runs it through the service that the
 * manifest declares for the messaging action. The test then reads back what the shadow
 * NotificationManager recorded. The tests cover the channel created at app start, the posted
 * notification's content, sound and auto-cancel flag, and what a tap opens. They also cover
 * replacing an earlier notification, a push with no title, and logging of a new token.
 */
package com.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow keeps every notification posted in this test's application, so the size and
     * lookup checks below see only this test's pushes.
     */
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    /** Delivers a push with the given data (key, value, ...) and returns the notification showing. */
    private Notification push(String... data) throws Exception {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // The arguments are read in pairs, key then value, so an odd count throws on the last key.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        Start.startService(intent);
        // Looks up the notification posted under id 0, which is where push notifications are
        // expected to land.
        return notifications.getNotification(0);
    }

    @Test
    public void appStartCreatesTheChannelNamedByTheStrings() {
        // The channel id is the package name, and the channel exists without any push having been
        // delivered.
        NotificationChannel channel = app.getSystemService(NotificationManager.class)
                .getNotificationChannel(app.getPackageName());
        assertEquals(app.getString(R.string.channel_name), channel.getName());
        assertEquals(app.getString(R.string.channel_description), channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
    }

    @Test
    public void pushWithTitlePostsANotificationThatOpensItsLink() throws Exception {
        Notification notification = push("title", "Sale", "message", "Half price", "link", "https://shop.example/");

        assertEquals(app.getPackageName(), notification.getChannelId());
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_small_icon, notification.getSmallIcon().getResId());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The saved Intent of the tap's PendingIntent shows where a tap leads.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://shop.example/", tap.getDataString());
    }

    @Test
    public void pushWithoutMessageOrLinkReplacesTheLastAndOpensTheScreen() throws Exception {
        push("title", "Sale", "link", "https://shop.example/");
        // Both pushes use the same id, so the second one replaces the first, as the size of 1
        // shows.
        Notification notification = push("title", "News", "link", "");

        assertEquals(1, notifications.size());
        // A missing message comes out as empty text, not as a null extra.
        assertEquals("", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // An empty link makes the tap open the screen by its component instead of viewing a URI.
        assertEquals(WebViewActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void pushWithoutTitlePostsNothing() throws Exception {
        push("message", "Half price");
        assertEquals(0, notifications.size());
    }

    @Test
    public void newTokenIsLoggedInADebugBuildOnly() throws Exception {
        Start.startService(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t1"));
        // The expected value is BuildConfig.DEBUG itself, so the test passes in both build types:
        // the line must be logged in a debug build and must be absent in a release build.
        assertEquals(BuildConfig.DEBUG, ShadowLog.getLogsForTag("FirebaseMessaging").stream()
                .anyMatch(log -> log.msg.equals("New token: t1")));
    }
}
