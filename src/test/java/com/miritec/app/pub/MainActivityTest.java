/*
 * Robolectric tests of MainActivity as seen through its WebView and the JavaScript interface
 * registered as "Android". Each test builds a fresh activity with launch, which stores it in a and
 * returns the bridge. The tests then drive page calls, the WebView clients and permission
 * callbacks, and check the shadows of the WebView, activity, content resolver and toasts. The ad
 * SDK keeps its state in static fields that outlive a single activity, so tests reading them reset
 * appId first. Permission requests are told apart by request code: 7 for page capture and 8 for
 * askPermissions.
 */
package com.miritec.app.pub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.adsbase.StartAppSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by launch; tests reach the activity's web, adBox and preferences through it.
     */
    MainActivity a;

    MainActivity.Bridge launch() {
        // setup runs create, start and resume, so the page is loaded and the bridge attached
        // before launch returns.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("Android");
    }

    /**
     * Every method on the proxy returns the same parsed Uri, so only getUrl gives a usable answer.
     * A call such as isForMainFrame would fail with a ClassCastException.
     */
    static WebResourceRequest req(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(MainActivityTest.class.getClassLoader(),
            new Class<?>[]{ WebResourceRequest.class }, (p, m, args) -> Uri.parse(url));
    }

    /** A page's capture request, recording how the app decides it. */
    static class Capture extends PermissionRequest {
        /**
         * granted stays null and denied false until the app decides, so a test can tell an
         * undecided request from a refused one.
         */
        final String[] res; String[] granted; boolean denied;
        Capture(String... res) { this.res = res; }
        public Uri getOrigin() { return null; }
        public String[] getResources() { return res; }
        public void grant(String[] r) { granted = r; }
        public void deny() { denied = true; }
    }

    /**
     * Only the asset host is served. The root and index.html come back as HTML and the PDF as
     * application/pdf, while a missing asset and other hosts get null. Navigation to another host
     * is overridden (true), and same-host pages load in the WebView.
     */
    @Test public void launchLoadsThePageFromAssetsAboveAHiddenAdBoxAndStaysOnItsHost() {
        assertNotNull(launch());
        assertEquals("https://appassets.local/index.html", shadowOf(a.web).getLastLoadedUrl());
        assertEquals(View.GONE, a.adBox.getVisibility());
        assertSame(a.web.getParent(), a.adBox.getParent());
        WebViewClient c = shadowOf(a.web).getWebViewClient();
        assertEquals("text/html", c.shouldInterceptRequest(a.web, req("https://appassets.local/")).getMimeType());
        assertEquals("text/html", c.shouldInterceptRequest(a.web, req("https://appassets.local/index.html")).getMimeType());
        assertEquals("application/pdf", c.shouldInterceptRequest(a.web, req("https://appassets.local/khitat.pdf")).getMimeType());
        assertNull(c.shouldInterceptRequest(a.web, req("https://appassets.local/missing.js")));
        assertNull(c.shouldInterceptRequest(a.web, req("https://example.com/index.html")));
        assertTrue(c.shouldOverrideUrlLoading(a.web, req("https://example.com/")));
        assertFalse(c.shouldOverrideUrlLoading(a.web, req("https://appassets.local/other.html")));
    }

    @Test public void recreationRestoresTheHistoryThatBackStepsThrough() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(c.get().web).pushEntryToHistory("https://appassets.local/index.html");
        shadowOf(c.get().web).pushEntryToHistory("https://appassets.local/b.html");
        // Both pushed entries survive recreation. The first back press steps back once without
        // finishing; the second finds no earlier entry and finishes the activity.
        c.recreate();
        assertEquals("https://appassets.local/b.html", c.get().web.getUrl());
        c.get().onBackPressed();
        assertEquals(1, shadowOf(c.get().web).getGoBackInvocations());
        assertFalse(c.get().isFinishing());
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
    }

    /**
     * Throwing from startWeb simulates a device where the WebView cannot be built. startWeb has
     * package access, so this subclass must stay in the same package.
     */
    public static class Broken extends MainActivity {
        @Override void startWeb(Bundle sis) { throw new IllegalStateException("no webview"); }
    }

    @Test public void aWebViewThatFailsToBuildLeavesTheFallbackText() {
        Broken b = Robolectric.buildActivity(Broken.class).setup().get();
        // The fallback text is the first child of the content view's first child. It begins with a
        // fixed message followed by the exception's toString.
        ViewGroup col = (ViewGroup) ((ViewGroup) b.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) col.getChildAt(0)).getText().toString()
            .startsWith("التمساح\n\nمش قادر يفتح الشاشة.\n\njava.lang.IllegalStateException: no webview"));
        assertNull(b.web);
    }

    /**
     * A request for both resources asks for RECORD_AUDIO and CAMERA under code 7 and stays
     * undecided until the result arrives.
     */
    @Test public void pageCaptureIsGrantedWhenHeldAndDecidedAfterAskingOtherwise() {
        launch();
        ShadowActivity s = shadowOf(a);
        Capture both = new Capture(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        shadowOf(a.web).getWebChromeClient().onPermissionRequest(both);
        assertEquals(7, s.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{ Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA },
            s.getLastRequestedPermission().requestedPermissions);
        assertNull(both.granted);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The result arrays are empty, yet audio capture alone is granted, so the decision follows
        // the permissions actually held rather than the arrays.
        a.onRequestPermissionsResult(7, new String[0], new int[0]);
        assertArrayEquals(new String[]{ PermissionRequest.RESOURCE_AUDIO_CAPTURE }, both.granted);

        Capture video = new Capture(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // The camera is still not held, so a video-only request is denied after asking.
        shadowOf(a.web).getWebChromeClient().onPermissionRequest(video);
        a.onRequestPermissionsResult(7, new String[0], new int[0]);
        assertTrue(video.denied);

        Capture audio = new Capture(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // An audio-only request is granted at once without a new request, because its permission
        // is already held.
        shadowOf(a.web).getWebChromeClient().onPermissionRequest(audio);
        assertArrayEquals(audio.res, audio.granted);
    }

    @Test public void askPermissionsAsksForWhatIsMissingAndReportsToThePage() {
        // With nothing held, all three permissions are asked for under code 8.
        launch().askPermissions();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(8, r.requestCode);
        assertArrayEquals(new String[]{ Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.POST_NOTIFICATIONS }, r.requestedPermissions);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(8, r.requestedPermissions, new int[]{ -1, 0, -1 });
        // The report reaches the WebView through the main looper, so it must be idled before
        // reading the last evaluated script.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.onNativePerms&&window.onNativePerms('mic:no,cam:ok,notif:denied')",
            shadowOf(a.web).getLastEvaluatedJavascript());
    }

    /**
     * On the first launch there is no stored consent, so the SDK is not initialised.
     * adConsent(true) stores "consent" in the "ad" preferences, initialises the SDK with
     * STARTAPP_APP_ID and puts a Banner as adBox's first child.
     */
    @Test public void adConsentStartsTheSdkAndBannerAndIsKeptForTheNextLaunch() {
        StartAppSDK.appId = null;
        MainActivity.Bridge b = launch();
        assertNull(StartAppSDK.appId);
        b.adConsent(true);
        assertTrue(a.getSharedPreferences("ad", Context.MODE_PRIVATE).getBoolean("consent", false));
        assertEquals(MainActivity.STARTAPP_APP_ID, StartAppSDK.appId);
        assertTrue(StartAppSDK.consent);
        // One child inside the banner shows that loadAd ran.
        assertEquals(1, ((Banner) a.adBox.getChildAt(0)).getChildCount());
        b.adBanner(true);
        assertEquals(View.VISIBLE, a.adBox.getVisibility());
        b.adBanner(false);
        assertEquals(View.GONE, a.adBox.getVisibility());

        StartAppSDK.appId = null;
        // With consent stored, the second launch initialises the SDK again without the page
        // asking.
        launch();
        assertEquals(MainActivity.STARTAPP_APP_ID, StartAppSDK.appId);
    }

    @Test public void saveBookCopiesThePdfToDownloadsAndOpensIt() throws IOException {
        MainActivity.Bridge b = launch();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The shadow resolver gives the first inserted row id 1 and the next id 2. Registering
        // streams at those Uris captures what each saveBook call writes.
        Uri saved = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
        shadowOf(a.getContentResolver()).registerOutputStream(saved, out);
        b.saveBook();
        byte[] pdf = a.getAssets().open("www/khitat.pdf").readAllBytes();
        // Byte-for-byte equality with the bundled asset shows the whole file was copied.
        assertArrayEquals(pdf, out.toByteArray());
        assertEquals("خطة التمساح.pdf", shadowOf(a.getContentResolver()).getInsertStatements().get(0)
            .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("الكتاب اتحفظ في التنزيلات", ShadowToast.getTextOfLatestToast());
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(saved, view.getData());
        assertEquals("application/pdf", view.getType());

        // The disk fills during the next copy: the failure shows and the stream is still closed.
        boolean[] closed = { false };
        shadowOf(a.getContentResolver()).registerOutputStream(
            ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 2), new OutputStream() {
                // The write throws on the first byte. The stream must still be closed, the failure
                // toast must replace the success one, and no viewer may start.
                public void write(int c) throws IOException { throw new IOException("disk full"); }
                public void close() { closed[0] = true; }
            });
        b.saveBook();
        assertTrue(closed[0]);
        assertEquals("مش قادر أحفظ الملف", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void askBatteryRequestsTheExemption() {
        launch().askBattery();
        Intent in = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, in.getAction());
        // The data is "package:" followed by the application id, the form this settings action
        // expects.
        assertEquals("package:com.miritec.app.pub", in.getDataString());
    }

    /**
     * Recurses n times before creating the exception, giving its stack trace about n extra frames
     * of deep and well over 40 lines.
     */
    static Throwable deep(int n) { return n == 0 ? new IllegalStateException("boom") : deep(n - 1); }

    @Test public void anUncaughtExceptionComesBackFromLastCrashCutTo40Lines() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Clearing the handler first means the handler read back after launch is one the app
        // installed. The previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            MainActivity.Bridge b = launch();
            assertEquals("", b.lastCrash());
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), deep(50));
            String[] lines = b.lastCrash().split("\n");
            // A 50-frame trace is cut to exactly 40 lines. The exception's toString is the second
            // line, so one line comes before it.
            assertEquals(40, lines.length);
            assertEquals("java.lang.IllegalStateException: boom", lines[1]);
        } finally { Thread.setDefaultUncaughtExceptionHandler(before); }
    }

    @Test public void pageHelpersStoreTheirValues() {
        MainActivity.Bridge b = launch();
        assertTrue(b.isApp());
        // touch stores a positive lastOpen time and yusufEnabled stores its flag, both in the
        // "miritec" preferences.
        b.touch();
        b.yusufEnabled(true);
        assertTrue(a.getSharedPreferences("miritec", Context.MODE_PRIVATE).getLong("lastOpen", 0) > 0);
        assertTrue(a.getSharedPreferences("miritec", Context.MODE_PRIVATE).getBoolean("yusuf", false));
    }
}
