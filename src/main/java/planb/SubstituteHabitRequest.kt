/*
 * Gson body swapping one habit for a substitute habit on a date.
 */
package planb

import com.google.gson.annotations.SerializedName

data class SubstituteHabitRequest(
    val date: Int,
    @SerializedName("habit_id") val habitId: String,
    @SerializedName("substitute_id") val substituteId: String,
)
