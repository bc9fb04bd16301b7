/**
 * Minute of the day for a "HH:mm" time ("9:05" works too), or null when the text is not a valid
 * time of day.
 */
fun parseTimeToMin(s: String): Int? {
    val parts = s.trim().split(':')
    if (parts.size != 2) return null
    val h = parts[0].toIntOrNull() ?: return null
    val m = parts[1].toIntOrNull() ?: return null
    if (h !in 0..23 || m !in 0..59) return null
    // E.g. "9:05" gives 545, while "24:00" and "9:5:0" give null.
    return h * 60 + m
}
