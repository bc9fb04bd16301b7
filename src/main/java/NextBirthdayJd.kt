import java.time.LocalDate
import java.time.YearMonth

/**
 * Epoch day of the next [day].[month] from today: this year if it has not passed yet (today
 * counts), otherwise next year. A day past the month's end, such as 29 February in a common year,
 * falls on the month's last day.
 */
fun nextBirthdayJd(day: Int, month: Int): Int {
    val today = LocalDate.ofEpochDay(todayJd.toLong())
    fun inYear(year: Int): LocalDate {
        val ym = YearMonth.of(year, month)
        // E.g. day 31 in April gives 30 April, and 29 February in a common year gives 28 February.
        return ym.atDay(day.coerceAtMost(ym.lengthOfMonth()))
    }
    val thisYear = inYear(today.year)
    val next = if (thisYear.isBefore(today)) inYear(today.year + 1) else thisYear
    return next.toEpochDay().toInt()
}
