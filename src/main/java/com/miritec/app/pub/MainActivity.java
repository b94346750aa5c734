/*
 * Hosts one WebView that is fed pages from the bundled www assets under the host appassets.local,
 * and exposes a JavaScript object named Android through which the page drives native features: ad
 * consent and a bottom banner, runtime permissions, saving a bundled PDF to Downloads, reminder
 * settings in the "r" preferences, and crash logs. onCreate installs a crash handler that writes
 * crash.txt, builds the layout, then runs nativeInit, which starts ads only if consent was saved
 * earlier and re-applies a saved reminder. Permission dialogs use code 7 for web media requests, 8
 * for the page's own check (answered through window.onNativePerms) and 9 for the notification
 * test, all handled in onRequestPermissionsResult. Nearly every step catches Throwable, so a
 * failure is dropped quietly instead of ending the app.
 */
package com.miritec.app.pub;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.sdk.adsbase.StartAppSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends Activity {

    /**
     * Requests for this host are answered from the assets in shouldInterceptRequest; navigation to
     * any other host is cancelled.
     */
    static final String HOST = "appassets.local";
    static final String STARTAPP_APP_ID = "YOUR_STARTAPP_APP_ID"; // StartApp (Ad🤓) App ID

    WebView web;
    /**
     * Web media request held while the code 7 dialog is open; onRequestPermissionsResult answers
     * it and clears it, and a newer request overwrites it.
     */
    PermissionRequest pendingWeb;
    /**
     * Holds the banner below the WebView; it starts GONE and Bridge.adBanner shows or hides it.
     */
    FrameLayout adBox;
    /**
     * Set only after adInitSdk finishes without throwing; until then adLoad returns at once.
     */
    boolean adReady = false;
    /**
     * Becomes true when the first adLoad builds the banner; later calls only reload that banner.
     */
    boolean adStarted = false;
    com.startapp.sdk.ads.banner.Banner adBanner = null;

    @Override
    protected void onCreate(Bundle sis) {
        super.onCreate(sis);
        // Installed first, so a crash during the layout or WebView setup that follows is still
        // written to crash.txt.
        installCrashHandler();
        try { getWindow().setStatusBarColor(0xffffffff); } catch (Throwable ig) {}
        try {
            // Dark status-bar icons need API 23; older devices keep the white bar with default
            // icons.
            if (Build.VERSION.SDK_INT >= 23) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } catch (Throwable ig) {}
        // If building the WebView throws, showFallback puts up a text screen and sets web to null,
        // which the null checks elsewhere rely on.
        try { startWeb(sis); }
        catch (Throwable t) { showFallback(t); }
        // Runs even when the WebView failed, so a saved reminder is still re-applied.
        try { nativeInit(); } catch (Throwable ig) {}
    }

    void startWeb(Bundle sis) {
        web = new WebView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(0xffffffff);
        adBox = new FrameLayout(this);
        adBox.setVisibility(View.GONE);
        // Zero height with weight 1 makes the WebView fill whatever height the banner does not
        // use.
        col.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        col.addView(adBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(col);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);

        web.setBackgroundColor(0xffffffff);
        // Page scripts reach Bridge as window.Android; its methods run on a WebView background
        // thread, which is why most of them hand their work to runOnUiThread.
        web.addJavascriptInterface(new Bridge(), "Android");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                try {
                    Uri u = r.getUrl();
                    if (HOST.equals(u.getHost())) {
                        String path = u.getPath();
                        if (path == null || path.equals("/") || path.isEmpty()) path = "/index.html";
                        // A missing asset throws; the catch below returns null, which leaves the
                        // request to the WebView's normal loading.
                        InputStream in = getAssets().open("www" + path);
                        // The MIME type comes from the extension only; any other one, such as .svg
                        // or .woff, is sent as application/octet-stream.
                        String mime = path.endsWith(".html") ? "text/html"
                            : path.endsWith(".js") ? "text/javascript"
                            : path.endsWith(".css") ? "text/css"
                            : path.endsWith(".png") ? "image/png"
                            : path.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
                        return new WebResourceResponse(mime, "utf-8", in);
                    }
                } catch (Throwable ig) {}
                return null;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Returning true cancels the navigation, so links to any other host do nothing and
                // only same-host pages open.
                return !HOST.equals(r.getUrl().getHost());
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final android.webkit.PermissionRequest req) {
                // Moves to the UI thread before checking permissions and calling
                // requestPermissions.
                runOnUiThread(new Runnable() { public void run() {
                    try {
                        java.util.ArrayList<String> missing = new java.util.ArrayList<String>();
                        java.util.ArrayList<String> grant = new java.util.ArrayList<String>();
                        // Resources other than audio and video capture are neither granted nor
                        // asked for, so a request for only those ends in deny.
                        for (String r : req.getResources()) {
                            if (r.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                                if (has(Manifest.permission.RECORD_AUDIO)) grant.add(r);
                                else missing.add(Manifest.permission.RECORD_AUDIO);
                            } else if (r.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                                if (has(Manifest.permission.CAMERA)) grant.add(r);
                                else missing.add(Manifest.permission.CAMERA);
                            }
                        }
                        // Grants right away only when no Android permission is missing; if any is,
                        // the whole request waits for code 7, even the parts already allowed.
                        if (missing.isEmpty()) {
                            if (grant.isEmpty()) req.deny();
                            else req.grant(grant.toArray(new String[0]));
                        } else {
                            pendingWeb = req;
                            requestPermissions(missing.toArray(new String[0]), 7);
                        }
                    } catch (Throwable t) { try { req.deny(); } catch (Throwable x) {} }
                }});
            }
        });

        // A fresh start loads the index page; after the activity is recreated the WebView history
        // saved in onSaveInstanceState is restored instead.
        if (sis == null) web.loadUrl("https://" + HOST + "/index.html");
        else web.restoreState(sis);
    }

    void nativeInit() {
        // The SDK starts here only if consent was stored on an earlier run; otherwise it waits for
        // Bridge.adConsent(true).
        try { if (adConsentSaved()) adInitSdk(); } catch (Throwable ig) {}
        ReminderReceiver.channel(this);
        SharedPreferences p = getSharedPreferences("r", MODE_PRIVATE);
        if (p.getBoolean("on", false))
            ReminderReceiver.schedule(this, p.getInt("h",19), p.getInt("m",0));
    }

    // ---- StartApp (Ad🤓) ------------------------------------------------
    boolean adConsentSaved() {
        try { return getSharedPreferences("ad", MODE_PRIVATE).getBoolean("consent", false); }
        catch (Throwable t) { return false; }
    }

    /**
     * Checked by adInitSdk; it returns true, so adReady alone prevents a second init.
     */
    boolean adUsable() { return true; }

    void adInitSdk() {
        try {
            // If init throws, adReady stays false and a later call tries again.
            if (adReady || !adUsable()) return;
            // Records consent as given, stamped with the current time, before the SDK is
            // initialised.
            StartAppSDK.setUserConsent(this, "pas", System.currentTimeMillis(), true);
            StartAppSDK.init(this, STARTAPP_APP_ID, false);
            StartAppSDK.setTestAdsEnabled(false);
            adReady = true;
        } catch (Throwable ig) {}
    }

    void adSetConsent(boolean yes) {
        try { getSharedPreferences("ad", MODE_PRIVATE).edit().putBoolean("consent", yes).apply(); } catch (Throwable ig) {}
        // Turning consent off only stores false; an SDK and banner already started are left
        // running.
        if (yes) { adInitSdk(); adLoad(); }
    }

    void adLoad() {
        try {
            // Needs the layout and an initialised SDK; returning here leaves adStarted false, so a
            // later call can still build the banner.
            if (adBox == null || !adReady) return;
            if (adStarted) { if (adBanner != null) adBanner.loadAd(); return; }
            adStarted = true;
            adBanner = new com.startapp.sdk.ads.banner.Banner(this);
            adBanner.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            adBox.addView(adBanner);
            adBanner.loadAd();
            // After 15000 ms (15 s), if the banner still has no child views, one more load is
            // requested.
            new Handler(getMainLooper()).postDelayed(new Runnable() { public void run() {
                try {
                    if (adBanner != null && adBanner.getChildCount() == 0) adBanner.loadAd();
                } catch (Throwable ig) {}
            }}, 15000);
        } catch (Throwable ig) {}
    }
    // ---- end StartApp (Ad🤓) ---------------------------------------------

    void showFallback(Throwable t) {
        try {
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setBackgroundColor(0xffffffff);
            col.setPadding(40, 90, 40, 40);
            TextView tv = new TextView(this);
            // Shows a fixed Arabic message followed by the Throwable's toString, so the error
            // class and message are visible on screen.
            tv.setText("التمساح\n\n" + "مش قادر يفتح الشاشة.\n\n" + t);
            tv.setTextSize(16);
            tv.setTextColor(0xff000000);
            col.addView(tv);
            setContentView(col);
            // With web null, onSaveInstanceState, onBackPressed and the code 8 callback skip the
            // half-built WebView.
            web = null;
        } catch (Throwable ig) {}
    }

    // Crash diagnostics: dump the stack to a file that lastCrash() can read
    void installCrashHandler() {
        try {
            // The handler found here is called afterwards, so the usual crash handling still runs
            // after the file is written.
            final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread t, Throwable e) {
                    try {
                        File f = new File(getFilesDir(), "crash.txt");
                        // PrintWriter truncates crash.txt, so only the latest crash is kept;
                        // Bridge.lastCrash reads it back.
                        java.io.PrintWriter pw = new java.io.PrintWriter(f, "UTF-8");
                        pw.println(new java.util.Date().toString());
                        e.printStackTrace(pw);
                        pw.close();
                    } catch (Throwable ig) {}
                    if (prev != null) prev.uncaughtException(t, e);
                }
            });
        } catch (Throwable ig) {}
    }

    boolean has(String perm) {
        try {
            // Below API 23 permissions are granted at install time, so the answer is true; any
            // error counts as not granted.
            return Build.VERSION.SDK_INT < 23 || checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) { return false; }
    }

    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Writes the history into the bundle that startWeb later restores from.
        try { if (web != null) web.saveState(out); } catch (Throwable ig) {}
    }

    public void onRequestPermissionsResult(int rc, String[] perms, int[] res) {
        try {
            // Permissions are checked again with has instead of reading res, so each resource is
            // granted only if its Android permission is held now.
            if (rc == 7 && pendingWeb != null) {
                java.util.ArrayList<String> grant = new java.util.ArrayList<String>();
                for (String r : pendingWeb.getResources()) {
                    if (r.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE) && has(Manifest.permission.RECORD_AUDIO)) grant.add(r);
                    if (r.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE) && has(Manifest.permission.CAMERA)) grant.add(r);
                }
                if (grant.isEmpty()) pendingWeb.deny();
                else pendingWeb.grant(grant.toArray(new String[0]));
                pendingWeb = null;
                return;
            }
            // Code 9 comes from testNotification and needs no follow-up; the page has to call
            // testNotification again.
            if (rc == 9) return;
            if (rc == 8) {
                // Builds a string such as mic:ok,cam:no,notif:granted for the page.
                final String status = "mic:" + (has(Manifest.permission.RECORD_AUDIO) ? "ok" : "no")
                    + ",cam:" + (has(Manifest.permission.CAMERA) ? "ok" : "no")
                    + ",notif:" + (notifOk() ? "granted" : "denied");
                // The script runs on the UI thread and calls window.onNativePerms only if the page
                // defined it.
                if (web != null) web.post(new Runnable() { public void run() {
                    try { web.evaluateJavascript("window.onNativePerms&&window.onNativePerms('" + status + "')", null); } catch (Throwable ig) {}
                }});
            }
        } catch (Throwable t) {}
    }

    boolean notifOk() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions count as
        // allowed.
        if (Build.VERSION.SDK_INT < 33) return true;
        return has(Manifest.permission.POST_NOTIFICATIONS);
    }

    public void onBackPressed() {
        try {
            // Back steps through the WebView history first; only on its first page does it fall
            // through to closing the activity.
            if (web != null && web.canGoBack()) { web.goBack(); return; }
        } catch (Throwable t) {}
        super.onBackPressed();
    }

    class Bridge {
        /**
         * Lets the page tell that it is running inside the app.
         */
        @JavascriptInterface public boolean isApp() { return true; }

        @JavascriptInterface public void adConsent(final boolean yes) {
            try { runOnUiThread(new Runnable() { public void run() { adSetConsent(yes); } }); } catch (Throwable t) {}
        }

        @JavascriptInterface public void adBanner(final boolean show) {
            try { runOnUiThread(new Runnable() { public void run() {
                try {
                    if (adBox == null) return;
                    if (show) adLoad();
                    // The box is shown or hidden whether or not adLoad built a banner.
                    adBox.setVisibility(show ? View.VISIBLE : View.GONE);
                } catch (Throwable ig) {}
            }}); } catch (Throwable t) {}
        }

        @JavascriptInterface public void askPermissions() {
            try {
                runOnUiThread(new Runnable() { public void run() {
                    try {
                        java.util.ArrayList<String> need = new java.util.ArrayList<String>();
                        if (!has(Manifest.permission.RECORD_AUDIO)) need.add(Manifest.permission.RECORD_AUDIO);
                        if (!has(Manifest.permission.CAMERA)) need.add(Manifest.permission.CAMERA);
                        if (Build.VERSION.SDK_INT >= 33 && !has(Manifest.permission.POST_NOTIFICATIONS))
                            need.add(Manifest.permission.POST_NOTIFICATIONS);
                        // When nothing is missing, the result handler is called directly with code
                        // 8 so the page still gets its status callback.
                        if (need.isEmpty()) onRequestPermissionsResult(8, new String[0], new int[0]);
                        else requestPermissions(need.toArray(new String[0]), 8);
                    } catch (Throwable t) {}
                }});
            } catch (Throwable t) {}
        }

        @JavascriptInterface public void touch() {
            try {
                // Stores the current time in epoch milliseconds under lastOpen in the miritec
                // preferences.
                getSharedPreferences("miritec", MODE_PRIVATE).edit().putLong("lastOpen", System.currentTimeMillis()).apply();
            } catch (Throwable t) {}
        }

        @JavascriptInterface public void yusufEnabled(boolean on) {
            try { getSharedPreferences("miritec", MODE_PRIVATE).edit().putBoolean("yusuf", on).apply(); } catch (Throwable t) {}
        }

        @JavascriptInterface public void saveBook() {
            // The asset stream closes here, whichever step fails.
            try (InputStream is = getAssets().open("www/khitat.pdf")) {
                Uri saved = null;
                // From API 29 the PDF becomes a Downloads entry through MediaStore; older versions
                // write the file into the public Downloads folder.
                if (Build.VERSION.SDK_INT >= 29) {
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.MediaColumns.DISPLAY_NAME, "خطة التمساح.pdf");
                    cv.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
                    cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    saved = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    // copy closes the output stream, and the try-with-resources closes the asset.
                    copy(is, getContentResolver().openOutputStream(saved));
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    if (!dir.exists()) dir.mkdirs();
                    File f = new File(dir, "خطة التمساح.pdf");
                    // FileOutputStream replaces any existing file of that fixed name.
                    copy(is, new FileOutputStream(f));
                    // Hands the new file to the media scanner so other apps can see it.
                    android.media.MediaScannerConnection.scanFile(MainActivity.this,
                        new String[]{ f.getAbsolutePath() }, new String[]{ "application/pdf" }, null);
                }
                // saved stays null on the older path, so the viewer is opened only for the
                // MediaStore Uri.
                final Uri u = saved;
                runOnUiThread(new Runnable() { public void run() {
                    try {
                        Toast.makeText(MainActivity.this, "الكتاب اتحفظ في التنزيلات", Toast.LENGTH_LONG).show();
                        if (u != null) {
                            Intent in = new Intent(Intent.ACTION_VIEW);
                            in.setDataAndType(u, "application/pdf");
                            // NEW_TASK plus the read grant let another app open the content Uri as
                            // a PDF.
                            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(in);
                        }
                    } catch (Throwable ig) {}
                }});
            } catch (Throwable t) {
                try { runOnUiThread(new Runnable() { public void run() {
                    try { Toast.makeText(MainActivity.this, "مش قادر أحفظ الملف", Toast.LENGTH_LONG).show(); } catch (Throwable ig) {}
                }}); } catch (Throwable ig) {}
            }
        }

        void copy(InputStream is, OutputStream os) throws java.io.IOException {
            // Closes the output stream, also when the copy fails; the caller closes the input.
            try {
                // read returns -1 at end of stream and 0 only for an empty buffer, so the
                // 8192-byte buffer ends the loop only at end of stream.
                byte[] b = new byte[8192]; int n;
                while ((n = is.read(b)) > 0) os.write(b, 0, n);
                os.flush();
            } finally { os.close(); }
        }

        @JavascriptInterface public void scheduleReminder(int h, int m, String name) {
            try {
                SharedPreferences p = getSharedPreferences("r", MODE_PRIVATE);
                // on=true makes nativeInit and BootReceiver re-apply this time later; a null name
                // is stored as an empty string.
                p.edit().putInt("h", h).putInt("m", m)
                    .putString("name", name==null?"":name).putBoolean("on", true).apply();
                ReminderReceiver.schedule(MainActivity.this, h, m);
            } catch (Throwable t) {}
        }

        @JavascriptInterface public void setReminderName(String name) {
            try {
                getSharedPreferences("r", MODE_PRIVATE).edit().putString("name", name==null?"":name).apply();
            } catch (Throwable t) {}
        }

        @JavascriptInterface public void testNotification(final String name) {
            try {
                runOnUiThread(new Runnable() { public void run() {
                    try {
                        // notifOk is false only on API 33+ without the permission; then only the
                        // code 9 dialog appears and no notification is shown.
                        if (!notifOk() && Build.VERSION.SDK_INT >= 33) {
                            requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 9);
                        } else {
                            ReminderReceiver.show(MainActivity.this, name);
                        }
                    } catch (Throwable ig) {}
                }});
            } catch (Throwable t) {}
        }

        @JavascriptInterface public void askBattery() {
            try {
                runOnUiThread(new Runnable() { public void run() {
                    try {
                        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                        // The exemption prompt opens only when the package is not already exempt;
                        // if it throws, the general battery optimisation settings list opens
                        // instead.
                        if (Build.VERSION.SDK_INT >= 23 && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                            startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:" + getPackageName())));
                        }
                    } catch (Throwable t) {
                        try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); } catch (Throwable ig) {}
                    }
                }});
            } catch (Throwable t) {}
        }

        // JSON health summary: notification permission, battery optimisation, next reminder
        @JavascriptInterface public String status() {
            boolean batteryOk = true;
            try {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                // Below API 23 there is no battery optimisation, so batteryOk stays true.
                if (Build.VERSION.SDK_INT >= 23) batteryOk = pm.isIgnoringBatteryOptimizations(getPackageName());
            } catch (Throwable t) {}
            try {
                SharedPreferences p = getSharedPreferences("r", MODE_PRIVATE);
                // next is read as epoch milliseconds; 0 or a missing key gives an empty string.
                long next = p.getLong("next", 0);
                String nextTxt = next > 0
                    ? new java.text.SimpleDateFormat("d MMM HH:mm", new java.util.Locale("ar")).format(new java.util.Date(next))
                    : "";
                // Gives text such as {"notif":true,"battery":false,"next":"..."} for the page to
                // parse.
                return "{\"notif\":" + notifOk() + ",\"battery\":" + batteryOk + ",\"next\":\"" + nextTxt + "\"}";
            } catch (Throwable t) {
                // On any failure the page gets an all-clear with no next time.
                return "{\"notif\":true,\"battery\":true,\"next\":\"\"}";
            }
        }

        @JavascriptInterface public String lastCrash() {
            try {
                File f = new File(getFilesDir(), "crash.txt");
                if (!f.exists()) return "";
                java.io.BufferedReader br = new java.io.BufferedReader(
                    new java.io.InputStreamReader(new java.io.FileInputStream(f), "UTF-8"));
                StringBuilder sb = new StringBuilder(); String ln; int n = 0;
                // Returns at most 40 lines: the date line and the first 39 lines of the stack
                // trace.
                while ((ln = br.readLine()) != null && n < 40) { sb.append(ln).append('\n'); n++; }
                br.close();
                return sb.toString();
            } catch (Throwable t) { return ""; }
        }
    }
}
