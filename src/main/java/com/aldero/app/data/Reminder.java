package com.aldero.app.data;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One stored reminder. id keys its alarms and notifications; dueAt and doneAt are epoch millis,
 * null when undated or not yet done.
 */
@Entity(tableName = "reminders")
public class Reminder {
    @PrimaryKey
    @NonNull
    public String id;
    public String text;
    public Long dueAt;
    public String dueLabel;
    public Long doneAt;
    public long createdAt;

    public Reminder(@NonNull String id, String text, Long dueAt, String dueLabel, long createdAt) {
        this.id = id;
        this.text = text;
        this.dueAt = dueAt;
        this.dueLabel = dueLabel;
        this.createdAt = createdAt;
    }
}
