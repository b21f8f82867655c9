package com.aldero.app.notify;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure decision logic for "which alarms should be armed for this reminder?"
 *
 * Needs no AlarmManager or Context, so it can be unit-tested on its own.
 */
public final class AlarmPlan {

    /**
     * kind is one of the NotificationHelper KIND_* values, and triggerAt is in epoch millis.
     */
    public static final class Planned {
        public final int kind;
        public final long triggerAt;
        Planned(int kind, long triggerAt) { this.kind = kind; this.triggerAt = triggerAt; }
    }

    /** How long before {@code dueAt} the "30 minutes away" alarm fires. */
    public static final long LEAD_MS = 30L * 60_000L;
    /** How long after {@code dueAt} the "due 24 hours ago" follow-up fires. */
    public static final long FOLLOWUP_MS = 24L * 60L * 60_000L;

    /** All three kinds, in trigger order — used when cancelling. */
    public static final int[] ALL_KINDS = {
            NotificationHelper.KIND_LEAD, NotificationHelper.KIND_DUE, NotificationHelper.KIND_FOLLOWUP};

    private AlarmPlan() { }

    /**
     * Compute the set of alarms to arm for a reminder, given "now" as an epoch ms.
     * Returns an empty list if the reminder is already done or has no due date.
     * The due alarm is always included; the lead and follow-up alarms only when
     * their trigger time is still in the future.
     *
     * @param nowMs   current wall-clock time in epoch ms (injected for testing)
     * @param dueAt   reminder's due date (epoch ms), or null
     * @param doneAt  reminder's done timestamp (epoch ms), or null if not done
     */
    public static List<Planned> plan(long nowMs, Long dueAt, Long doneAt) {
        List<Planned> out = new ArrayList<>();
        // A finished or undated reminder plans nothing, and AlarmScheduler.schedule then arms
        // nothing.
        if (dueAt == null || doneAt != null) return out;

        long leadAt = dueAt - LEAD_MS;
        // The comparison is strict, so a lead time equal to now is dropped. Example: due at 10:00
        // and now 9:45, so the 9:30 lead is skipped.
        if (leadAt > nowMs) out.add(new Planned(NotificationHelper.KIND_LEAD, leadAt));
        // The due alarm is added even when dueAt is already past. AlarmManager fires a past RTC
        // trigger right away.
        out.add(new Planned(NotificationHelper.KIND_DUE, dueAt));
        long followupAt = dueAt + FOLLOWUP_MS;
        // For example, due 10:00 Monday gives a follow-up at 10:00 Tuesday, kept while that is
        // still ahead of now.
        if (followupAt > nowMs) out.add(new Planned(NotificationHelper.KIND_FOLLOWUP, followupAt));
        return out;
    }
}
