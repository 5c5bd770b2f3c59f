/*
 * Checks when SwitchService in mode "auto" plans its next switch. plan() writes a fresh set of
 * settings, runs one start command and reads back the alarm it armed. The expected times come from
 * slot(), hm() and dow(), built on the current clock. The cases are grid intervals, custom times
 * with weekdays, quiet windows and an empty configuration.
 */
package de.cyrifen.spotifynews;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    SharedPreferences p = Host.prefs();
    ShadowAlarmManager am = Host.alarms();

    /** Starts the service in mode "auto" with the given settings; returns the switch time (alarm + 30 s) it planned. */
    private long plan(String... kv) {
        // clear() drops the previous run's settings, lastSwitchMs included. kv is read as key,
        // value pairs, so an odd count throws.
        SharedPreferences.Editor e = p.edit().clear().putString("mode", "auto");
        for (int i = 0; i < kv.length; i += 2) e.putString(kv[i], kv[i + 1]);
        e.apply();
        ServiceController<SwitchService> sc = Robolectric.buildService(SwitchService.class).create();
        Host.step(() -> sc.startCommand(0, 1));
        // getNextScheduledAlarm also removes the alarm, so a later plan() in the same test reads
        // only its own.
        return am.getNextScheduledAlarm().triggerAtTime + 30000;
    }

    /** The first whole minute at or after t at off minutes past the hour plus a multiple of step. */
    private static long slot(ZonedDateTime t, int off, int step) {
        ZonedDateTime s = t.truncatedTo(ChronoUnit.MINUTES);
        // Example: t = 10:07:20, off 0, step 30. 10:07:00 is before t, so s becomes 10:08, and the
        // loop then advances to 10:30. At exactly 10:30:00, s stays 10:30.
        if (s.isBefore(t)) s = s.plusMinutes(1);
        while ((s.getMinute() - off) % step != 0) s = s.plusMinutes(1);
        return s.toInstant().toEpochMilli();
    }

    private static String hm(ZonedDateTime t) { return t.format(DateTimeFormatter.ofPattern("HH:mm")); }

    /**
     * getValue() runs from Monday 1 to Sunday 7; % 7 turns Sunday into 0.
     */
    private static int dow(ZonedDateTime t) { return t.getDayOfWeek().getValue() % 7; }

    @Test public void gridPlansNextSlotOfInterval() {
        String[] intervals = {"full", "half", "both"};
        int[][] grid = {{0, 60}, {30, 60}, {0, 30}};
        for (int k = 0; k < 3; k++) {
            // Taken just before and just after plan(); if a minute boundary passes in between,
            // either slot is accepted.
            ZonedDateTime before = ZonedDateTime.now().plusSeconds(31).plusNanos(1000000);
            long at = plan("interval", intervals[k]);
            ZonedDateTime after = ZonedDateTime.now().plusSeconds(31).plusNanos(1000000);
            assertTrue(intervals[k], at == slot(before, grid[k][0], grid[k][1]) || at == slot(after, grid[k][0], grid[k][1]));
        }
    }

    @Test public void customPlansEarliestMatchingSlot() {
        ZonedDateTime now = ZonedDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        ZonedDateTime soon = now.plusHours(1), past = now.minusHours(1), later = now.plusHours(2);
        // soon is allowed only tomorrow and in six days, past has no days and so fits any day, and
        // later fits only in two days. past tomorrow, about 23 h ahead, therefore beats soon
        // tomorrow at about 25 h.
        String json = "[{\"t\":\"" + hm(soon) + "\",\"days\":[" + dow(soon.plusDays(1)) + "," + dow(soon.plusDays(6)) + "]},"
                + "{\"t\":\"" + hm(past) + "\"},"
                + "{\"t\":\"" + hm(later) + "\",\"days\":[" + dow(later.plusDays(2)) + "]}]";
        assertEquals(past.plusDays(1).toInstant().toEpochMilli(), plan("scheduleMode", "custom", "customTimes", json));
        // Here later, with an empty days list, wins today at about 2 h over soon tomorrow, so an
        // empty list acts like no list.
        json = "[{\"t\":\"" + hm(soon) + "\",\"days\":[" + dow(soon.plusDays(1)) + "]},{\"t\":\"" + hm(later) + "\",\"days\":[]}]";
        assertEquals(later.toInstant().toEpochMilli(), plan("scheduleMode", "custom", "customTimes", json));
    }

    @Test public void quietHoursSwitchNothingAndPlanAfterWindow() {
        // {from, to} in minutes from now: a window around now, and one that wraps midnight.
        for (int[] w : new int[][] {{-60, 60}, {60, 30}}) {
            ZonedDateTime now = ZonedDateTime.now().truncatedTo(ChronoUnit.MINUTES), to = now.plusMinutes(w[1]);
            long at = plan("quietEnabled", "1", "quietFrom", hm(now.plusMinutes(w[0])), "quietTo", hm(to));
            assertEquals(slot(to, 0, 30), at);
            // Inside the window nothing switches, and plan() cleared lastSwitchMs, so it stays
            // absent.
            assertFalse(p.contains("lastSwitchMs"));
        }
    }

    @Test public void testModePlansNothing() {
        p.edit().clear().apply();
        Host.step(() -> Robolectric.buildService(SwitchService.class).create().startCommand(0, 1));
        assertTrue(p.contains("lastSwitchMs"));
        assertNull(am.peekNextScheduledAlarm());
    }
}
