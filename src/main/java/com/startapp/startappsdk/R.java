package com.startapp.startappsdk;

public final class R {
    public static final class drawable { public static final int ic_notif = 0x7f010000; public static final int notif_face = 0x7f010001; }
    public static final class mipmap { public static final int ic_launcher = 0x7f030000; }
    public static final class integer { public static final int com_startapp_sdk_aar = 0x7f020000; }
}
