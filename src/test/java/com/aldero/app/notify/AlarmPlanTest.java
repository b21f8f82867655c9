/*
 * Clock-free tests of AlarmPlan.plan, which takes now, dueAt and doneAt, using a fixed NOW.
 */
package com.aldero.app.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class AlarmPlanTest {
    private static final long NOW = 1_700_000_000_000L;

    @Test
    public void pastLeadAndFollowUpAreDroppedButDueStays() {
        // Due in ten minutes puts the 30-minute lead in the past, so only due and follow-up stay,
        // in that order. Due FOLLOWUP_MS ago puts the follow-up exactly at NOW, so it is dropped
        // too, while due is kept.
        List<AlarmPlan.Planned> soon = AlarmPlan.plan(NOW, NOW + 10 * 60_000L, null);
        assertEquals(2, soon.size());
        assertEquals(NotificationHelper.KIND_DUE, soon.get(0).kind);
        assertEquals(NotificationHelper.KIND_FOLLOWUP, soon.get(1).kind);

        List<AlarmPlan.Planned> longPast = AlarmPlan.plan(NOW, NOW - AlarmPlan.FOLLOWUP_MS, null);
        assertEquals(1, longPast.size());
        assertEquals(NotificationHelper.KIND_DUE, longPast.get(0).kind);
    }

    @Test
    public void doneOrUndatedPlansNothing() {
        assertTrue(AlarmPlan.plan(NOW, NOW + 3_600_000L, NOW).isEmpty());
        assertTrue(AlarmPlan.plan(NOW, null, null).isEmpty());
    }
}
