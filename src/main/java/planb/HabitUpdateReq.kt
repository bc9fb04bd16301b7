/*
 * Request body for updating a habit, serialized with Gson, where @SerializedName maps camelCase
 * properties to snake_case JSON keys. It carries every editable field, including schedule (period
 * type, weekly or monthly days, bi-weekly flag) and optional app and duration data.
 */
package planb

import com.google.gson.annotations.SerializedName

/**
 * customCount, customUnit, appPackage, appLabel and durationMin may be null, while reminders and
 * tag default to empty when a caller omits them.
 */
data class HabitUpdateReq(
  val title: String,
  val color: String,
  @SerializedName("target_count") val targetCount: Int,
  @SerializedName("period_type") val periodType: String,
  @SerializedName("monthly_days") val monthlyDays: List<Int>,
  @SerializedName("weekly_days") val weeklyDays: List<String>,
  @SerializedName("bi_weekly") val biWeekly: Boolean,
  @SerializedName("custom_count") val customCount: Int?,
  @SerializedName("custom_unit") val customUnit: String?,
  val category: String,
  @SerializedName("habit_kind") val habitKind: String,
  @SerializedName("app_package") val appPackage: String?,
  @SerializedName("app_label") val appLabel: String?,
  @SerializedName("duration_min") val durationMin: Int?,
  val reminders: List<String> = emptyList(),
  val tag: String = "",
)
