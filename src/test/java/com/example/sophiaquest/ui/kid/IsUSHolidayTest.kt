package com.example.sophiaquest.ui.kid

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.GregorianCalendar

class IsUSHolidayTest {
    /**
     * Triples are (year, month 1–12, day), but GregorianCalendar counts months from 0, hence m -
     * 1. Only the dates isUSHoliday accepts are kept, in their given order.
     */
    private fun holidays(vararg dates: Triple<Int, Int, Int>) =
        dates.filter { (y, m, d) -> isUSHoliday(GregorianCalendar(y, m - 1, d)) }

    @Test
    fun fixedHolidaysFallOnTheirDates() {
        val fixed = arrayOf(Triple(2026, 1, 1), Triple(2026, 6, 19), Triple(2026, 7, 4), Triple(2026, 11, 11), Triple(2026, 12, 25))
        // July 5 and December 24 sit next to fixed holidays and must be dropped, so the result has
        // to equal the fixed list exactly.
        assertEquals(fixed.toList(), holidays(*fixed, Triple(2026, 7, 5), Triple(2026, 12, 24)))
    }

    @Test
    fun floatingHolidaysFallOnTheirWeekdayInTheMonth() {
        // MLK 3rd Monday, Presidents' 3rd Monday, Memorial last Monday, Labor 1st Monday,
        // Columbus 2nd Monday, Thanksgiving 4th Thursday; each beside the same weekday a week off.
        val floating = arrayOf(
            Triple(2026, 1, 19), Triple(2026, 2, 16), Triple(2026, 5, 25), Triple(2026, 9, 7),
            Triple(2026, 10, 12), Triple(2026, 11, 26), Triple(2027, 5, 31),
        )
        val near = arrayOf(
            Triple(2026, 1, 12), Triple(2026, 2, 23), Triple(2026, 5, 18), Triple(2026, 9, 14),
            Triple(2026, 10, 5), Triple(2026, 11, 19), Triple(2027, 5, 24),
        )
        assertEquals(floating.toList(), holidays(*floating, *near))
    }
}
