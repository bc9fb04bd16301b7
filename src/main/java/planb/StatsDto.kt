/*
 * Holds five integer statistics read through Gson; snake_case JSON keys map via SerializedName,
 * and each value defaults to zero.
 */
package planb

import com.google.gson.annotations.SerializedName

data class StatsDto(
    @SerializedName("done_tasks") val doneTasks: Int = 0,
    @SerializedName("habit_checkins") val habitCheckins: Int = 0,
    @SerializedName("recurring_tasks") val recurringTasks: Int = 0,
    @SerializedName("active_habits") val activeHabits: Int = 0,
    val score: Int = 0,
)
