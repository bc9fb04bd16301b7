import planb.HabitDto

/** A habit slot is complete once its day-count reaches the cumulative goal
 *  (x4/day with 2 done ⇒ the 1st and 2nd times are done). */
fun habitSlotDone(h: HabitDto, slot: Int): Boolean =
    h.doneToday || h.doneCount >= minOf(slot + 1, h.targetCount.coerceAtLeast(1))

/** Indices into h.reminders of this habit's times that are still open for today.
 *  Parsable times are ordered by time of day; the k-th earliest stays open until
 *  slot k is done. */
internal fun openReminderIdx(h: HabitDto): Set<Int> {
    val times = h.reminders.orEmpty()
    // Unparsable times are dropped before sorting, so they never count as open and never take a
    // slot.
    val sorted = times.withIndex()
        .mapNotNull { (i, t) -> parseTimeToMin(t)?.let { i to it } }
        .sortedBy { it.second }
    // Open index k means slot k is not done; a doneToday habit leaves nothing open.
    return sorted.withIndex()
        .filter { (k, _) -> !habitSlotDone(h, k) }
        .map { it.value.first }
        .toSet()
}
