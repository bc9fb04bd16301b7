/*
 * Holds the request body for creating a habit, which Gson turns into JSON; each @SerializedName
 * maps a camelCase property to its snake_case key, and the defaults let a caller pass only a
 * title.
 */
package planb

import com.google.gson.annotations.SerializedName

/**
 * Nullable fields left null are dropped from the JSON unless Gson is set to serializeNulls, while
 * empty lists and strings are still sent.
 */
data class HabitCreateReq(
    val title: String,
    val color: String = "#42D17C",
    @SerializedName("target_count") val targetCount: Int = 1,
    @SerializedName("period_type") val periodType: String = "daily",
    @SerializedName("monthly_days") val monthlyDays: List<Int> = emptyList(),
    @SerializedName("weekly_days") val weeklyDays: List<String> = emptyList(),
    @SerializedName("bi_weekly") val biWeekly: Boolean = false,
    @SerializedName("custom_count") val customCount: Int? = null,
    @SerializedName("custom_unit") val customUnit: String? = null,
    val reminders: List<String> = emptyList(),
    val category: String = "",
    @SerializedName("habit_kind") val habitKind: String = "normal",
    @SerializedName("app_package") val appPackage: String? = null,
    @SerializedName("app_label") val appLabel: String? = null,
    @SerializedName("duration_min") val durationMin: Int? = null,
    @SerializedName("charge_weight") val chargeWeight: Float? = null,
    // Tag label (empty = none).
    val tag: String = "",
)
