/*
 * Tests the WebView screen by launching it through Start.launch and then driving its WebViewClient
 * callbacks, shadow history and buttons directly. The tests check the first URL loaded, which is
 * the tracking prefix plus the device id plus any flattened app-link extras. They also check that
 * the progress view fades, and that the back and forward bar follows the history. The rest cover
 * the error panel and retry, restoring state without reloading, and whether links stay in the
 * WebView.
 */
package com.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * The device id is appended to this prefix, and app-link parameters follow it.
     */
    private static final String TRACKING_URL = "https://tracker.example/click.php?key=YOUR_CAMPAIGN_KEY&&device_id=";

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static ShadowWebView web(Activity activity) {
        return shadowOf(webView(activity));
    }

    /**
     * Reads back the random id that Start.launch stored before starting the activity.
     */
    private static String deviceId(Activity activity) {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static WebViewClient client(Activity activity) {
        return web(activity).getWebViewClient();
    }

    /** Tells the screen's WebViewClient that a page finished, as the WebView does, then lets the fades run. */
    private static void finishPage(Activity activity) {
        // The URL passed is arbitrary: the screen's reactions tested here come from the WebView's
        // own state, such as its history.
        client(activity).onPageFinished(webView(activity), "https://page.example/");
        // Advancing the main looper's clock by one second lets started fade animations finish and
        // run their end actions. The fade-out helper uses an end action to hide its view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void launcherShowsItsLayoutAndLoadsTheTrackingUrlWithTheDeviceId() throws Exception {
        Activity activity = Start.launch(null).get();

        assertTrue(activity instanceof WebViewActivity);
        assertTrue(activity.findViewById(R.id.imgBack) instanceof AppCompatImageView);
        assertTrue(activity.findViewById(R.id.btnRetry) instanceof AppCompatButton);
        // A plain launch adds nothing after the device id.
        assertEquals(TRACKING_URL + deviceId(activity), web(activity).getLastLoadedUrl());
    }

    @Test
    public void appLinkArgumentsAreFlattenedIntoTheUrlAndTheProgressFadesOutWhenThePageFinishes() throws Exception {
        Bundle nested = new Bundle();
        nested.putString("campaign", "inner");
        Bundle extras = new Bundle();
        extras.putString("campaign", "outer");
        extras.putBundle("more", nested);
        extras.putInt("n", 7);
        extras.putBoolean("flag", true);
        extras.putString("utm_source", "extra");
        Activity activity = Start.launch(Start.appLink("https://shop.example/summer/sale", extras)).get();

        // The nested key overwrites the outer one, the boolean is dropped, and the target's first
        // path segment replaces the utm_source extra.
        assertEquals(TRACKING_URL + deviceId(activity) + "&campaign=inner&n=7&utm_source=summer"
                + "&target_url=https%3A%2F%2Fshop.example%2Fsummer%2Fsale", web(activity).getLastLoadedUrl());
        // The progress view stays visible until the client hears that the page finished.
        View progress = activity.findViewById(R.id.progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        finishPage(activity);
        // It becomes GONE, not merely transparent, because the fade-out's end action hides it.
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void barFollowsTheHistoryAndBackWalksItThenCloses() throws Exception {
        Activity activity = Start.launch(null).get();
        // After two entries the history sits at the second, so going back is possible and going
        // forward is not.
        web(activity).pushEntryToHistory("https://page.example/1");
        web(activity).pushEntryToHistory("https://page.example/2");
        finishPage(activity);
        View back = activity.findViewById(R.id.imgBack);
        View forward = activity.findViewById(R.id.imgForward);
        View refresh = activity.findViewById(R.id.imgRefresh);
        // An available direction is fully opaque; the unavailable one is dimmed below 1.
        assertEquals(1f, back.getAlpha(), 0f);
        assertTrue(forward.getAlpha() < 1f);
        assertEquals(View.VISIBLE, refresh.getVisibility());

        back.performClick();
        // The bar updates only when a page finishes, so the alpha checks that follow need this
        // call.
        finishPage(activity);
        assertEquals("https://page.example/1", webView(activity).getOriginalUrl());
        assertTrue(back.getAlpha() < 1f);
        assertEquals(1f, forward.getAlpha(), 0f);
        forward.performClick();
        // No page finish follows this click, so only the current URL is checked.
        assertEquals("https://page.example/2", webView(activity).getOriginalUrl());
        refresh.performClick();
        // Refresh loads a JavaScript reload instead of calling reload(), which the retry test
        // counts separately.
        assertEquals("javascript:window.location.reload( true )", web(activity).getLastLoadedUrl());

        // The first press steps back to the first entry. The second press finds no history to go
        // back to and finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadErrorShowsThePanelUntilRetryLoadsAPageWithoutError() throws Exception {
        Activity activity = Start.launch(null).get();
        View panel = activity.findViewById(R.id.clNoConnection);
        View retry = activity.findViewById(R.id.btnRetry);
        View spinner = activity.findViewById(R.id.errorProgress);

        // A failing image or script on a page that loads leaves the panel hidden.
        WebResourceRequest subresource = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> false);
        client(activity).onReceivedError(webView(activity), subresource, null);
        finishPage(activity);
        assertEquals(View.GONE, panel.getVisibility());

        // The four-argument callback carries no frame information and is treated as a failure of
        // the page itself.
        client(activity).onReceivedError(webView(activity), -2, "offline", "https://page.example/");
        finishPage(activity);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(retry.isEnabled());
        assertEquals(View.GONE, spinner.getVisibility());

        // Retry shows the spinner, calls reload once and disables itself until the next page
        // finishes.
        retry.performClick();
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(1, web(activity).getReloadInvocations());
        assertFalse(retry.isEnabled());
        finishPage(activity);
        // A page that finishes with no error reported since the retry hides the panel again.
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void recreationRestoresTheHistoryWithoutLoadingTheTrackingUrlAgain() throws Exception {
        ActivityController<? extends Activity> first = Start.launch(Start.appLink("https://shop.example/a", new Bundle()));
        web(first.get()).pushEntryToHistory("https://page.example/1");
        web(first.get()).pushEntryToHistory("https://page.example/2");
        Bundle state = new Bundle();
        // The saved bundle carries the WebView's history from the first activity.
        first.saveInstanceState(state);

        ActivityController<WebViewActivity> second =
                Robolectric.buildActivity(WebViewActivity.class, first.getIntent()).create(state);
        // When created with saved state, the screen does not load the tracking URL.
        assertNull(web(second.get()).getLastLoadedUrl());
        second.start().restoreInstanceState(state);
        // Restoring brings back both entries, with the second loaded as the current page.
        assertEquals("https://page.example/2", web(second.get()).getLastLoadedUrl());
        assertTrue(webView(second.get()).canGoBack());
    }

    @Test
    public void linksStayInTheWebView() throws Exception {
        Activity activity = Start.launch(null).get();
        // False means the WebView loads the URL itself rather than handing it to another app.
        assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), "https://other.example/"));
    }
}
