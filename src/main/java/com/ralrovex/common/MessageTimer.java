package com.ralrovex.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

/**
 * A one-shot wakeup alarm that calls onTimeout through a broadcast of its own action. When
 * onTimeout returns true the alarm is set again with the same delay.
 */
public abstract class MessageTimer {
    private final Context context;
    private final String action;
    private final AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    private int delayMs;

    public MessageTimer(Context context, String action) {
        this.context = context;
        this.action = action;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter(action));
        }
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    protected abstract boolean onTimeout();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            alarmIntent = null;
            if (onTimeout()) {
                schedule(delayMs);
            }
        }
    };

    /** Replaces any pending alarm. */
    public void schedule(int ms) {
        cancel();
        delayMs = ms;
        Intent alarm = new Intent(action).setPackage(context.getPackageName());
        alarmIntent = PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ms, alarmIntent);
    }

    public void cancel() {
        if (alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
            alarmIntent = null;
        }
    }

    public void dispose() {
        cancel();
        context.unregisterReceiver(receiver);
    }
}
