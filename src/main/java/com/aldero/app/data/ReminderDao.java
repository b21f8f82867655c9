/*
 * Room queries and writes on the reminders table, keyed by id.
 */
package com.aldero.app.data;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface ReminderDao {
    @Query("SELECT * FROM reminders WHERE id = :id")
    Reminder getById(String id);

    /**
     * Rows not yet done that have a due time.
     */
    @Query("SELECT * FROM reminders WHERE doneAt IS NULL AND dueAt IS NOT NULL")
    List<Reminder> getAllPendingWithDueDate();

    /**
     * Newest first; the list screen shows rows in this order.
     */
    @Query("SELECT * FROM reminders ORDER BY createdAt DESC")
    List<Reminder> getAll();

    @Insert
    void insert(Reminder r);

    @Update
    void update(Reminder r);

    @Delete
    void delete(Reminder r);
}
