package com.example.sophiaquest.ui.kid

import java.util.Calendar

/**
 * True on a US federal holiday: the fixed dates, and the floating Mondays and Thanksgiving by
 * their place in the month. Only the holiday itself counts, not a weekday observed for it.
 */
fun isUSHoliday(calendar: Calendar): Boolean {
    // Calendar months are zero-based, so they are compared only with the Calendar constants.
    val month = calendar.get(Calendar.MONTH)
    val day = calendar.get(Calendar.DAY_OF_MONTH)
    // The 15th is the 3rd of its weekday in the month; the last one has no other a week later.
    val nth = (day - 1) / 7 + 1
    // For example, in May (31 days) day 25 gives 32 > 31, so a Monday on the 25th is the last
    // Monday.
    val isLast = day + 7 > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
    return when (calendar.get(Calendar.DAY_OF_WEEK)) {
        // Martin Luther King Jr. Day, Presidents' Day, Memorial Day, Labor Day, Columbus Day
        Calendar.MONDAY -> (month == Calendar.JANUARY && nth == 3) || (month == Calendar.FEBRUARY && nth == 3) ||
            (month == Calendar.MAY && isLast) || (month == Calendar.SEPTEMBER && nth == 1) ||
            (month == Calendar.OCTOBER && nth == 2)
        // The fourth Thursday falls on one of the 22nd to the 28th.
        Calendar.THURSDAY -> month == Calendar.NOVEMBER && nth == 4
        else -> false
    } || (month to day) in listOf(
        // New Year's Day, Juneteenth, Independence Day, Veterans Day, Christmas Day
        Calendar.JANUARY to 1, Calendar.JUNE to 19, Calendar.JULY to 4, Calendar.NOVEMBER to 11, Calendar.DECEMBER to 25,
    )
}
