package planb

import com.google.gson.annotations.SerializedName

/**
 * Server fields absent from the JSON keep these defaults. The cap getter below guards a zero or
 * negative dayCap, so 0 yields 6.
 */
data class DimensionChargeDto(
    val dimension: String = "",
    val charge: Int = 50,
    /** Сколько получено сегодня по этому измерению. */
    @SerializedName("gained_today") val gainedToday: Float = 0f,
    /** Убыль за день по этому измерению. */
    @SerializedName("decay_per_day") val decayPerDay: Float = 0f,
    val delta: Float = 0f,
    /** Daily cap for this dimension. */
    @SerializedName("day_cap") val dayCap: Float = 6f,
) {
    /** Falls back to 6 when dayCap is missing, zero or negative. */
    val cap: Float get() = if (dayCap > 0f) dayCap else 6f
}
