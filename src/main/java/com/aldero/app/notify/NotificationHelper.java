package com.aldero.app.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.aldero.app.R;
import com.aldero.app.ReminderListActivity;
import com.aldero.app.data.Reminder;

/**
 * Creates / refreshes per-tone notification channels and posts reminder
 * alerts. Each alarm kind gets its own notification ID so multiple kinds for
 * the same reminder can coexist without overwriting each other's notification.
 */
public class NotificationHelper {
    /**
     * These values travel in alarm extras and are added into notification ids, so changing them
     * alters both.
     */
    public static final int KIND_LEAD = 0;
    public static final int KIND_DUE = 1;
    public static final int KIND_FOLLOWUP = 2;

    // Channels are addressed per selected sound so the alert tone can change:
    // a channel's sound is immutable once created, so each tone gets its own
    // channel id, and we delete the others on switch to keep Settings tidy.
    private static final String CHANNEL_PREFIX = "reminders_alert_v1_";
    private static final String LEGACY_CHANNEL_ID = "reminders";

    public static String channelIdFor(AlertSounds.Sound s) { return CHANNEL_PREFIX + s.key; }

    public static String currentChannelId(Context ctx) {
        return channelIdFor(AlertSounds.selected(ctx));
    }

    // Vibration shape shared by every channel: two short pulses, then a
    // longer buzz.
    private static final long[] VIBRATION =
            new long[] {0, 120, 80, 120, 80, 400};

    public static void ensureChannel(Context ctx) {
        NotificationManager mgr = ctx.getSystemService(NotificationManager.class);
        if (mgr == null) return;
        AlertSounds.Sound selected = AlertSounds.selected(ctx);
        // Drop the old shared channel and any channel for a tone we're no
        // longer using (its sound is immutable, so stale ones just clutter).
        mgr.deleteNotificationChannel(LEGACY_CHANNEL_ID);
        for (AlertSounds.Sound s : AlertSounds.ALL) {
            if (!s.key.equals(selected.key)) {
                mgr.deleteNotificationChannel(channelIdFor(s));
            }
        }
        String id = channelIdFor(selected);
        // An existing channel is left untouched, because the app cannot change its sound or
        // vibration after creation.
        if (mgr.getNotificationChannel(id) != null) return;
        NotificationChannel ch = new NotificationChannel(id, "Reminder alerts",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Distinctive alarm-style sound when a reminder is due");
        // USAGE_ALARM plays the tone on the alarm stream, so its volume follows the alarm volume
        // rather than the notification volume.
        ch.setSound(AlertSounds.uriFor(ctx, selected),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        ch.enableVibration(true);
        ch.setVibrationPattern(VIBRATION);
        ch.enableLights(true);
        ch.setShowBadge(true);
        mgr.createNotificationChannel(ch);
    }

    /** Reminder id used for synthetic test alerts that are not in the database. */
    public static final String TEST_REMINDER_ID = "__test__";

    /** Production-faithful test alert. */
    public static void showTest(Context ctx, int kind) {
        Reminder fake = new Reminder(TEST_REMINDER_ID,
                "This is a test reminder.", null, null,
                System.currentTimeMillis());
        show(ctx, fake, kind);
    }

    public static void show(Context ctx, Reminder r, int kind) {
        // If the permission is missing, the alert is only logged and dropped. The alarm has
        // already fired and is not re-armed here.
        if (ActivityCompat.checkSelfPermission(ctx,
                android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w("AldeRo", "show: POST_NOTIFICATIONS not granted, alert dropped");
            return;
        }
        // This runs before building, so the channel id passed to the builder already exists.
        ensureChannel(ctx);

        Intent openIntent = new Intent(ctx, ReminderListActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code comes from the reminder id, and all of these intents are otherwise
        // identical. FLAG_UPDATE_CURRENT applies on reuse.
        PendingIntent contentPi = PendingIntent.getActivity(ctx, r.id.hashCode(),
                openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        boolean isTest = TEST_REMINDER_ID.equals(r.id);
        String title;
        if (kind == KIND_LEAD) title = "Reminder in 30 minutes";
        else if (kind == KIND_FOLLOWUP) title = "Still not done — due 24 hours ago";
        else title = "Reminder due now";
        if (isTest) title = "TEST: " + title;

        // currentChannelId resolves to the same selected tone that ensureChannel just created.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, currentChannelId(ctx))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(r.text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true)
                .setContentIntent(contentPi);

        // Distinct notification ID per (reminder, kind) so all three can be on
        // screen at once.
        int notifId = r.id.hashCode() + kind;
        // Example: a hash of 1000 gives ids 1000, 1001 and 1002 for lead, due and follow-up.
        // Reposting the same kind replaces its notification.
        NotificationManagerCompat.from(ctx).notify(notifId, b.build());
    }
}
