/*
 * Robolectric tests of the alarm and boot paths. Reminders are stored, armed with AlarmScheduler
 * and fired through ShadowAlarmManager, then judged by the notifications posted. The tests also
 * cover the boot broadcast that rearms alarms, the dropping of alerts without notification
 * permission, and the fallback when the stored tone key is unknown.
 */
package com.aldero.app.notify;

import static com.aldero.app.TestSupport.alarmsFor;
import static com.aldero.app.TestSupport.drain;
import static com.aldero.app.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.aldero.app.R;
import com.aldero.app.ReminderListActivity;
import com.aldero.app.data.AppDatabase;
import com.aldero.app.data.Reminder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiversTest {
    private static final long HOUR = 3_600_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * Fires every armed alarm of one reminder and drains. Titles are gathered from all posted
     * notifications as a set, so order is ignored and earlier notifications count unless they were
     * cleared.
     */
    private Set<String> firePostedTitles(String id) throws Exception {
        for (ScheduledAlarm a : alarmsFor(app, id)) alarms.fireAlarm(a);
        drain();
        Set<String> titles = new HashSet<>();
        for (Notification n : notifications.getAllNotifications()) {
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    @Test
    public void firedAlarmsPostAlertsForPendingRemindersOnly() throws Exception {
        long now = System.currentTimeMillis();
        Reminder r = store(app, "dentist", now + 2 * HOUR, null);
        AlarmScheduler.schedule(app, r);
        assertEquals(Set.of("Reminder in 30 minutes", "Reminder due now",
                "Still not done — due 24 hours ago"), firePostedTitles(r.id));
        // The first posted notification must carry the reminder text, the app icon and the current
        // tone's channel, and must open the list screen when tapped.
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("dentist", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notification, n.getSmallIcon().getResId());
        assertEquals(NotificationHelper.currentChannelId(app), n.getChannelId());
        assertEquals(ReminderListActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Clears the first reminder's notifications so the empty checks below see only new posts.
        app.getSystemService(NotificationManager.class).cancelAll();
        Reminder done = store(app, "paid", now + 2 * HOUR, null);
        AlarmScheduler.schedule(app, done);
        // Marked done after its alarms are armed, so the alarms still fire but nothing may be
        // posted for it.
        done.doneAt = now;
        AppDatabase.IO_EXECUTOR.submit(() -> AppDatabase.getInstance(app).reminderDao().update(done))
                .get();
        assertTrue(firePostedTitles(done.id).isEmpty());
        // Never stored: its alarms fire, but nothing may be posted for an id missing from the
        // database.
        Reminder unknown = new Reminder(UUID.randomUUID().toString(), "gone", now + HOUR, null, now);
        AlarmScheduler.schedule(app, unknown);
        assertTrue(firePostedTitles(unknown.id).isEmpty());
    }

    @Test
    public void bootRearmsPendingDatedRemindersOnly() throws Exception {
        long due = System.currentTimeMillis() + 2 * HOUR;
        Reminder pending = store(app, "pending", due, null);
        Reminder done = store(app, "done", due, due - HOUR);
        Reminder undated = store(app, "undated", null, null);
        // Sent as the system would send it after boot; only the pending dated reminder may get its
        // three alarms back.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        drain();
        assertEquals(3, alarmsFor(app, pending.id).size());
        assertTrue(alarmsFor(app, done.id).isEmpty());
        assertTrue(alarmsFor(app, undated.id).isEmpty());
    }

    @Test
    public void alertIsDroppedWithoutNotificationPermission() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // show is called directly, skipping alarms, to check only the permission check.
        NotificationHelper.show(app, store(app, "x", null, null), NotificationHelper.KIND_DUE);
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void unknownStoredToneFallsBackToBell() {
        // Writes an unknown key straight into the tone preferences; selected must then fall back
        // to the bell entry.
        app.getSharedPreferences("alert_sound_prefs", 0).edit().putString("selected", "gone").commit();
        assertEquals("bell", AlertSounds.selected(app).key);
    }
}
