package com.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private static String lastUrl(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void launcherShowsItsLayoutAndLoadsTheTrackingUrlWithTheDeviceId() throws Exception {
        Activity activity = Start.launch(null);

        assertTrue(activity instanceof WebViewActivity);
        assertTrue(activity.findViewById(R.id.imgBack) instanceof AppCompatImageView);
        assertTrue(activity.findViewById(R.id.btnRetry) instanceof AppCompatButton);
        String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        assertEquals("https://tracker.example/click.php?key=YOUR_CAMPAIGN_KEY&&device_id=" + deviceId,
                lastUrl(activity));
    }
}
