package com.aldero.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.aldero.app.data.AppDatabase;
import com.aldero.app.data.Reminder;
import com.aldero.app.nlp.ReminderParser;
import com.aldero.app.notify.ReminderAlarmReceiver;

import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Waits for the app's background work, stores reminders, and lists armed alarms. */
public final class TestSupport {
    private TestSupport() { }

    /** Runs IO_EXECUTOR and the main looper until both have nothing left to hand on. */
    public static void drain() throws Exception {
        for (int i = 0; i < 4; i++) {
            AppDatabase.IO_EXECUTOR.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Stores a reminder with a fresh id: the database outlives one test. */
    public static Reminder store(Context ctx, String text, Long dueAt, Long doneAt) throws Exception {
        String label = dueAt == null ? null
                : ReminderParser.formatLabelForEpoch(dueAt, ZoneId.systemDefault());
        Reminder r = new Reminder(UUID.randomUUID().toString(), text, dueAt, label,
                System.currentTimeMillis());
        r.doneAt = doneAt;
        AppDatabase.IO_EXECUTOR.submit(() -> AppDatabase.getInstance(ctx).reminderDao().insert(r))
                .get();
        return r;
    }

    public static Reminder load(Context ctx, String id) throws Exception {
        return AppDatabase.IO_EXECUTOR.submit(
                () -> AppDatabase.getInstance(ctx).reminderDao().getById(id)).get();
    }

    /** The armed alarms of one reminder, earliest first. */
    public static List<ScheduledAlarm> alarmsFor(Context ctx, String id) {
        List<ScheduledAlarm> out = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(ctx.getSystemService(AlarmManager.class))
                .getScheduledAlarms()) {
            if (id.equals(shadowOf(a.operation).getSavedIntent()
                    .getStringExtra(ReminderAlarmReceiver.EXTRA_REMINDER_ID))) out.add(a);
        }
        out.sort(null);
        return out;
    }
}
