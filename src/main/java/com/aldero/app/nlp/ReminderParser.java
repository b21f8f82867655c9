package com.aldero.app.nlp;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Offline, regex-based natural-language parser for reminders.
 * No network, no external deps. Handles common English phrases like:
 *   "dentist tomorrow at 2pm"
 *   "call landlord Friday at 10am"
 *   "pay rent at 5 on Monday"
 *   "groceries in 2 hours"
 *   "standup at 9:30 this morning"
 *
 * On success, returns the parsed due time together with a UI label. When no
 * recognizable temporal marker is found, both are null so the caller can
 * fall back.
 */
public class ReminderParser {

    public static class Result {
        public final Long dueAt;        // null if no date detected
        public final String dueLabel;   // null if no date detected
        Result(Long dueAt, String dueLabel) { this.dueAt = dueAt; this.dueLabel = dueLabel; }
    }

    // "in half an hour", "in 30 minutes", "in 2 hours"
    private static final Pattern HALF_HOUR = Pattern.compile(
            "\\bin\\s+(half\\s+an?\\s+hour|half\\s+hour)\\b");
    private static final Pattern IN_DURATION = Pattern.compile(
            "\\bin\\s+(a|an|\\d+)\\s*(minute|min|hour|hr)s?\\b");

    // "at 2pm", "at 2:30pm", "at 9:30"
    private static final Pattern CLOCK_TIME = Pattern.compile(
            "\\bat\\s+(\\d{1,2})(?::(\\d{2}))?\\s*(am|pm)?\\b");

    // "tomorrow", "today", "tonight"
    // (handled in code)

    // weekday names
    private static final Pattern WEEKDAY = Pattern.compile(
            "\\b(next\\s+)?(this\\s+)?(monday|tuesday|wednesday|thursday|friday|saturday|sunday)(\\s+next\\s+week)?\\b");

    public static Result parse(String rawText, ZoneId zone) {
        // Padding with spaces, and turning sentence punctuation into spaces, lets the " tomorrow "
        // style contains() checks match a word at the very start or end of the text or before a
        // period or comma. Locale.US keeps lowercasing the same whatever the device locale is.
        String lower = " " + rawText.toLowerCase(Locale.US).replaceAll("[.,;!?]", " ") + " ";
        ZonedDateTime now = ZonedDateTime.now(zone);

        // --- duration: "in 30 minutes" / "in 2 hours" / "in half an hour" ---
        Matcher m = HALF_HOUR.matcher(lower);
        // A duration returns at once and ignores any date or clock words, so "in 2 hours tomorrow"
        // is two hours from now.
        if (m.find()) {
            return build(now.plusMinutes(30), zone, null);
        }
        m = IN_DURATION.matcher(lower);
        if (m.find()) {
            String n = m.group(1);
            // "a" and "an" count as one. For example, "in an hour" gives 1 and "in 45 min" gives
            // 45.
            int amount = (n.equals("a") || n.equals("an")) ? 1 : Integer.parseInt(n);
            // The optional "s" sits outside the group, so "hrs" leaves "hr" here and "mins" leaves
            // "min", which falls through to minutes.
            boolean hours = m.group(2).startsWith("hour") || m.group(2).equals("hr");
            return build(hours ? now.plusHours(amount) : now.plusMinutes(amount), zone, null);
        }

        LocalDate date = null; // overridden below

        // --- date words: tomorrow / today / tonight ---
        if (lower.contains(" tomorrow ")) {
            date = now.toLocalDate().plusDays(1);
        } else if (lower.contains(" today ") || lower.contains(" tonight ")) {
            date = now.toLocalDate();
        } else {
            // weekday
            m = WEEKDAY.matcher(lower);
            if (m.find()) {
                // Both "next friday" and "friday next week" force the following week. A "this"
                // prefix is matched but changes nothing.
                boolean nextPrefix = m.group(1) != null || m.group(4) != null;
                String day = m.group(3).toUpperCase(Locale.US);
                // The lowercased names uppercase to exactly the DayOfWeek constant names, so
                // valueOf cannot miss here.
                DayOfWeek target = DayOfWeek.valueOf(day);
                date = nextWeekday(now.toLocalDate(), target, nextPrefix);
            }
        }

        // --- clock time ---
        LocalTime tod = null;
        m = CLOCK_TIME.matcher(lower);
        if (m.find()) {
            int h = Integer.parseInt(m.group(1));
            int mm = m.group(2) != null ? Integer.parseInt(m.group(2)) : 0;
            String ap = m.group(3);
            if (ap != null) {
                // This is the 12-hour conversion: "2pm" gives 14, "12pm" stays 12 and "12am" gives
                // 0. The h % 24 keeps larger hours in range, so "25am" gives 1:00.
                if (ap.equals("pm") && h < 12) h += 12;
                if (ap.equals("am") && h == 12) h = 0;
                tod = LocalTime.of(h % 24, mm);
            } else {
                // Bare "at 2" / "at 7" with no meridiem: read it as a 12-hour
                // clock and pick whichever of the AM / PM readings comes up next.
                if (h < 0 || h > 23) { /* invalid hour, leave tod null */ }
                else {
                    // h % 12 folds a 24-hour number too, so "at 14" is read as 2 and resolved to
                    // the next 2 AM or 2 PM.
                    tod = closestUpcomingReading(now, h % 12, mm, zone);
                }
            }
        } else if (lower.contains(" noon ")) {
            tod = LocalTime.of(12, 0);
        } else if (lower.contains(" midnight ")) {
            tod = LocalTime.of(0, 0);
        } else if (lower.contains(" morning ")) {
            tod = LocalTime.of(9, 0);
        } else if (lower.contains(" afternoon ")) {
            tod = LocalTime.of(15, 0);
        } else if (lower.contains(" evening ")) {
            tod = LocalTime.of(18, 0);
        } else if (lower.contains(" night ")) {
            tod = LocalTime.of(21, 0);
        } else if (lower.contains(" end of day ") || lower.contains(" end of the day ")) {
            tod = LocalTime.of(17, 0);
        }

        // With no date word and no time word the text has no temporal marker, so the caller gets a
        // null pair.
        if (date == null && tod == null) {
            return new Result(null, null);
        }

        // explicitDate: true if the user spoke "tomorrow"/a weekday/etc.,
        // false if we're defaulting to "today / right now".
        boolean explicitDate = (date != null);
        if (date == null) {
            date = now.toLocalDate();
        }
        boolean isToday = date.isEqual(now.toLocalDate());
        if (tod == null) {
            // No time given: 5 PM for today, 9 AM for any other day. Today's 5 PM, once passed,
            // rolls over below like a time given with no date word.
            tod = LocalTime.of(isToday ? 17 : 9, 0);
            if (isToday) explicitDate = false;
        }

        // In a DST gap, java.time shifts the local time forward by the gap. In an overlap it keeps
        // the earlier offset.
        ZonedDateTime due = ZonedDateTime.of(date, tod, zone);

        // If today but time has passed, push to tomorrow.
        // Skip the rollover when the user explicitly named a day (tomorrow,
        // a weekday, etc.) — otherwise we'd bump the date a second time.
        if (!explicitDate && due.isBefore(now)) due = due.plusDays(1);

        return build(due, zone, null);
    }

    /**
     * Pick the next upcoming wall-clock time whose 12-hour hour reads as
     * {@code hour12} (0-11) and whose minute is {@code minute}. Used for a
     * bare "at N" with no AM/PM — e.g. "at 7" at 10am → 7pm, at 5am → 7am.
     */
    private static LocalTime closestUpcomingReading(ZonedDateTime now, int hour12, int minute, ZoneId zone) {
        // Take the AM and PM readings, roll any that already passed to
        // tomorrow, and prefer whichever comes first.
        LocalTime am = LocalTime.of(hour12, minute);
        // Hour 0 gives AM 00:00 and PM 12:00 (noon). Example: "at 7" at 10:00. AM 7:00 has passed
        // and rolls to tomorrow, while PM 19:00 is still today, so 19:00 wins.
        LocalTime pm = LocalTime.of(hour12 == 0 ? 12 : hour12 + 12, minute);
        ZonedDateTime dueAm = ZonedDateTime.of(now.toLocalDate(), am, zone);
        ZonedDateTime dueAmCandidate = dueAm.isBefore(now) ? dueAm.plusDays(1) : dueAm;
        ZonedDateTime duePm = ZonedDateTime.of(now.toLocalDate(), pm, zone);
        ZonedDateTime duePmCandidate = duePm.isBefore(now) ? duePm.plusDays(1) : duePm;
        // Only the time of day is returned. parse() picks the date separately and does its own
        // rollover when no date word was given.
        return dueAmCandidate.isBefore(duePmCandidate)
                ? dueAmCandidate.toLocalTime() : duePmCandidate.toLocalTime();
    }

    /**
     * Resolve a weekday reference. "Sunday" on a Friday means the upcoming Sunday.
     * If "next" prefix: Sunday on a Friday means the Sunday of *next* week.
     * For Sunday on a Sunday, "next Sunday" advances a full week from today.
     */
    private static LocalDate nextWeekday(LocalDate from, DayOfWeek target, boolean forceNextWeek) {
        // First upcoming occurrence relative to `from`.
        LocalDate d = from;
        // The search starts from tomorrow, so a bare weekday matching today lands seven days
        // ahead, never on today.
        do { d = d.plusDays(1); } while (d.getDayOfWeek() != target);
        if (forceNextWeek) {
            // If `d` is still in the current week-ish (i.e. before next Monday),
            // bump by a week so "next Sunday" lands a week later than "Sunday".
            LocalDate monOfThisWeek = from.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            LocalDate monOfNextWeek = monOfThisWeek.plusWeeks(1);
            // From a Friday, "next sunday" first finds the Sunday two days on, which is before
            // next Monday, so it lands nine days ahead. From a Sunday, the first hit is already
            // next week, so it stays at seven days.
            if (d.isBefore(monOfNextWeek)) d = d.plusWeeks(1);
        }
        return d;
    }

    private static Result build(ZonedDateTime zdt, ZoneId zone, String labelOverride) {
        // The epoch millis come from the instant and do not depend on the zone. The zone only
        // shapes the label.
        String label = labelOverride != null ? labelOverride : formatLabel(zdt, zone);
        return new Result(zdt.toInstant().toEpochMilli(), label);
    }

    /**
     * Format an epoch-ms timestamp as a short, human-friendly label like
     * "Today 5:00 PM" or "Mon Jun 2, 9:30 AM".
     */
    public static String formatLabelForEpoch(long epochMillis, ZoneId zone) {
        ZonedDateTime zdt = Instant.ofEpochMilli(epochMillis).atZone(zone);
        return formatLabel(zdt, zone);
    }

    private static String formatLabel(ZonedDateTime zdt, ZoneId zone) {
        // "Today" and "Tomorrow" are judged against the clock at call time, so a label stored
        // earlier can stop matching.
        ZonedDateTime now = ZonedDateTime.now(zone);
        // Locale.US keeps AM/PM and month names in English on every device.
        DateTimeFormatter tFmt = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
        if (zdt.toLocalDate().isEqual(now.toLocalDate())) {
            return "Today " + tFmt.format(zdt);
        }
        if (zdt.toLocalDate().isEqual(now.toLocalDate().plusDays(1))) {
            return "Tomorrow " + tFmt.format(zdt);
        }
        DateTimeFormatter dFmt = DateTimeFormatter.ofPattern("EEE MMM d, h:mm a", Locale.US);
        return dFmt.format(zdt);
    }
}
