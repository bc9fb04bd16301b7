/*
 * Unit word constants; choices lists DAY, WEEK and MONTH, leaving YEAR out.
 */
package planb

object Units {
    const val DAY   = "день"
    const val WEEK  = "неделю"
    const val MONTH = "месяц"
    const val YEAR  = "год"

    val choices = listOf(DAY, WEEK, MONTH)
}
