/*
 * Checks WearStateEngine's pure time rules on a fixed date in UTC with a 22:00 take-out. The rules
 * covered are wear state by time of day, removal quality, the target removal instant and the
 * elapsed-time label. The at helper turns a clock string into epoch milliseconds, so every
 * expected boundary is written out as a time.
 */
package com.milato.eyespy

import com.milato.eyespy.data.WearStateEngine
import com.milato.eyespy.model.RemovalQuality
import com.milato.eyespy.model.WearState
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test

class WearStateEngineTest {
    private val zone = ZoneOffset.UTC
    private val takeOut = LocalTime.of(22, 0)

    private fun at(time: String, plusDays: Long = 0) =
        LocalDate.of(2026, 3, 10).plusDays(plusDays).atTime(LocalTime.parse(time)).toInstant(zone).toEpochMilli()

    private fun state(start: String?, now: String) =
        WearStateEngine.state(at(now), start?.let { at(it) }, takeOut, zone)

    /**
     * Wear is Safe until 21:00, one hour before the target. It is Warning until just before 22:30
     * and Overdue from 22:30. Starting at 06:00 makes 20:00 Overdue because fourteen hours have
     * passed, while 19:59:59 is still Safe.
     */
    @Test fun stateIsSafeThenWarningAnHourBeforeThenOverdueHalfAnHourAfter() {
        assertEquals(WearState.Out, state(null, "20:00"))
        assertEquals(WearState.Safe, state("09:00", "20:59:59"))
        assertEquals(WearState.Warning, state("09:00", "21:00"))
        assertEquals(WearState.Warning, state("09:00", "22:29:59"))
        assertEquals(WearState.Overdue, state("09:00", "22:30"))
        // Fourteen hours of wear is overdue whatever the target.
        assertEquals(WearState.Overdue, state("06:00", "20:00"))
        assertEquals(WearState.Safe, state("06:00", "19:59:59"))
    }

    /**
     * Unlike the wear state, both bounds here are inclusive. Exactly 22:00 counts as OnTime and
     * exactly 22:30 counts as Late.
     */
    @Test fun removalQualityIsOnTimeUntilTheTargetThenLateForHalfAnHour() {
        fun quality(now: String) = WearStateEngine.removalQuality(at("08:00"), at(now), takeOut, zone)
        assertEquals(RemovalQuality.OnTime, quality("22:00"))
        assertEquals(RemovalQuality.Late, quality("22:00:01"))
        assertEquals(RemovalQuality.Late, quality("22:30"))
        assertEquals(RemovalQuality.Overdue, quality("22:30:01"))
    }

    /**
     * A start at 23:00 targets 22:00 on the next day, while a start at exactly 22:00 targets that
     * same instant. A take-out of 22:00:45 is truncated to 22:00.
     */
    @Test fun targetIsTheFirstTakeOutAtOrAfterTheStartWithSecondsDropped() {
        assertEquals(at("22:00", plusDays = 1), WearStateEngine.targetRemovalMillis(at("23:00"), takeOut, zone))
        assertEquals(at("22:00"), WearStateEngine.targetRemovalMillis(at("22:00"), takeOut, zone))
        assertEquals(at("22:00"), WearStateEngine.targetRemovalMillis(at("08:00"), LocalTime.of(22, 0, 45), zone))
    }

    /**
     * The arguments are the current time, then the start, and a null start shows "Not wearing".
     * Zero elapsed time is shown as one second. 26 hours and 5 seconds shows as 26:00:05, with no
     * wrap at a day.
     */
    @Test fun clockShowsAtLeastOneSecondAndCountsHoursPastADay() {
        assertEquals("Not wearing", WearStateEngine.elapsedClock(at("08:00"), null))
        assertEquals("00:00:01", WearStateEngine.elapsedClock(at("08:00"), at("08:00")))
        assertEquals("26:00:05", WearStateEngine.elapsedClock(at("10:00:05", plusDays = 1), at("08:00")))
    }
}
