/*
 * Lets the user pick a date and then a time in two chained Android dialogs, both starting at a
 * given epoch-millisecond moment in the device's default zone, and passes the chosen moment back
 * through a callback as epoch milliseconds.
 */
package com.aldero.app.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public class DateTimePicker {

    public interface Callback {
        void onPicked(long epochMillis);
    }

    public static void show(Activity activity, long currentEpoch, Callback cb) {
        ZonedDateTime current = Instant.ofEpochMilli(currentEpoch)
                .atZone(ZoneId.systemDefault());

        // DatePickerDialog months are zero-based, java.time months are one-based
        DatePickerDialog datePicker = new DatePickerDialog(activity,
                (dateView, year, month, day) -> {
                    LocalDate date = LocalDate.of(year, month + 1, day);
                    // The time dialog is built only inside the date listener, so it opens after a
                    // date is set. The trailing false asks for a 12-hour clock.
                    TimePickerDialog timePicker = new TimePickerDialog(
                            activity,
                            (timeView, hour, minute) -> {
                                LocalTime time = LocalTime.of(hour, minute);
                                // Seconds and milliseconds are dropped, so picking 14:30 yields
                                // exactly 14:30:00.000 local time.
                                long epoch = ZonedDateTime.of(date, time, ZoneId.systemDefault())
                                        .toInstant().toEpochMilli();
                                cb.onPicked(epoch);
                            },
                            current.getHour(), current.getMinute(), false);
                    timePicker.show();
                },
                current.getYear(), current.getMonthValue() - 1, current.getDayOfMonth());
        datePicker.show();
    }
}
