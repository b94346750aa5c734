/*
 * On any broadcast it receives, if the "r" preferences hold on=true, it passes the saved hour and
 * minute (defaults 19 and 0) to ReminderReceiver.schedule.
 */
package com.miritec.app.pub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/** Re-schedules the reminder after the phone reboots. */
public class BootReceiver extends BroadcastReceiver {
    public void onReceive(Context ctx, Intent intent) {
        SharedPreferences p = ctx.getSharedPreferences("r", Context.MODE_PRIVATE);
        if (p.getBoolean("on", false))
            ReminderReceiver.schedule(ctx, p.getInt("h",19), p.getInt("m",0));
    }
}
