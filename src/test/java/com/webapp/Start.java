/*
 * Runs a simulated phone start as a JUnit test, driven by system properties. It prints the
 * notification channel and launches the launcher activity, optionally carrying an app-link bundle
 * built from the properties. It prints the URL the WebView loaded, then optionally delivers a push
 * and prints the resulting notification and where a tap leads. Its static helpers appLink, launch
 * and startService are also used by PushTest and WebViewActivityTest.
 */
package com.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Random;

/**
 * The start, under Robolectric as the phone: {@code mvn -q test -Dtest=Start}, with an optional
 * app link ({@code -Dapplink.target=URL -Dapplink.extras=key=value,...}) and push
 * ({@code -Dpush.title -Dpush.message -Dpush.link}).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationChannel channel = app.getSystemService(NotificationManager.class)
                .getNotificationChannel(app.getPackageName());
        // The channel exists only if the app created it at start; a missing channel makes this
        // line throw.
        System.out.println("channel " + channel.getId() + ": " + channel.getName() + ", " + channel.getDescription());

        Bundle appLink = null;
        if (System.getProperty("applink.target") != null) {
            Bundle extras = new Bundle();
            // An absent property gives the empty string, which splits into one empty pair that the
            // check below skips.
            for (String pair : System.getProperty("applink.extras", "").split(",")) {
                if (pair.contains("=")) {
                    // The split happens at the first '=', so a value may itself contain '='. For
                    // example, the pair a=b=c gives key a and value b=c.
                    extras.putString(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
            }
            appLink = appLink(System.getProperty("applink.target"), extras);
        }
        // With no target property, appLink stays null and the activity starts without app-link
        // data.
        WebView webView = launch(appLink).get().findViewById(R.id.webView);
        System.out.println("WebView loads: " + shadowOf(webView).getLastLoadedUrl());

        if (System.getProperty("push.title") != null) {
            Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
            // Only the properties that are set become extras, so a push may lack a message or a
            // link.
            for (String key : new String[] {"title", "message", "link"}) {
                if (System.getProperty("push." + key) != null) {
                    push.putExtra(key, System.getProperty("push." + key));
                }
            }
            startService(push);
            // If no notification was posted, this lookup yields null and the next line throws.
            Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            System.out.println("notification on " + notification.getChannelId() + ": "
                    + notification.extras.getString(Notification.EXTRA_TITLE) + ", "
                    + notification.extras.getString(Notification.EXTRA_TEXT) + "; a tap opens "
                    + (tap.getData() != null ? tap.getAction() + " " + tap.getData() : tap.getComponent().getClassName()));
        }
    }

    /** The app link as a Facebook ad click hands it over: the target URL and its extras. */
    static Bundle appLink(String target, Bundle extras) {
        Bundle appLink = new Bundle();
        // These keys sit inside the bundle that launch puts under al_applink_data.
        appLink.putString("target_url", target);
        appLink.putBundle("extras", extras);
        return appLink;
    }

    /** Starts the manifest's launcher activity and runs the main looper until the WebView gets a page. */
    static ActivityController<? extends Activity> launch(Bundle appLink) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No Google Play services on this device: the Facebook SDK's advertising-id request fails at once.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Each launch gets a fresh random device id, and WebViewActivityTest reads it back to
        // build the expected URL.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new Random().nextLong()));
        // The launch Intent names the manifest's launcher activity, so the class is resolved from
        // it rather than named here.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (appLink != null) {
            intent.putExtra("al_applink_data", appLink);
        }
        // setup() takes the activity through create, start and resume, so the layout and WebView
        // exist once this returns.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        WebView webView = controller.get().findViewById(R.id.webView);
        // Polls at most 400 times with 50 ms sleeps, about 20 seconds, and then returns even if no
        // page was loaded. The sleep lets work off the main thread post its results before the
        // next idle.
        for (int i = 0; i < 400 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return controller;
    }

    /** Starts the manifest's messaging service with an Intent, as Google Play services does. */
    static void startService(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Restricting the query to this package and taking the first match finds the messaging
        // service; the call throws if none is declared.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
        // The service receives the caller's Intent, not the query Intent, so any action the caller
        // sets, such as the new-token one, reaches it.
        Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
    }
}
