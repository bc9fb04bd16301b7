import planb.TaskDto
import planb.UserTagDto

/** Number of list moods, from 0 (gloomiest) to TAG_MOODS - 1 (happiest). */
const val TAG_MOODS = 5

/**
 * Mood of a list among the user's lists: its score is its base score plus its done count, less
 * its open tasks that are overdue (planned before today). The lowest score among the lists gives
 * mood 0, the highest TAG_MOODS - 1; when all lists score alike the mood is the middle one.
 */
internal fun tagMoodIndex(tag: UserTagDto, tasks: List<TaskDto>, userTags: List<UserTagDto>, todayJd: Int): Int {
    fun score(t: UserTagDto): Int = t.baseScore + t.doneCount - tasks.count {
        // A task with no day counts as planned for today, so it is never overdue.
        it.tag.equals(t.name, ignoreCase = true) && !it.done && !it.archived && !it.deleted && (it.day ?: todayJd) < todayJd
    }
    // The tag is added in case it is missing from userTags. A duplicate changes neither min nor
    // max.
    val scores = (userTags + tag).map(::score)
    val lo = scores.min()
    val hi = scores.max()
    // This also keeps the division below from dividing by zero. A single list always gets mood 2.
    if (hi == lo) return TAG_MOODS / 2
    // The result is rounded to the nearest mood. For example, with lo 0, hi 10 and score 7: (28 +
    // 5) / 10 = 3.
    return ((score(tag) - lo) * (TAG_MOODS - 1) + (hi - lo) / 2) / (hi - lo)
}
