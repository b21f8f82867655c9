/*
 * Room database for the reminders table. It is reached through one lazily built instance, and all
 * database work runs on one shared single-thread executor.
 */
package com.aldero.app.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Database(entities = {Reminder.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    /** The one thread that the receivers and the list screen run database work on. */
    public static final ExecutorService IO_EXECUTOR = Executors.newSingleThreadExecutor();

    private static volatile AppDatabase instance;

    public abstract ReminderDao reminderDao();

    // Double-checked locking: the volatile field lets the unlocked read see a fully built
    // instance, and the application context keeps no activity alive.
    public static AppDatabase getInstance(Context ctx) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(ctx.getApplicationContext(),
                            AppDatabase.class, "reminders.db").build();
                }
            }
        }
        return instance;
    }
}
