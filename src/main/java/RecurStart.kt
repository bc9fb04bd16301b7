/**
 * Holds a nullable String set, a nullable Int set and a required Int min.
 */
data class RecurStart(val weekDays: Set<String>?, val monthDays: Set<Int>?, val min: Int)
