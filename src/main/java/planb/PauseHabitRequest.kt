/*
 * Wraps a nullable paused_until integer, which Gson omits from output by default when null.
 */
package planb

import com.google.gson.annotations.SerializedName

data class PauseHabitRequest(
    @SerializedName("paused_until") val pausedUntil: Int?
)
