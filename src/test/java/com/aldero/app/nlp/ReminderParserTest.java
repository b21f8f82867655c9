/*
 * JUnit tests of ReminderParser.parse on phrases with durations, date words, weekdays and clock
 * times, plus the null result for text with no time. parse reads the current clock, so expected
 * values are built with java.time at the same moment. zoneAtHour picks a fixed offset whose local
 * hour is chosen, which gives fixed results for rules that depend on the time of day.
 */
package com.aldero.app.nlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;

public class ReminderParserTest {
    private static final ZoneId UTC = ZoneOffset.UTC;

    /**
     * Uses UTC so expected dates can be built with LocalDate.now(UTC).
     */
    private static ZonedDateTime due(String text) {
        return due(text, UTC);
    }

    private static ZonedDateTime due(String text, ZoneId zone) {
        return Instant.ofEpochMilli(ReminderParser.parse(text, zone).dueAt).atZone(zone);
    }

    /** A fixed-offset zone whose clock reads this hour now. */
    private static ZoneId zoneAtHour(int hour) {
        // The offset that shifts the current UTC hour to the wanted one, folded into -11..+12. At
        // 03:00 UTC, hour 10 gives 7, so +07:00; hour 20 gives 17, which is above 12, so -07:00,
        // where the local clock also reads 20:00.
        int offset = Math.floorMod(hour - ZonedDateTime.now(UTC).getHour(), 24);
        return ZoneOffset.ofHours(offset > 12 ? offset - 24 : offset);
    }

    private static void assertMinutesAhead(long minutes, String text) {
        // parse reads the clock between the two readings, so dueAt must lie within that window
        // shifted by the duration.
        long before = System.currentTimeMillis();
        long dueAt = ReminderParser.parse(text, UTC).dueAt;
        long ahead = minutes * 60_000L;
        assertTrue(text, dueAt >= before + ahead && dueAt <= System.currentTimeMillis() + ahead);
    }

    @Test
    public void durationsCountFromNowAndIgnoreDateWords() {
        assertMinutesAhead(30, "stretch in half an hour");
        assertMinutesAhead(45, "tea in 45 mins");
        assertMinutesAhead(60, "call back in an hour");
        // The duration wins over the date word: the result is two hours from now, not tomorrow.
        assertMinutesAhead(120, "groceries in 2 hrs tomorrow");
    }

    @Test
    public void todayTonightAndTomorrowSetTheDate() {
        LocalDate today = LocalDate.now(UTC);
        assertEquals(ZonedDateTime.of(today.plusDays(1), LocalTime.of(14, 0), UTC),
                due("dentist tomorrow at 2pm"));
        assertEquals("Tomorrow 2:00 PM", ReminderParser.parse("dentist tomorrow at 2pm", UTC).dueLabel);
        // "tomorrow" with no time falls at 9:00, while "today" or "tonight" falls at 17:00; a
        // trailing period is ignored.
        assertEquals(ZonedDateTime.of(today.plusDays(1), LocalTime.of(9, 0), UTC), due("tomorrow gym"));
        assertEquals(ZonedDateTime.of(today.plusDays(1), LocalTime.of(9, 0), UTC),
                due("call mom tomorrow."));
        ZoneId morning = zoneAtHour(10);
        assertEquals(ZonedDateTime.of(LocalDate.now(morning), LocalTime.of(17, 0), morning),
                due("pay bills today", morning));
        // After 5 PM today's default time has passed, so it rolls over to tomorrow.
        ZoneId evening = zoneAtHour(20);
        assertEquals(
                ZonedDateTime.of(LocalDate.now(evening).plusDays(1), LocalTime.of(17, 0), evening),
                due("call mom tonight", evening));
        assertEquals(ZonedDateTime.of(today, LocalTime.of(21, 30), UTC), due("movie tonight at 9:30pm"));
    }

    @Test
    public void weekdayIsUpcomingAndNextSkipsToTheFollowingWeek() {
        LocalDate today = LocalDate.now(UTC);
        // next(FRIDAY) is strictly after today, so a plain weekday never means today.
        LocalDate friday = today.with(TemporalAdjusters.next(DayOfWeek.FRIDAY));
        assertEquals(ZonedDateTime.of(friday, LocalTime.of(10, 0), UTC),
                due("call landlord Friday at 10am"));
        LocalDate nextMonday = today.with(TemporalAdjusters.next(DayOfWeek.MONDAY));
        LocalDate nextFriday = due("review next friday").toLocalDate();
        assertEquals(DayOfWeek.FRIDAY, nextFriday.getDayOfWeek());
        // "next friday" must fall in the week starting the coming Monday, and "friday next week"
        // must give the same date.
        assertTrue(!nextFriday.isBefore(nextMonday) && nextFriday.isBefore(nextMonday.plusWeeks(1)));
        assertEquals(nextFriday, due("review friday next week").toLocalDate());
    }

    @Test
    public void clockTimeWithMeridiemIsExactAndBareHourIsTheNextReading() {
        // 12pm means noon and 12am means midnight.
        assertEquals(LocalTime.NOON, due("lunch tomorrow at 12pm").toLocalTime());
        assertEquals(LocalTime.MIDNIGHT, due("backup tomorrow at 12am").toLocalTime());

        ZonedDateTime now = ZonedDateTime.now(UTC);
        ZonedDateTime standup = due("standup at 9:30am");
        assertEquals(LocalTime.of(9, 30), standup.toLocalTime());
        assertTrue(standup.isAfter(now) && standup.isBefore(now.plusDays(1)));
        // A bare hour is the next 7 o'clock of either half of the day, so it lies within twelve
        // hours and reads 7 modulo 12.
        ZonedDateTime bare = due("call mom at 7");
        assertEquals(7, bare.getHour() % 12);
        assertTrue(bare.isAfter(now) && bare.isBefore(now.plusHours(12)));
    }

    @Test
    public void textWithoutTimeMarkerGivesTheNullPair() {
        ReminderParser.Result r = ReminderParser.parse("buy milk", UTC);
        assertNull(r.dueAt);
        assertNull(r.dueLabel);
    }
}
