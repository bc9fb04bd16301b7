/*
 * One holiday: its day number and a name that defaults to empty.
 */
package planb

data class HolidayDto(val day: Int, val name: String = "")
