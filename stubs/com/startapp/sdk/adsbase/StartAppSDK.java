// Stand-in for the StartApp ad SDK: it keeps what it is told and shows no real ads, with no network.
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppSDK {
    public static boolean consent, testAds;
    public static String appId; // null until init

    public static void setUserConsent(Context c, String type, long when, boolean yes) { consent = yes; }
    public static void init(Context c, String id, boolean returnAds) { appId = id; }
    public static void setTestAdsEnabled(boolean on) { testAds = on; }
}
