/*
 * Robolectric tests of the daily reminder path: the bridge's scheduleReminder, setReminderName,
 * status and testNotification calls, the fired alarm reaching ReminderReceiver, and re-arming
 * after boot and at launch. Reminder settings live in the "r" preferences under h, m, name, on and
 * next, which the tests read and write directly. Alarms and notifications are inspected through
 * the shadows of the application's AlarmManager and NotificationManager. The main looper is idled
 * after broadcasts so the receivers have run.
 */
package com.miritec.app.pub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * Times are checked as windows in milliseconds, because the real clock keeps moving between
     * scheduling and asserting.
     */
    static final long MINUTE = 60_000, DAY = 24 * 60 * MINUTE;
    /**
     * Activities and receivers in a test share this application, so its services hold every alarm
     * and notification.
     */
    Application app = RuntimeEnvironment.getApplication();
    MainActivity a;

    MainActivity.Bridge launch() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("Android");
    }

    ShadowAlarmManager alarmManager() { return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)); }

    List<ShadowAlarmManager.ScheduledAlarm> alarms() { return alarmManager().getScheduledAlarms(); }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    void reboot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast is only delivered once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    SharedPreferences prefs() { return app.getSharedPreferences("r", Context.MODE_PRIVATE); }

    /** Saves a reminder at this minute as the page would, so its alarm time has just passed. */
    Calendar saveReminderNow(String name) {
        Calendar now = Calendar.getInstance();
        // commit writes at once, so the next reader sees the values. Since schedule zeroes
        // seconds, this minute already counts as past.
        prefs().edit().putInt("h", now.get(Calendar.HOUR_OF_DAY)).putInt("m", now.get(Calendar.MINUTE))
            .putString("name", name).putBoolean("on", true).commit();
        return now;
    }

    @Test public void scheduleReminderSavesItArmsTheNextTimeAndStatusShowsIt() {
        MainActivity.Bridge b = launch();
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 2);
        b.scheduleReminder(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), "الورد");
        assertTrue(prefs().getBoolean("on", false));
        assertEquals(soon.get(Calendar.HOUR_OF_DAY), prefs().getInt("h", -1));
        assertEquals("الورد", prefs().getString("name", null));
        long at = alarms().get(0).getTriggerAtMs(), now = System.currentTimeMillis();
        // Two minutes ahead gives a trigger within the next two minutes: today's target minute,
        // with seconds zeroed.
        assertTrue(at > now && at <= now + 2 * MINUTE);
        assertEquals(at, prefs().getLong("next", 0));
        // In a fresh test neither notification permission nor battery exemption is held. next is
        // formatted as day, month and time in the Arabic locale.
        assertEquals("{\"notif\":false,\"battery\":false,\"next\":\""
            + new SimpleDateFormat("d MMM HH:mm", new Locale("ar")).format(at) + "\"}", b.status());

        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -1);
        b.scheduleReminder(past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE), null);
        // Still one alarm: the same PendingIntent replaces the earlier one rather than adding a
        // second.
        assertEquals(1, alarms().size());
        at = alarms().get(0).getTriggerAtMs();
        assertTrue(at > now + DAY - 2 * MINUTE && at <= now + DAY);
        // A null name is saved as an empty string.
        assertEquals("", prefs().getString("name", null));
    }

    @Test public void theFiredAlarmShowsTheNamedNotificationAndArmsTomorrow() {
        Calendar now = saveReminderNow("قديم");
        launch().setReminderName("الورد");
        // Removing next before firing proves the receiver writes it again for tomorrow.
        prefs().edit().remove("next").commit();
        alarmManager().fireAlarm(alarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = notifications().get(0);
        assertEquals("التمساح", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The fired alarm shows the name from setReminderName, not the one saved first.
        assertEquals("الورد", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.contentIntent);
        long at = prefs().getLong("next", 0);
        // The saved minute had already passed, so the re-armed time falls within a day of it.
        assertTrue(at > now.getTimeInMillis() + DAY - 2 * MINUTE && at <= now.getTimeInMillis() + DAY);
        assertEquals(at, alarms().get(0).getTriggerAtMs());
    }

    @Test public void aSavedReminderIsReArmedAfterRebootAndAtLaunchButNoneWhenOff() {
        reboot();
        launch();
        // Before any reminder is saved, neither boot nor launch arms an alarm.
        assertTrue(alarms().isEmpty());
        saveReminderNow("");
        reboot();
        assertEquals(1, alarms().size());
        prefs().edit().remove("next").commit();
        launch();
        assertTrue(prefs().getLong("next", 0) > System.currentTimeMillis());
        // Launch re-arms a saved reminder, writing a future next without adding a second alarm.
        assertEquals(1, alarms().size());
    }

    @Test public void testNotificationAsksForThePermissionFirstThenShows() {
        MainActivity.Bridge b = launch();
        b.testNotification("تجربة");
        // Without POST_NOTIFICATIONS, the first call asks under code 9 and posts nothing.
        assertEquals(9, shadowOf(a).getLastRequestedPermission().requestCode);
        assertTrue(notifications().isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        b.testNotification("تجربة");
        // Once the permission is granted, the same call posts the given text right away.
        assertEquals("تجربة", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
