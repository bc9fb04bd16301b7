package planb

import com.google.gson.annotations.SerializedName

// ── 习惯 ──────────────────────────────────────────────────
data class HabitDto(
    val id: String,
    val title: String,
    val color: String = "#42D17C",
    @SerializedName("done_today") val doneToday: Boolean = false,
    @SerializedName("done_count")  val doneCount: Int = 0,
    @SerializedName("icon") val icon: String = "",
    @SerializedName("habit_kind")    val habitKind: String = "normal",
    @SerializedName("period_type")   val periodType: String = "daily",
    @SerializedName("weekly_days")   val weeklyDays: List<String>? = null,
    @SerializedName("monthly_days")  val monthlyDays: List<Int>? = null,
    @SerializedName("paused_until")   val pausedUntil: Int? = null,
    @SerializedName("usage_minutes") val usageMinutes: Int = 0,
    @SerializedName("duration_min")  val durationMin: Int? = null,
    // 目标应用的包名与显示名
    @SerializedName("app_package")   val appPackage: String? = null,
    @SerializedName("app_label")     val appLabel: String? = null,
    @SerializedName("platform") val platform: String = "",
    // 情绪打卡：所选分类的 index，null 表示未选
    @SerializedName("mood_index") val moodIndex: Int? = null,
    // 目标次数，默认 1
    @SerializedName("target_count") val targetCount: Int = 1,
    // 双周节奏标志
    @SerializedName("bi_weekly") val biWeekly: Boolean = false,
    // 自定义数量及其单位
    @SerializedName("custom_count") val customCount: Int? = null,
    @SerializedName("custom_unit")  val customUnit: String? = null,
    // 习惯分类
    val category: String? = null,
    // 多时段提醒
    val reminders: List<String>? = null,
    @SerializedName("auto_source") val autoSource: String? = null,
    @SerializedName("charge_weight") val chargeWeight: Float = 0f,
    val tag: String? = null,
)
