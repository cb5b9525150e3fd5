/*
 * Drives MainActivity under Robolectric and checks what its WebView loads, which cache mode it
 * sets and which intents it starts. Each test calls launch() first, which stores the
 * ActivityController so web(), client() and bridge() can reach the current activity's WebView.
 * Error and page callbacks are fed straight into the WebViewClient taken from the WebView shadow.
 * The main looper is then idled so that any work the activity posted runs before the assertions.
 * JavaScript bridge methods are reached by reflection on the object registered as "AnchorNative".
 */
package ke.co.anchorfoundation.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.CalendarContract;
import android.util.TypedValue;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected URLs are built from these two bases with "#screen" appended, as in LIVE + "#give".
     */
    private static final String LIVE = "https://charity.example/app/index.html";
    private static final String BUNDLED = "https://appassets.androidplatform.net/assets/www/index.html";

    /**
     * Intents the activity starts are queued on this application's shadow, and started() reads
     * them from there.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    /**
     * A null screen leaves the extra off. setup() runs create, start and resume, so the WebView
     * has already issued its first load when this returns.
     */
    private MainActivity launch(String screen) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (screen != null) intent.putExtra("screen", screen);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Assumes the content view's first child is a FrameLayout whose first child is the WebView;
     * any other layout makes these casts throw ClassCastException.
     */
    private WebView web() {
        FrameLayout content = controller.get().findViewById(android.R.id.content);
        return (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
    }

    /**
     * Reads the client from the current WebView, so after recreation it returns the new activity's
     * client.
     */
    private WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    /**
     * Only the URL and the main-frame flag vary; every request is a user-initiated GET with no
     * headers and no redirect.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Runs only tasks that are already due; delayed tasks such as the load timeout need idleFor
     * instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Simulates a main-frame network failure with a null error object, then idles so the
     * fallback's posted reload runs.
     */
    private void fail(String url) {
        client().onReceivedError(web(), request(url, true), null);
        idle();
    }

    /**
     * Invokes the first public method with a matching name, so overloads are not told apart. An
     * exception thrown inside the method arrives wrapped in InvocationTargetException, which the
     * calendar test depends on.
     */
    private Object bridge(String name, Object... args) throws Exception {
        Object bridge = shadowOf(web()).getJavascriptInterface("AnchorNative");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Each call consumes one intent from the queue and returns null once it is empty.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Decoded as UTF-8 so it can be compared with the body the asset loader serves.
     */
    private String asset() throws Exception {
        try (InputStream in = app.getAssets().open("www/index.html")) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    // Open the app
    @Test
    public void launchLoadsLiveSiteWithScreenUnderSplashTheme() {
        // The screen extra becomes the URL hash, giving LIVE + "#give". The theme must also
        // resolve windowBackground to the splash drawable.
        MainActivity activity = launch("give");
        assertEquals(LIVE + "#give", shadowOf(web()).getLastLoadedUrl());
        TypedValue background = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        assertEquals(R.drawable.splash, background.resourceId);
    }

    @Test
    public void screenThatIsNotLowercaseLettersGivesNoHash() {
        // "give-now" contains a hyphen, so it is not only lowercase letters and no hash is
        // appended.
        launch("give-now");
        assertEquals(LIVE, shadowOf(web()).getLastLoadedUrl());
    }

    // Shortcuts
    @Test
    public void shortcutsOfferFourScreensAndNewIntentSwitchesHash() throws Exception {
        List<String> screens = new ArrayList<>();
        // Collects the value attribute of each extra tag in document order, and the assertion
        // below depends on that order.
        XmlResourceParser xml = app.getResources().getXml(R.xml.shortcuts);
        String ns = "http://schemas.android.com/apk/res/android";
        for (int e = xml.next(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
            if (e == XmlPullParser.START_TAG && xml.getName().equals("extra")) {
                screens.add(xml.getAttributeValue(ns, "value"));
            }
        }
        assertEquals(List.of("meet", "give", "events", "whatsapp"), screens);

        launch(null);
        // A new intent on the running activity switches the hash through JavaScript rather than
        // reloading, so the last loaded URL stays the plain LIVE from launch(null).
        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("screen", "events"));
        assertEquals("location.hash='#events'", shadowOf(web()).getLastEvaluatedJavascript());
        assertEquals(LIVE, shadowOf(web()).getLastLoadedUrl());
    }

    // Fallback
    @Test
    public void failuresRetryFromCacheThenOpenBundledCopy() throws Exception {
        launch("give");
        WebView web = web();
        // An HTTP error page still finishes loading; the fallback must go on.
        client().onPageStarted(web, LIVE + "#give", null);
        // After the HTTP error and the finish, idling reloads the same URL with
        // LOAD_CACHE_ELSE_NETWORK; this cache retry is the first fallback step.
        client().onReceivedHttpError(web, request(LIVE + "#give", true), null);
        client().onPageFinished(web, LIVE + "#give");
        idle();
        assertEquals(LIVE + "#give", shadowOf(web).getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.getSettings().getCacheMode());

        // A second failure moves on to the bundled copy and keeps the "#give" hash.
        fail(LIVE + "#give");
        assertEquals(BUNDLED + "#give", shadowOf(web).getLastLoadedUrl());
        // Requests for the bundled URL are answered from the package assets as text/html, with
        // exactly the asset's content.
        WebResourceResponse page = client().shouldInterceptRequest(web, request(BUNDLED, true));
        assertEquals("text/html", page.getMimeType());
        assertEquals(asset(), new String(page.getData().readAllBytes(), "UTF-8"));

        // A third failure leaves the bundled copy loaded; there is no further step.
        fail(LIVE + "#give");
        assertEquals(BUNDLED + "#give", shadowOf(web).getLastLoadedUrl());

        // Once the bundled page finishes, the cache mode returns to LOAD_DEFAULT and history is
        // cleared, so back cannot return to the failed pages.
        client().onPageStarted(web, BUNDLED + "#give", null);
        client().onPageFinished(web, BUNDLED + "#give");
        assertEquals(WebSettings.LOAD_DEFAULT, web.getSettings().getCacheMode());
        assertTrue(shadowOf(web).wasClearHistoryCalled());
    }

    @Test
    public void errorsOfSubresourcesAndOtherSitesAreIgnored() {
        launch("give");
        // A subresource error (mainFrame false) and a main-frame error from another host must both
        // leave the cache mode untouched.
        client().onReceivedError(web(), request(LIVE, false), null);
        client().onReceivedError(web(), request("https://other.example/app/x", true), null);
        idle();
        assertNotEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web().getSettings().getCacheMode());
    }

    @Test
    public void liveLoadThatHangsEightSecondsFallsBack() {
        launch("give");
        client().onPageStarted(web(), LIVE + "#give", null);
        // At 7999 ms the timer has not fired; one more millisecond reaches 8000 and the cache
        // retry starts, so the timeout runs from onPageStarted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7999));
        assertNotEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web().getSettings().getCacheMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web().getSettings().getCacheMode());
    }

    @Test
    public void certificateErrorIsCancelledAndFallsBack() {
        launch(null);
        // Held in an array so the anonymous handler can record the cancel.
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        };
        // An untrusted certificate on the live site must be cancelled and must lead to the same
        // cache retry as a network error.
        client().onReceivedSslError(web(), handler,
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, LIVE));
        idle();
        assertTrue(cancelled[0]);
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web().getSettings().getCacheMode());
    }

    // Bundled copy
    @Test
    public void bundledCopyHoldsTheScreensAndReachesTheBridge() throws Exception {
        // The bundled page must hold the four screen ids, the hash handling and calls to all three
        // bridge methods; a missing string is reported as the assertion message.
        String html = asset();
        for (String s : new String[] {"id=\"meet\"", "id=\"give\"", "id=\"events\"", "id=\"whatsapp\"",
                "location.hash", "hashchange", "AnchorNative.share(", "AnchorNative.copy(",
                "AnchorNative.addToCalendar("}) {
            assertTrue(s, html.contains(s));
        }
    }

    // Stale reload
    @Test
    public void returnAfterTenMinutesReloadsLiveSiteOnce() {
        launch("give");
        client().onPageFinished(web(), LIVE + "#give");
        WebSettings settings = web().getSettings();
        // The first return reloads; the second, with no good load since, does not.
        for (int expected : new int[] {WebSettings.LOAD_DEFAULT, WebSettings.LOAD_NO_CACHE}) {
            // LOAD_NO_CACHE acts as a marker. A reload resets it to LOAD_DEFAULT, while no reload
            // leaves it in place. Eleven minutes passes the ten-minute limit. The first round
            // reloads. The second has had no onPageFinished since, so the marker stays. Both
            // rounds keep LIVE + "#give" as the last loaded URL.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            controller.pause().stop();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
            controller.restart().resume();
            assertEquals(expected, settings.getCacheMode());
            assertEquals(LIVE + "#give", shadowOf(web()).getLastLoadedUrl());
        }
    }

    // Links
    @Test
    public void outsideLinksGoToOtherAppsAndOwnPagesStay() {
        launch(null);
        WebView web = web();
        // Each started() consumes one intent: tel gives ACTION_DIAL, mailto gives ACTION_SENDTO
        // and the wa.me link gives ACTION_VIEW with the same URL.
        assertTrue(client().shouldOverrideUrlLoading(web, request("tel:+254700000000", true)));
        assertEquals(Intent.ACTION_DIAL, started().getAction());
        client().shouldOverrideUrlLoading(web, request("mailto:hello@charity.example", true));
        assertEquals(Intent.ACTION_SENDTO, started().getAction());
        client().shouldOverrideUrlLoading(web, request("https://wa.me/254700000000", true));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://wa.me/254700000000", view.getDataString());

        // The live and bundled pages stay in the WebView (false). An ftp URL on the same host is
        // blocked (true) but starts nothing.
        assertFalse(client().shouldOverrideUrlLoading(web, request(LIVE + "#meet", true)));
        assertFalse(client().shouldOverrideUrlLoading(web, request(BUNDLED, true)));
        assertTrue(client().shouldOverrideUrlLoading(web, request("ftp://charity.example/x", true)));
        assertNull(started());
    }

    @Test
    public void linkWithNoAppShowsToast() {
        launch(null);
        // With activity checking on, startActivity throws when nothing resolves the intent, and
        // the activity must show the no_app toast instead.
        shadowOf(app).checkActivities(true);
        client().shouldOverrideUrlLoading(web(), request("tel:+254700000000", true));
        assertEquals(app.getString(R.string.no_app), ShadowToast.getTextOfLatestToast());
    }

    // Share
    @Test
    public void shareStartsChooserOfPlainText() throws Exception {
        launch(null);
        // The text is wrapped in a chooser whose inner intent is a plain-text ACTION_SEND.
        bridge("share", "Join us");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Join us", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Copy
    @Test
    public void copyPutsTextOnClipboard() throws Exception {
        launch(null);
        // The clip must carry the label checked below and the copied text as its first item.
        bridge("copy", "Paybill 000000");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Sample Charity", clipboard.getPrimaryClip().getDescription().getLabel());
        assertEquals("Paybill 000000", clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    // Add to calendar
    @Test
    public void addToCalendarStartsInsertWithExtras() throws Exception {
        launch(null);
        // Begin and end arrive as strings and are parsed to longs, giving 1000 and 2000. The final
        // false is the all-day flag.
        bridge("addToCalendar", "Meeting", "1000", "2000", "Nairobi", "Bring a friend",
                "FREQ=MONTHLY", false);
        Intent insert = started();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals("Meeting", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(1000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(2000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertFalse(insert.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true));
        assertEquals("Nairobi", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals("Bring a friend", insert.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals("FREQ=MONTHLY", insert.getStringExtra(CalendarContract.Events.RRULE));
    }

    @Test
    public void badBeginThrowsAndEmptyRuleAddsNoRecurrence() throws Exception {
        launch(null);
        try {
            // "soon" cannot be parsed, so NumberFormatException escapes wrapped by reflection and
            // no intent is started. A call with an empty rule then adds no RRULE extra.
            bridge("addToCalendar", "Meeting", "soon", "2000", "", "", "", true);
            throw new AssertionError("no exception");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof NumberFormatException);
        }
        assertNull(started());
        bridge("addToCalendar", "Meeting", "1000", "2000", "", "", "", true);
        assertFalse(started().hasExtra(CalendarContract.Events.RRULE));
    }

    // Back
    @Test
    public void backGoesBackInHistoryElseFinishes() {
        MainActivity activity = launch(null);
        // While the WebView can go back, back calls goBack once and the activity stays. Once it
        // cannot, back finishes the activity.
        shadowOf(web()).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web()).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // Recreation
    @Test
    public void recreationRestoresPageAndDeadRendererRecreates() {
        MainActivity first = launch(null);
        // The pushed entry becomes the current URL. Returning true from onRenderProcessGone marks
        // the crash as handled.
        shadowOf(web()).pushEntryToHistory(BUNDLED + "#events");
        assertTrue(client().onRenderProcessGone(web(), null));
        // Kept before idling, because after recreation web() reads the new activity's WebView.
        WebView old = web();
        idle();
        // Idling runs the recreation: a new activity instance, the old WebView destroyed and the
        // saved URL loaded again.
        assertNotSame(first, controller.get());
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertEquals(BUNDLED + "#events", shadowOf(web()).getLastLoadedUrl());
    }
}
