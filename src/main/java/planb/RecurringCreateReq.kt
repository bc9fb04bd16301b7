/*
 * Describes a recurring item to create, with JSON keys in snake_case through Gson's SerializedName
 * annotations; only title and periodType have no default, so every other field can be left out at
 * construction.
 */
package planb

import com.google.gson.annotations.SerializedName

/**
 * Lists default to empty and nullable numbers to null, and a default Gson writer leaves null
 * fields out of the JSON.
 */
data class RecurringCreateReq(
    val title: String,
    @SerializedName("period_type") val periodType: String,
    @SerializedName("monthly_days") val monthlyDays: List<Int> = emptyList(),
    @SerializedName("weekly_days") val weeklyDays: List<String> = emptyList(),
    @SerializedName("bi_weekly") val biWeekly: Boolean = false,
    @SerializedName("custom_count") val customCount: Int? = null,
    @SerializedName("custom_unit") val customUnit: String? = null,
    @SerializedName("first_days") val firstDays: List<Int> = emptyList(),
    @SerializedName("end_date") val endDate: Int? = null,
    @SerializedName("remind_min") val remindMin: Int? = null,
    val tag: String = "",
    val color: String = "",
    @SerializedName("source_task_id") val sourceTaskId: String? = null,
    val kind: String = "",
)
