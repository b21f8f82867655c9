package com.aldero.app.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.aldero.app.data.AppDatabase;
import com.aldero.app.data.Reminder;

/**
 * Fires when a scheduled reminder alarm goes off. Kind tells us whether this
 * is the 30-minute-advance alert, the at-due-time alert or the 24-hour
 * follow-up. Uses {@link android.content.BroadcastReceiver#goAsync} so we can
 * do the Room lookup off the main thread.
 */
public class ReminderAlarmReceiver extends BroadcastReceiver {
    public static final String EXTRA_REMINDER_ID = "reminder_id";
    public static final String EXTRA_KIND = "kind";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String reminderId = intent.getStringExtra(EXTRA_REMINDER_ID);
        // Without an id there is nothing to look up, so the broadcast is ignored.
        if (reminderId == null) return;
        // A missing kind extra is treated as the at-due-time alert.
        int kind = intent.getIntExtra(EXTRA_KIND, NotificationHelper.KIND_DUE);

        Context appCtx = ctx.getApplicationContext();
        Log.d("AldeRo", "alarm fired: id=" + reminderId + " kind=" + kind);

        // Test alerts are synthetic (not in the DB) — show the real production
        // notification path directly so this validates exactly what users get.
        if (NotificationHelper.TEST_REMINDER_ID.equals(reminderId)) {
            // The test path runs synchronously and never touches the database.
            NotificationHelper.showTest(appCtx, kind);
            return;
        }

        PendingResult pr = goAsync();
        AppDatabase.IO_EXECUTOR.execute(() -> {
            try {
                Reminder r = AppDatabase.getInstance(appCtx).reminderDao().getById(reminderId);
                // The reminder is re-read at fire time. A deleted or completed reminder posts
                // nothing, even if its alarm was still armed.
                if (r == null || r.doneAt != null) return;
                NotificationHelper.show(appCtx, r, kind);
            } finally {
                // This always releases the async broadcast, including on the early return above.
                pr.finish();
            }
        });
    }
}
