/*
 * Posts the daily reminder notification and arms the alarm that brings it back. schedule turns an
 * hour and minute into the next matching local time, registers one broadcast PendingIntent aimed
 * back at this receiver and records the trigger time under "next" in the "r" preferences. When
 * that alarm fires, onReceive reads the saved name from the same preferences, shows it through
 * show, then passes the intent to BootReceiver. On API 26 and above, the notification only appears
 * once channel has created the "reminder" channel.
 */
package com.miritec.app.pub;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.util.Calendar;

/** Shows the daily reminder when its alarm fires, and arms the next one. */
public class ReminderReceiver extends BroadcastReceiver {
    /**
     * Channel id used by both channel and show; on API 26 and above the builder posts to this id,
     * so the two must match.
     */
    static final String CHANNEL = "reminder";

    public void onReceive(Context ctx, Intent intent) {
        // A missing name falls back to an empty string, so the notification has blank text rather
        // than none.
        show(ctx, ctx.getSharedPreferences("r", Context.MODE_PRIVATE).getString("name", ""));
        // Arming tomorrow's alarm, as after a reboot, keeps the reminder daily.
        new BootReceiver().onReceive(ctx, intent);
    }

    static void channel(Context ctx) {
        // Channels do not exist below API 26. Creating one again with the same id does not add a
        // second channel.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "تذكير", NotificationManager.IMPORTANCE_HIGH));
    }

    /**
     * h and m are read as device-local hours and minutes. Example: called at 21:30 with 21, 0,
     * today's 21:00 has passed, so the alarm is set for 21:00 tomorrow.
     */
    static void schedule(Context ctx, int h, int m) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, h); c.set(Calendar.MINUTE, m);
        // Zeroing seconds and milliseconds puts the trigger exactly on the minute. A call made
        // during the target minute itself therefore counts as past and goes to tomorrow.
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        // A time already past today rings tomorrow.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_MONTH, 1);
        long at = c.getTimeInMillis();
        // The same request code and intent replace any earlier alarm.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, ReminderReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // From API 31 exact alarms may be refused; an inexact one still rings near the time.
        if (Build.VERSION.SDK_INT < 23) am.setExact(AlarmManager.RTC_WAKEUP, at, pi);
        else if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        // The time is written only after arming, so "next" always matches the alarm just set.
        ctx.getSharedPreferences("r", Context.MODE_PRIVATE).edit().putLong("next", at).apply();
    }

    static void show(Context ctx, String name) {
        // Request code 1 and notification id 1 are fixed. A new reminder replaces one still
        // showing instead of stacking beside it.
        PendingIntent open = PendingIntent.getActivity(ctx, 1, new Intent(ctx, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
        // The title is the app's label, and auto-cancel removes the notification once it is
        // tapped.
        b.setSmallIcon(R.drawable.ic_notif)
            .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.notif_face))
            .setContentTitle(ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()))
            .setContentText(name == null ? "" : name)
            .setContentIntent(open).setAutoCancel(true);
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, b.build());
    }
}
