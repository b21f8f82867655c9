package com.aldero.app.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.aldero.app.data.AppDatabase;
import com.aldero.app.data.Reminder;

import java.util.List;

/**
 * Re-arms all currently-pending reminders after a reboot.
 * AlarmManager alarms are wiped by the OS on reboot, so without this they'd
 * silently never fire.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        // Any other action that reaches this receiver is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) return;
        Context appCtx = ctx.getApplicationContext();
        // goAsync keeps the broadcast alive while the query runs off the main thread. finish()
        // sits in finally so it runs even if the query throws.
        PendingResult pr = goAsync();
        AppDatabase.IO_EXECUTOR.execute(() -> {
            try {
                List<Reminder> pending = AppDatabase.getInstance(appCtx)
                        .reminderDao().getAllPendingWithDueDate();
                for (Reminder r : pending) {
                    // schedule re-plans from the current time. Alarms that came due during the
                    // reboot fire at once, and past lead alarms are skipped.
                    AlarmScheduler.schedule(appCtx, r);
                }
            } finally {
                pr.finish();
            }
        });
    }
}
