package com.aldero.app.notify;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.aldero.app.data.Reminder;

/**
 * Schedules up to three alarms per reminder:
 *   - KIND_LEAD      at dueAt - 30 minutes ("30 minutes away")
 *   - KIND_DUE       at dueAt                ("Reminder due now")
 *   - KIND_FOLLOWUP  at dueAt + 24 hours     ("Still not done — due 24 hours ago")
 * The lead and follow-up alarms are only scheduled when their trigger time is
 * in the future. Idempotent — re-calling cancels all prior alarms first, so a
 * lead or follow-up that the new plan drops does not stay armed.
 * On Android 12+, exact-alarm permission can be revoked; we catch that
 * and fall back to {@link AlarmManager#setAndAllowWhileIdle} so reminders still fire.
 */
public class AlarmScheduler {

    public static void schedule(Context ctx, Reminder reminder) {
        cancel(ctx, reminder);
        long now = System.currentTimeMillis();
        // One "now" is used for the whole plan, so lead and follow-up are judged against the same
        // instant.
        for (AlarmPlan.Planned p : AlarmPlan.plan(now, reminder.dueAt, reminder.doneAt)) {
            setAlarm(ctx, reminder.id, p.kind, p.triggerAt);
        }
    }

    public static void cancel(Context ctx, Reminder reminder) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // All kinds are cancelled regardless of which ones the plan armed. Cancelling a
        // PendingIntent that was never set does nothing.
        for (int kind : AlarmPlan.ALL_KINDS) {
            am.cancel(pendingIntentFor(ctx, reminder.id, kind));
        }
    }

    /**
     * Test-only: schedule a one-shot DUE-style alarm on the normal production
     * path (setExactAndAllowWhileIdle → receiver → channel). Returns whether
     * it was armed exactly.
     */
    public static boolean scheduleTest(Context ctx, long millisFromNow) {
        // Using the test id makes the receiver skip the database lookup and post the test alert.
        return setAlarm(ctx, NotificationHelper.TEST_REMINDER_ID,
                NotificationHelper.KIND_DUE, System.currentTimeMillis() + millisFromNow);
    }

    public static boolean canScheduleExactAlarms(Context ctx) {
        // Before Android 12 there is no exact-alarm permission to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }

    /** Returns true if the alarm was armed exactly. */
    private static boolean setAlarm(Context ctx, String reminderId, int kind, long triggerAt) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return false;
        PendingIntent pi = pendingIntentFor(ctx, reminderId, kind);
        try {
            // RTC_WAKEUP takes wall-clock epoch millis and wakes the device. The AllowWhileIdle
            // variant can still fire in Doze.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            return true;
        } catch (SecurityException e) {
            Log.w("AldeRo", "exact alarm denied, falling back to inexact for " + reminderId);
            // The inexact fallback may be delayed by the system, so the caller gets false.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            return false;
        }
    }

    private static PendingIntent pendingIntentFor(Context ctx, String reminderId, int kind) {
        Intent intent = new Intent(ctx, ReminderAlarmReceiver.class);
        intent.putExtra(ReminderAlarmReceiver.EXTRA_REMINDER_ID, reminderId);
        intent.putExtra(ReminderAlarmReceiver.EXTRA_KIND, kind);
        // Distinct request code per (id, kind) so each alarm has its own PendingIntent
        // identity — re-scheduling a given kind replaces the previous one cleanly.
        int requestCode = (reminderId + "#" + kind).hashCode();
        // Intent extras do not count toward PendingIntent identity, so only the request code keeps
        // each (id, kind) alarm apart. FLAG_UPDATE_CURRENT refreshes the extras on reuse.
        return PendingIntent.getBroadcast(ctx, requestCode,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
