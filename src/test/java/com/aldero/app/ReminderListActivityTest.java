/*
 * Robolectric tests that drive the reminder screen as a user would: launching it, typing text,
 * tapping and long-pressing rows, and picking menu items. Each test then checks the stored row
 * through TestSupport.load, the armed alarms through ShadowAlarmManager, and the rendered rows
 * through the adapter. The activity hands its work to IO_EXECUTOR and then back to the main
 * looper, so every helper that triggers work calls drain before anything is checked. The database
 * outlives a single test, so rows are found with rowOf instead of fixed positions.
 */
package com.aldero.app;

import static com.aldero.app.TestSupport.alarmsFor;
import static com.aldero.app.TestSupport.drain;
import static com.aldero.app.TestSupport.load;
import static com.aldero.app.TestSupport.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.provider.Settings;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.aldero.app.data.Reminder;
import com.aldero.app.nlp.ReminderParser;
import com.aldero.app.notify.AlarmScheduler;
import com.aldero.app.notify.AlertSounds;
import com.aldero.app.notify.NotificationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderListActivityTest {
    private static final long HOUR = 3_600_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private ReminderListActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        // Exact alarms are allowed and notifications granted by default, so no prompts appear;
        // tests that need the prompts deny these first.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Starts the app as the launcher does and waits for its list. */
    private void open() throws Exception {
        // Launching through the package's launch intent also checks that the manifest makes this
        // activity the launcher entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ReminderListActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume, and the drain that follows lets the onResume
        // reload finish.
        activity = Robolectric.buildActivity(ReminderListActivity.class, launch).setup().get();
        list = activity.findViewById(R.id.list);
        drain();
    }

    /** The list position of the reminder with this id or text, or -1. */
    private int rowOf(String idOrText) {
        // Reads through the adapter so it sees what the screen shows, which changes only after a
        // drained reload.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Reminder r = (Reminder) list.getAdapter().getItem(i);
            if (r.id.equals(idOrText) || r.text.equals(idOrText)) return i;
        }
        return -1;
    }

    /** A pending reminder due in two hours, with its three alarms armed, on the opened screen. */
    private Reminder storeArmedAndOpen(String text) throws Exception {
        // Stored before open so the first reload shows it. Two hours ahead keeps even the alarm 30
        // minutes before due in the future, so all three are armed.
        Reminder r = store(app, text, System.currentTimeMillis() + 2 * HOUR, null);
        AlarmScheduler.schedule(app, r);
        open();
        return r;
    }

    private TextView rowView(int row, int textViewId) {
        // A null convertView makes getView build a fresh row, so the paint flags being checked
        // come only from this reminder.
        return list.getAdapter().getView(row, null, list).findViewById(textViewId);
    }

    private void typeAndAdd(String text) throws Exception {
        ((TextView) activity.findViewById(R.id.input)).setText(text);
        activity.findViewById(R.id.add).performClick();
        drain();
    }

    private void longPressAndPick(String id, int item) throws Exception {
        int row = rowOf(id);
        // Calls the listener directly with no view, which showActions does not use. Item 0 is
        // "Mark done" and item 1 is "Delete".
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        drain();
    }

    /** Builds the screen's menu as the action bar does, then picks the item with this title. */
    private void pickMenu(String title) {
        // RoboMenu collects the items that onCreateOptionsMenu adds, and the matching one is
        // passed straight to onOptionsItemSelected.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                activity.onOptionsItemSelected(menu.getItem(i));
            }
        }
    }

    @Test
    public void launcherOpensListAndAsksForAlertPermissions() throws Exception {
        // Both permissions are withheld here, so the screen must request notifications and also
        // show the exact-alarm dialog.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Reminder pending = store(app, "call landlord", System.currentTimeMillis() + HOUR, null);
        Reminder done = store(app, "paid rent", null, System.currentTimeMillis());
        open();

        // The pending row must have no strike-through, while the done row, stored with doneAt set,
        // must have it.
        TextView text = rowView(rowOf(pending.id), android.R.id.text1);
        assertEquals("call landlord", text.getText().toString());
        assertEquals(pending.dueLabel,
                rowView(rowOf(pending.id), android.R.id.text2).getText().toString());
        assertEquals(0, text.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertNotEquals(0, rowView(rowOf(done.id), android.R.id.text1).getPaintFlags()
                & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The latest alert dialog is the exact-alarm one, and its positive button must launch the
        // system exact-alarm settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        drain();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void typedReminderIsStoredWithItsDueTimeAndArmsThreeAlarms() throws Exception {
        open();
        typeAndAdd("dentist tomorrow at 2pm");
        int row = rowOf("dentist tomorrow at 2pm");
        Reminder r = (Reminder) list.getAdapter().getItem(row);
        // The expected due time is tomorrow at 14:00 in the system zone, the same zone the screen
        // passes to the parser.
        long due = ZonedDateTime.of(LocalDate.now().plusDays(1), LocalTime.of(14, 0),
                ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(due, load(app, r.id).dueAt.longValue());
        assertEquals("Tomorrow 2:00 PM", rowView(row, android.R.id.text2).getText().toString());
        // alarmsFor sorts the alarms earliest first: the lead 30 minutes before due, due itself,
        // then the follow-up 24 hours after.
        List<ScheduledAlarm> alarms = alarmsFor(app, r.id);
        assertEquals(3, alarms.size());
        assertEquals(due - 30 * 60_000L, alarms.get(0).triggerAtTime);
        assertEquals(due, alarms.get(1).triggerAtTime);
        assertEquals(due + 24 * HOUR, alarms.get(2).triggerAtTime);
    }

    @Test
    public void textWithoutTimeIsStoredUndatedAndEmptyTextAddsNothing() throws Exception {
        open();
        typeAndAdd("buy milk");
        Reminder r = (Reminder) list.getAdapter().getItem(rowOf("buy milk"));
        assertNull(load(app, r.id).dueAt);
        assertTrue(alarmsFor(app, r.id).isEmpty());
        int count = list.getAdapter().getCount();
        // Three spaces trim to empty, so add returns and the row count stays the same.
        typeAndAdd("   ");
        assertEquals(count, list.getAdapter().getCount());
    }

    @Test
    public void pickedDueTimeIsStoredAndReplacesTheAlarms() throws Exception {
        Reminder r = storeArmedAndOpen("pay rent");
        // Truncated to whole minutes because the time picker sets only hour and minute, so the
        // stored dueAt can match exactly.
        ZonedDateTime soon = ZonedDateTime.now().plusMinutes(10).truncatedTo(ChronoUnit.MINUTES);
        list.performItemClick(null, rowOf(r.id), 0);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(soon.getYear(), soon.getMonthValue() - 1, soon.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drain();
        // The time picker is fetched only after the date confirmation has been drained, as it is
        // the next dialog shown.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(soon.getHour(), soon.getMinute());
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drain();

        long due = soon.toInstant().toEpochMilli();
        assertEquals(due, load(app, r.id).dueAt.longValue());
        assertEquals(ReminderParser.formatLabelForEpoch(due, ZoneId.systemDefault()),
                rowView(rowOf(r.id), android.R.id.text2).getText().toString());
        List<ScheduledAlarm> alarms = alarmsFor(app, r.id);
        // The old lead alarm is gone: a lead 20 minutes ago has no place in the new plan.
        assertEquals(2, alarms.size());
        // The earliest remaining alarm is the new due time; the other is its follow-up.
        assertEquals(due, alarms.get(0).triggerAtTime);
    }

    @Test
    public void doneReminderIsShownDoneWithNoAlarmLeft() throws Exception {
        Reminder r = storeArmedAndOpen("water plants");
        // Item 0 marks the reminder done; the row stays listed but struck through.
        longPressAndPick(r.id, 0);
        assertNotNull(load(app, r.id).doneAt);
        assertTrue(alarmsFor(app, r.id).isEmpty());
        assertNotEquals(0, rowView(rowOf(r.id), android.R.id.text1).getPaintFlags()
                & Paint.STRIKE_THRU_TEXT_FLAG);
    }

    @Test
    public void deletedReminderLeavesListDatabaseAndAlarms() throws Exception {
        Reminder r = storeArmedAndOpen("old note");
        // Item 1 deletes; the row, the stored record and every alarm must all be gone.
        longPressAndPick(r.id, 1);
        assertEquals(-1, rowOf(r.id));
        assertNull(load(app, r.id));
        assertTrue(alarmsFor(app, r.id).isEmpty());
    }

    @Test
    public void chosenToneGetsTheOnlyChannelWithItsSound() throws Exception {
        open();
        // A channel for the current tone is made first, so a single channel left afterwards shows
        // the old one was replaced and not added to.
        NotificationHelper.ensureChannel(app);
        pickMenu("Alert tone");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no tone chosen yet, the first entry is expected to be checked.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(2);
        drain();

        AlertSounds.Sound sparkle = AlertSounds.ALL[2];
        List<NotificationChannel> channels =
                shadowOf(app.getSystemService(NotificationManager.class)).getNotificationChannels();
        assertEquals(1, channels.size());
        assertEquals(NotificationHelper.channelIdFor(sparkle), channels.get(0).getId());
        assertEquals(AlertSounds.uriFor(app, sparkle), channels.get(0).getSound());
    }

    @Test
    public void testAlertPostsTheTestNotification() throws Exception {
        open();
        pickMenu("Send test alert");
        assertEquals("Test alert in 5 seconds", ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The test alarm is tagged with TEST_REMINDER_ID instead of a stored reminder's id. Firing
        // it and draining should post one notification with the test title.
        alarms.fireAlarm(alarmsFor(app, NotificationHelper.TEST_REMINDER_ID).get(0));
        drain();
        Notification n = shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        assertEquals("TEST: Reminder due now", n.extras.getString(Notification.EXTRA_TITLE));
    }
}
