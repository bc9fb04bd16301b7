/**
 * Three constant modes with no per-mode data: NONE, DAILY, SCHEDULE.
 */
enum class RemindMode { NONE, DAILY, SCHEDULE }
