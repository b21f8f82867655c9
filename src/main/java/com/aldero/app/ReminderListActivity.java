/*
 * Runs the reminder list screen. Typed text is parsed into a due time, tapping a row opens a date
 * and time picker, and long-pressing a row marks it done or deletes it. Each change goes through
 * inBackground, which writes through the DAO, arms or cancels alarms through AlarmScheduler, then
 * reloads every stored row into the adapter on the UI thread. The options menu picks the alert
 * tone, or arms a test alert and reports whether it was armed exactly.
 */
package com.aldero.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldero.app.data.AppDatabase;
import com.aldero.app.data.Reminder;
import com.aldero.app.data.ReminderDao;
import com.aldero.app.nlp.ReminderParser;
import com.aldero.app.notify.AlarmScheduler;
import com.aldero.app.notify.AlertSounds;
import com.aldero.app.notify.NotificationHelper;
import com.aldero.app.ui.DateTimePicker;

import java.time.ZoneId;
import java.util.List;
import java.util.UUID;

/**
 * The app's one screen: type a reminder and add it, tap a row to set its due time, long-press it
 * to mark it done or delete it; the menu picks the alert tone and sends a test alert.
 */
public class ReminderListActivity extends Activity {
    /**
     * Item ids for the two options-menu entries, matched again in onOptionsItemSelected.
     */
    private static final int MENU_TONE = 1;
    private static final int MENU_TEST = 2;
    /**
     * Delay before the test alert; the toast text in onOptionsItemSelected says 5 seconds and must
     * change along with it.
     */
    private static final long TEST_DELAY_MS = 5_000L;

    /**
     * Set in onCreate. dao is used only inside work handed to IO_EXECUTOR, while adapter and input
     * are touched only on the UI thread.
     */
    private ReminderDao dao;
    private ArrayAdapter<Reminder> adapter;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder_list);
        dao = AppDatabase.getInstance(this).reminderDao();
        input = findViewById(R.id.input);
        // Rows use the platform two-line layout: text1 holds the reminder text and text2 its due
        // label. super.getView first fills text1 with toString(), which the override then
        // replaces.
        adapter = new ArrayAdapter<Reminder>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Reminder r = getItem(position);
                boolean done = r.doneAt != null;
                // The strike flag and alpha are set in both directions on every call because a
                // recycled convertView keeps whatever the previous row set.
                TextView text = row.findViewById(android.R.id.text1);
                text.setText(r.text);
                // Done reminders are struck through and dimmed.
                text.setPaintFlags(done ? text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
                        : text.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                row.setAlpha(done ? 0.5f : 1f);
                ((TextView) row.findViewById(android.R.id.text2)).setText(r.dueLabel);
                return row;
            }
        };
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        // A tap opens the due-time picker for that row's reminder.
        list.setOnItemClickListener((parent, view, position, id) ->
                pickDueTime(adapter.getItem(position)));
        // Returning true consumes the long press so no click follows it.
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            showActions(adapter.getItem(position));
            return true;
        });
        findViewById(R.id.add).setOnClickListener(v -> add());
        // Runs on every create; each check skips its prompt when the permission is already held.
        askForAlertPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Empty work still triggers the reload in inBackground, so the list is read from the
        // database each time the screen comes to the foreground, including the first start.
        inBackground(() -> { });
    }

    private void askForAlertPermissions() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // versions need no request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        // When exact alarms are not allowed, a dialog offers the system screen that grants them to
        // this package; "Not now" only closes the dialog.
        if (!AlarmScheduler.canScheduleExactAlarms(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("Allow exact alarms")
                    .setMessage("Without it, reminders may alert late.")
                    .setPositiveButton("Open settings", (d, w) -> startActivity(
                            new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                    Uri.parse("package:" + getPackageName()))))
                    .setNegativeButton("Not now", null)
                    .show();
        }
    }

    private void add() {
        // Whitespace-only input counts as empty and returns without clearing the field.
        String text = input.getText().toString().trim();
        if (text.isEmpty()) return;
        // Text with no time marker gives a null pair: the reminder is stored undated.
        ReminderParser.Result parsed = ReminderParser.parse(text, ZoneId.systemDefault());
        // The id is a fresh random UUID. createdAt sets the order of getAll, which lists the
        // newest reminders first.
        Reminder r = new Reminder(UUID.randomUUID().toString(), text, parsed.dueAt,
                parsed.dueLabel, System.currentTimeMillis());
        // The field is cleared at once, before the insert runs on IO_EXECUTOR.
        input.setText("");
        // The insert comes before schedule on the same thread, so the row exists when alarms are
        // armed and the reload that follows already includes it.
        inBackground(() -> {
            dao.insert(r);
            AlarmScheduler.schedule(this, r);
        });
    }

    private void pickDueTime(Reminder r) {
        // An undated reminder opens the picker at the current time.
        long current = r.dueAt != null ? r.dueAt : System.currentTimeMillis();
        DateTimePicker.show(this, current, epochMillis -> {
            r.dueAt = epochMillis;
            // The label is recomputed from the chosen instant so the row's second line matches the
            // new dueAt. The reminder object is changed here on the UI thread and then written by
            // update.
            r.dueLabel = ReminderParser.formatLabelForEpoch(epochMillis, ZoneId.systemDefault());
            inBackground(() -> {
                dao.update(r);
                // Calling schedule again for the same reminder replaces its earlier alarms.
                AlarmScheduler.schedule(this, r);
            });
        });
    }

    private void showActions(Reminder r) {
        new AlertDialog.Builder(this)
                .setTitle(r.text)
                .setItems(new CharSequence[] {"Mark done", "Delete"}, (d, which) -> {
                    // which is the index into the item array: 0 is "Mark done" and any other value
                    // is "Delete". Marking done keeps the row but cancels its alarms; delete
                    // removes both.
                    if (which == 0) {
                        r.doneAt = System.currentTimeMillis();
                        inBackground(() -> {
                            dao.update(r);
                            AlarmScheduler.cancel(this, r);
                        });
                    } else {
                        inBackground(() -> {
                            dao.delete(r);
                            AlarmScheduler.cancel(this, r);
                        });
                    }
                })
                .show();
    }

    /** Runs database work on IO_EXECUTOR, then shows the stored reminders on the UI thread. */
    private void inBackground(Runnable work) {
        // The work and the reload run as one task on the single IO thread, so getAll sees the
        // write just made. Adapter changes are posted to the UI thread because views may only be
        // touched there.
        AppDatabase.IO_EXECUTOR.execute(() -> {
            work.run();
            List<Reminder> all = dao.getAll();
            runOnUiThread(() -> {
                // clear followed by addAll replaces the whole list each time instead of patching
                // single rows.
                adapter.clear();
                adapter.addAll(all);
            });
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_TONE, Menu.NONE, "Alert tone");
        menu.add(Menu.NONE, MENU_TEST, Menu.NONE, "Send test alert");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_TONE) {
            chooseTone();
            return true;
        }
        if (item.getItemId() == MENU_TEST) {
            // scheduleTest reports whether the alarm was armed exactly, and the toast tells the
            // user which.
            boolean exact = AlarmScheduler.scheduleTest(this, TEST_DELAY_MS);
            Toast.makeText(this, exact ? "Test alert in 5 seconds"
                    : "Test alert armed inexactly: it may come late", Toast.LENGTH_LONG).show();
            return true;
        }
        // Any other item id goes to the platform default.
        return super.onOptionsItemSelected(item);
    }

    private void chooseTone() {
        String[] labels = new String[AlertSounds.ALL.length];
        // checked stays 0 when the stored key matches no entry in ALL, so the first tone is then
        // shown as selected.
        int checked = 0;
        String current = AlertSounds.selected(this).key;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = AlertSounds.ALL[i].label;
            if (AlertSounds.ALL[i].key.equals(current)) checked = i;
        }
        new AlertDialog.Builder(this)
                .setTitle("Alert tone")
                .setSingleChoiceItems(labels, checked, (d, which) -> {
                    AlertSounds.select(this, AlertSounds.ALL[which]);
                    // Called after select so the notification channel reflects the newly chosen
                    // tone. The dialog closes on the first pick.
                    NotificationHelper.ensureChannel(this);
                    d.dismiss();
                })
                .show();
    }
}
