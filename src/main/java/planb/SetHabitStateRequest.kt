/*
 * Gson body setting a habit's done flag and count for one date.
 */
package planb

import com.google.gson.annotations.SerializedName

data class SetHabitStateRequest(
    val date: Int,
    @SerializedName("habit_id") val habitId: String,
    val done: Boolean,
    val count: Int = 0,
)
