/*
 * Hosts a single WebView that opens a tracking URL built from the device's Android id and any
 * Facebook app link data, then lets the user browse with back, forward, refresh and retry
 * controls. onCreate sets up the WebView and, only on a fresh start, calls loadTrackingUrl. That
 * method resolves the app link asynchronously, turns it into query parameters through
 * buildLinkParams and flattenBundle, and posts the final load to the UI thread. PageWebViewClient
 * drives the progress bar, the error panel and the navigation buttons from page events. The
 * hasConnectionError flag is shared: the client sets it when a page fails, the retry button clears
 * it, and onPageFinished hides the error panel only while it is clear.
 */
package com.webapp;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.facebook.applinks.AppLinkData;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class WebViewActivity extends AppCompatActivity {

    public static final Companion Companion = new Companion();

    /**
     * Maps a view id to its view; it is created lazily by findCachedView and stays null until the
     * first lookup.
     */
    private HashMap viewCache;
    /**
     * Set by showConnectionError and cleared by the retry button; while it is true, onPageFinished
     * leaves the no-connection panel visible.
     */
    private boolean hasConnectionError;

    // Collects string and number extras, descending into nested bundles.
    private final Map<String, Object> flattenBundle(Bundle source) {
        // A LinkedHashMap keeps insertion order, and that order later becomes the order of the
        // URL's query parameters.
        Map map = new LinkedHashMap();
        Iterator i = source.keySet().iterator();

        while(i.hasNext()) {
            String key = (String)i.next();
            Object value = source.get(key);
            // Values of any other type, such as booleans or arrays, are dropped without notice.
            if (!(value instanceof String) && !(value instanceof Number)) {
                if (value instanceof Bundle) {
                    Bundle bundle = (Bundle)value;
                    // Nested keys are merged into one flat level, so a key in a child bundle and a
                    // parent key with the same name collide, and whichever is put last wins.
                    Map childMap = flattenBundle(bundle);
                    map.putAll(childMap);
                }
            } else {
                map.put(key, value);
            }
        }

        return map;
    }

    /**
     * Turns app link data into query parameters: the flattened argument bundle plus utm_source
     * taken from the target URI's first path segment. Null link data yields an empty map. For
     * example, a target path /promo/x gives utm_source=promo and replaces any utm_source that came
     * from the bundle.
     */
    private Map<String, Object> buildLinkParams(AppLinkData linkData) {
        Map map;
        if (linkData != null) {
            Bundle bundle = linkData.getArgumentBundle();
            // A null argument bundle starts from an empty mutable map, so utm_source can still be
            // added.
            if (bundle == null || (map = MapsKt.toMutableMap(flattenBundle(bundle))) == null) {
                map = new LinkedHashMap();
            }

            Uri uri = linkData.getTargetUri();
            if (uri != null) {
                List pathSegments = uri.getPathSegments();
                if (pathSegments != null) {
                    String path = (String) CollectionsKt.firstOrNull(pathSegments);
                    if (path != null) {
                        map.put("utm_source", path);
                    }
                }
            }

            if (map != null) {
                return map;
            }
        }

        map = MapsKt.emptyMap();
        return map;
    }

    // Uses the app link of the launching intent, else asks for the deferred one.
    private final void fetchAppLinkData(Function1<? super AppLinkData, Unit> callback) {
        // The launching intent's link is read synchronously; otherwise the deferred fetch answers
        // later through its callback, possibly with null data, which buildLinkParams turns into an
        // empty map.
        AppLinkData linkData = AppLinkData.createFromActivity(this);
        if (linkData != null) {
            callback.invoke(linkData);
        } else {
            AppLinkData.fetchDeferredAppLinkData(this, data -> callback.invoke(data));
        }

    }

    private final void showProgress() {
        ProgressBar progress = (ProgressBar)this.findCachedView(R.id.progress);
        DebugFlags.fadeIn$default((View)progress, 0L, 0L, 3, null);
    }

    private final void hideProgress() {
        ProgressBar progress = (ProgressBar)this.findCachedView(R.id.progress);
        DebugFlags.fadeOut$default((View)progress, 0L, null, 0L, 7, null);
    }

    /**
     * Runs after every finished page: refresh is always shown, and back and forward are shown or
     * dimmed according to the WebView's current history.
     */
    private final void updateNavigationButtons() {
        AppCompatImageView refreshButton = (AppCompatImageView)this.findCachedView(R.id.imgRefresh);
        DebugFlags.fadeIn$default((View)refreshButton, 0L, 0L, 3, null);
        if (((WebView)this.findCachedView(R.id.webView)).canGoBack()) {
            AppCompatImageView backButton = (AppCompatImageView)this.findCachedView(R.id.imgBack);
            DebugFlags.fadeIn$default((View)backButton, 0L, 0L, 3, null);
        } else {
            AppCompatImageView backButton = (AppCompatImageView)this.findCachedView(R.id.imgBack);
            DebugFlags.dim$default((View)backButton, 0L, null, 3, null);
        }

        if (((WebView)this.findCachedView(R.id.webView)).canGoForward()) {
            AppCompatImageView forwardButton = (AppCompatImageView)this.findCachedView(R.id.imgForward);
            DebugFlags.fadeIn$default((View)forwardButton, 0L, 0L, 3, null);
        } else {
            AppCompatImageView forwardButton = (AppCompatImageView)this.findCachedView(R.id.imgForward);
            DebugFlags.dim$default((View)forwardButton, 0L, null, 3, null);
        }

    }

    private final void setupButtons() {
        this.findCachedView(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The guard makes a tap at the start of history do nothing.
                if (((WebView)WebViewActivity.this.findCachedView(R.id.webView)).canGoBack()) {
                    ((WebView)WebViewActivity.this.findCachedView(R.id.webView)).goBack();
                }
            }
        });
        this.findCachedView(R.id.imgForward).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (((WebView)WebViewActivity.this.findCachedView(R.id.webView)).canGoForward()) {
                    ((WebView)WebViewActivity.this.findCachedView(R.id.webView)).goForward();
                }
            }
        });
        this.findCachedView(R.id.imgRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Reloads from the server instead of the cache.
                ((WebView)WebViewActivity.this.findCachedView(R.id.webView))
                        .loadUrl("javascript:window.location.reload( true )");
            }
        });
        this.findCachedView(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Clearing the flag before reloading lets onPageFinished hide the error panel if
                // the reload succeeds; the button stays disabled until showConnectionError enables
                // it after another failure.
                WebViewActivity.this.hasConnectionError = false;
                ProgressBar errorProgress = (ProgressBar)WebViewActivity.this.findCachedView(R.id.errorProgress);
                DebugFlags.show((View)errorProgress);
                ((WebView)WebViewActivity.this.findCachedView(R.id.webView)).reload();
                view.setEnabled(false);
            }
        });
    }

    private final void loadTrackingUrl() {
        // Progress shows straight away because the URL is unknown until the app link data arrives.
        this.showProgress();
        // Builds the click URL from the device id and the app link parameters.
        final class AppLinkHandler extends Lambda implements Function1 {
            AppLinkHandler() {
                super(1);
            }

            @Override
            public Object invoke(Object o) {
                invoke((AppLinkData) o);
                return Unit.INSTANCE;
            }

            /**
             * The device id comes first, then each parameter in map order, with values taken
             * through toString. For example, params {utm_source: "promo", id: 7} append device_id,
             * then utm_source=promo, then id=7 after the base query.
             */
            public final void invoke(AppLinkData linkData) {
                Map<String, Object> params = WebViewActivity.this.buildLinkParams(linkData);
                String androidId = Settings.Secure.getString(WebViewActivity.this.getContentResolver(), "android_id");
                Uri.Builder builder = Uri.parse("https://tracker.example/click.php?key=YOUR_CAMPAIGN_KEY&").buildUpon()
                        .appendQueryParameter("device_id", androidId);
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue().toString());
                }
                String url = builder.build().toString();
                // The WebView is touched only on the UI thread, while this callback may arrive
                // from the deferred fetch on another thread.
                WebViewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        ((WebView)WebViewActivity.this.findCachedView(R.id.webView)).loadUrl(url);
                    }
                });
            }
        }
        this.fetchAppLinkData(new AppLinkHandler());
    }

    private final void setupWebView() {
        WebView webView = (WebView)this.findCachedView(R.id.webView);
        // This client keeps every link inside this WebView and reports page state back to the
        // activity.
        webView.setWebViewClient(new WebViewActivity.PageWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        WebSettings settings = webView.getSettings();
        // JavaScript is also needed for the refresh button's javascript: URL to run.
        settings.setJavaScriptEnabled(true);
    }

    // Looks a view up once and keeps it for later calls.
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        // If findViewById returns null, that null is stored, and each later call repeats the
        // lookup.
        View view = (View)this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history; only when there is nothing to go back to does
        // the activity take the default back action.
        if (((WebView)this.findCachedView(R.id.webView)).canGoBack()) {
            ((WebView)this.findCachedView(R.id.webView)).goBack();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(com.camgirlsonline.ccgo.R.layout.activity_web_view);
        this.setupWebView();
        // When the activity is recreated, onRestoreInstanceState restores the WebView's saved
        // history instead, so the tracking URL is not requested again.
        if (savedInstanceState == null) {
            this.loadTrackingUrl();
        }

        // The buttons are wired after setContentView, because findCachedView needs the inflated
        // layout.
        this.setupButtons();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ((WebView)this.findCachedView(R.id.webView)).restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the WebView's history into the same bundle that onRestoreInstanceState reads
        // back.
        super.onSaveInstanceState(outState);
        ((WebView)this.findCachedView(R.id.webView)).saveState(outState);
    }

    public final class PageWebViewClient extends WebViewClient {

        /**
         * Stops the retry spinner, marks the error, re-enables retry and shows the no-connection
         * panel.
         */
        private final void showConnectionError() {
            ProgressBar errorProgress = (ProgressBar)WebViewActivity.this.findCachedView(R.id.errorProgress);
            DebugFlags.hide((View)errorProgress);
            WebViewActivity.this.hasConnectionError = true;
            AppCompatButton retryButton = (AppCompatButton)WebViewActivity.this.findCachedView(R.id.btnRetry);
            retryButton.setEnabled(true);
            ConstraintLayout noConnection = (ConstraintLayout)WebViewActivity.this.findCachedView(R.id.clNoConnection);
            DebugFlags.fadeIn$default((View)noConnection, 0L, 0L, 3, null);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Retry stays disabled while a load runs; only a later error enables it again.
            WebViewActivity.this.showProgress();
            AppCompatButton retryButton = (AppCompatButton)WebViewActivity.this.findCachedView(R.id.btnRetry);
            retryButton.setEnabled(false);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // After a failure the panel stays up, so a failing page's own finish event cannot hide
            // it.
            if (!WebViewActivity.this.hasConnectionError) {
                ConstraintLayout noConnection = (ConstraintLayout)WebViewActivity.this.findCachedView(R.id.clNoConnection);
                DebugFlags.fadeOut$default((View)noConnection, 0L, null, 0L, 7, null);
            }

            WebViewActivity.this.hideProgress();
            // Button states are refreshed only after a load completes, once the history reflects
            // the new page.
            WebViewActivity.this.updateNavigationButtons();
            super.onPageFinished(view, url);
        }

        /**
         * On newer API levels this callback also fires for failing subresources, not just the main
         * page. Only a failure of the main page shows the error panel.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                this.showConnectionError();
            }
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This older overload has no main-frame check, so every error it reports shows the
            // panel.
            this.showConnectionError();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning false lets the WebView itself load each navigation rather than handing it
            // to another app.
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

    /**
     * Has a private constructor and no members; the static field in the activity is its only
     * instance.
     */
    public static final class Companion {

        private Companion() {
        }
    }
}
