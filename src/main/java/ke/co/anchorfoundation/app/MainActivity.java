/*
 * Hosts a web app in a full-screen WebView and, when the live site fails, falls back in at most
 * two steps: first a retry of the live address that prefers cached copies, then a copy bundled in
 * the package and served by a WebViewAssetLoader. The WebViewClient callbacks drive this by arming
 * a timeout per live load and posting giveUp on errors. The fields failed, fallback and loadedAt
 * are shared between those callbacks, useBackup and onStart. onStart reloads the live site once a
 * good load is older than STALE_MS. Links outside the two allowed origins go to other apps, and a
 * JavaScript bridge lets the page share, copy and add calendar events.
 */
package ke.co.anchorfoundation.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.webkit.WebViewAssetLoader;

/**
 * Hosts the web app in a WebView, falling back to a copy bundled in the
 * package when the live site cannot be loaded.
 */
public class MainActivity extends Activity {

    /**
     * The default domain that WebViewAssetLoader answers for, so bundled files get an https
     * origin.
     */
    private static final String HOST = "appassets.androidplatform.net";
    private static final String SITE = "charity.example";
    private static final String LIVE = "https://" + SITE + "/app/index.html";
    /**
     * The /assets/ path handler maps this to the package asset www/index.html.
     */
    private static final String BUNDLED = "https://" + HOST + "/assets/www/index.html";
    private static final String EXTRA_SCREEN = "screen";
    // How long a live load may take before it is treated as failed.
    private static final long PATIENCE_MS = 8000;
    // How long a completed live load is kept before the page is reloaded on return.
    private static final long STALE_MS = 10 * 60 * 1000;

    private WebView web;
    /**
     * Set when the current live main-frame load reported an error, so that onPageFinished does not
     * count it as a good load.
     */
    private boolean failed;
    /**
     * Fallback steps taken so far, from 0 to 2. Only onStart resets it, on a stale reload.
     */
    private int fallback;
    /**
     * Time in elapsedRealtime of the last good load. 0 means no good load has been recorded since
     * the last reset.
     */
    private long loadedAt;
    // A live load that neither finishes nor reports an error in time is
    // treated as a failure.
    private final Runnable giveUp = this::useBackup;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(getColor(R.color.navy));

        // Pad the content clear of the system bars, the display cutout and the
        // keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Only runs on API 30 and up; older versions get no padding.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                // Consuming the insets keeps the WebView child from applying them a second time.
                return WindowInsets.CONSUMED;
            });
        }
        setContentView(root);

        createWebView(root);

        // A restored WebView keeps its own page; otherwise open the live site.
        if (saved != null && web.restoreState(saved) != null) return;
        web.loadUrl(LIVE + hashFor(getIntent()));
    }

    /**
     * One step of fallback, never a loop. The first failure retries the live
     * address, preferring whatever is cached; the second opens the copy that
     * shipped in the package. There is nothing after that.
     */
    private void useBackup() {
        // This also drops a timeout or error post still queued, so one failure cannot advance two
        // steps.
        web.removeCallbacks(giveUp);
        // After the bundled copy, further failures leave the page as it is until onStart resets
        // the count.
        if (fallback >= 2) return;
        fallback++;
        failed = false;

        // Keep the current screen (the URL fragment) across the fallback.
        String current = web.getUrl();
        // For example, a current URL ending in #events gives the route "#events". With no URL or
        // no fragment, the intent's screen is used instead.
        String screen = current == null ? null : Uri.parse(current).getFragment();
        String route = screen == null ? hashFor(getIntent()) : "#" + screen;

        // Halts the failed or hung load before the next one starts.
        web.stopLoading();
        if (fallback == 1) {
            // Uses cached resources even when they are expired and goes to the network only for
            // misses. onPageFinished restores LOAD_DEFAULT after a good load.
            web.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            web.loadUrl(LIVE + route);
        } else {
            web.loadUrl(BUNDLED + route);
        }
    }

    @Override
    protected void onStart() {
        // For example, with a good load at t and a return at t plus 11 minutes, 660000 > 600000,
        // so the page reloads. Zeroing loadedAt means this fires once per good load, and zeroing
        // fallback gives the reload a fresh two steps.
        super.onStart();
        // Once the last good load is older than STALE_MS, reload the live site
        // with the default cache mode, keeping the current screen.
        if (loadedAt > 0 && SystemClock.elapsedRealtime() - loadedAt > STALE_MS) {
            loadedAt = 0;
            fallback = 0;
            web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            String current = web.getUrl();
            String screen = current == null ? null : Uri.parse(current).getFragment();
            web.loadUrl(LIVE + (screen == null ? "" : "#" + screen));
        }
    }

    private static boolean isLive(Uri u) {
        return "https".equals(u.getScheme()) && SITE.equals(u.getHost())
                && u.getPath() != null && u.getPath().startsWith("/app/");
    }

    private void createWebView(FrameLayout root) {
        web = new WebView(this);
        web.setBackgroundColor(getColor(R.color.navy));

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        // The bundled copy arrives through the asset loader, so file and content URLs are not
        // needed.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setTextZoom(100);             // keep the site's own text size

        // Serve the bundled copy from an https origin so relative links resolve
        // as they do on the live site.
        WebViewAssetLoader assets = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                // Returns null for anything outside HOST/assets/, which lets the WebView fetch it
                // normally.
                return assets.shouldInterceptRequest(r.getUrl());
            }

            @Override
            public void onPageStarted(WebView v, String url, Bitmap icon) {
                // Each new page clears the previous load's failure flag and its timer.
                failed = false;
                v.removeCallbacks(giveUp);
                // Only loads of the live site are timed.
                if (isLive(Uri.parse(url))) v.postDelayed(giveUp, PATIENCE_MS);
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                // If failed is set, nothing is recorded here; the posted giveUp handles the
                // fallback instead.
                if (!failed) {
                    v.removeCallbacks(giveUp);
                    loadedAt = SystemClock.elapsedRealtime();
                    // A real page has arrived: restore the default cache mode and
                    // discard the history of whatever was tried on the way here.
                    v.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                    // Clearing the history keeps Back from returning to the attempts that failed.
                    if (fallback > 0) v.clearHistory();
                }
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Errors in subresources, or on pages that are not live, are ignored.
                if (r.isForMainFrame() && isLive(r.getUrl())) {
                    failed = true;
                    // Posted, so useBackup runs after this callback returns.
                    v.post(giveUp);
                }
            }

            @Override
            public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse res) {
                // An HTTP error page still reaches onPageFinished, so the fallback
                // has to be asked for here.
                if (r.isForMainFrame() && isLive(r.getUrl())) {
                    failed = true;
                    v.post(giveUp);
                }
            }

            @Override
            public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
                // Never proceed past a certificate error; fall back instead.
                h.cancel();
                // SslError carries no main-frame flag, so a certificate error on any live-site URL
                // starts a fallback.
                if (isLive(Uri.parse(e.getUrl()))) {
                    failed = true;
                    v.post(giveUp);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // Returning false loads the link in place. This covers bundled pages and live
                // /app/ pages.
                if (HOST.equals(u.getHost()) || isLive(u)) return false;
                // Everything else is handed to an outside app.
                openOutside(u);
                return true;
            }

            // Rebuild the activity when the renderer process dies.
            @Override
            public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                // The recreated activity builds a new WebView. Returning true keeps the app
                // process from being killed.
                recreate();
                return true;
            }
        });

        // Bridge methods are called on a WebView background thread, which is why each one hands
        // its work to runOnUiThread.
        web.addJavascriptInterface(new Bridge(), "AnchorNative");

        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private static String hashFor(Intent intent) {
        // The screen must be one or more lowercase letters: "give" gives "#give", while "Give",
        // "give-now", an empty string or a missing extra give "".
        String screen = intent == null ? null : intent.getStringExtra(EXTRA_SCREEN);
        if (screen != null && screen.matches("[a-z]+")) return "#" + screen;
        return "";
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Already running: switch the page to the requested screen.
        super.onNewIntent(intent);
        String hash = hashFor(intent);
        // Because hashFor allows only letters, the value cannot break out of the quoted script
        // string. Changing the hash switches the screen without reloading the page.
        if (!hash.isEmpty()) web.evaluateJavascript("location.hash='" + hash + "'", null);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Saves the back/forward list that restoreState reads in onCreate.
        web.saveState(out);
    }

    @Override
    public void onBackPressed() {
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy.
        web.destroy();
        super.onDestroy();
    }

    private void openOutside(Uri u) {
        // A null scheme becomes "", so it is ignored like any other unsupported scheme.
        String scheme = u.getScheme() == null ? "" : u.getScheme();
        String action;
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        if (scheme.equals("tel")) action = Intent.ACTION_DIAL;
        else if (scheme.equals("mailto")) action = Intent.ACTION_SENDTO;
        else if (scheme.equals("https") || scheme.equals("http")) action = Intent.ACTION_VIEW;
        else return;
        start(new Intent(action, u));
    }

    private void start(Intent i) {
        // If no app can take the intent, a toast is shown instead of crashing.
        try { startActivity(i); }
        catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_app, Toast.LENGTH_LONG).show();
        }
    }

    /** Exposed to the page as window.AnchorNative. Arguments arrive untrusted. */
    private class Bridge {
        @JavascriptInterface
        public void share(String text) {
            // The chooser has a null title, so the system's default title is used.
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text);
            runOnUiThread(() -> start(Intent.createChooser(send, null)));
        }

        @JavascriptInterface
        public void copy(String text) {
            // The label is plain text attached to the clip; the page's text is the clip's content.
            runOnUiThread(() -> ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("Sample Charity", text)));
        }

        /**
         * Opens the calendar app's insert screen for an event. Begin and end
         * are epoch milliseconds given as strings; an empty rrule adds no
         * recurrence.
         */
        @JavascriptInterface
        public void addToCalendar(String title, String begin, String end,
                                  String location, String notes, String rrule,
                                  boolean allDay) {
            // begin and end must be decimal strings; Long.parseLong throws on anything else,
            // before any intent is started.
            Intent i = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.Events.TITLE, title)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, Long.parseLong(begin))
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, Long.parseLong(end))
                    .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay)
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
                    .putExtra(CalendarContract.Events.DESCRIPTION, notes);
            // The recurrence extra is only added when rrule is not empty.
            if (!rrule.isEmpty()) i.putExtra(CalendarContract.Events.RRULE, rrule);
            runOnUiThread(() -> start(i));
        }
    }
}
