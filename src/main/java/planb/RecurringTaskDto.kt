/*
 * Carries one recurring task to and from the backend as JSON through Gson; SerializedName binds
 * the snake_case keys, and the schedule fields beside periodType are nullable so only the ones
 * that apply need values.
 */
package planb

import com.google.gson.annotations.SerializedName

data class RecurringTaskDto(
    val id: String,
    val title: String,
    @SerializedName("period_type") val periodType: String,
    @SerializedName("monthly_days") val monthlyDays: List<Int>? = null,
    @SerializedName("weekly_days") val weeklyDays: List<String>? = null,
    @SerializedName("bi_weekly") val biWeekly: Boolean = false,
    @SerializedName("custom_count") val customCount: Int? = null,
    @SerializedName("custom_unit") val customUnit: String? = null,
    val tag: String = "",
    val color: String = "#7B838F",
    val active: Boolean = true,
    val kind: String = "",
    @SerializedName("paused_until") val pausedUntil: Int? = null,
    @SerializedName("remind_min") val remindMin: Int? = null,
)
