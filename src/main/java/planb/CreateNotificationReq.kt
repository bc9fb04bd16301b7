/*
 * Notification data for Gson; taskId may be null, and fireAt maps to fire_at.
 */
package planb

import com.google.gson.annotations.SerializedName

data class CreateNotificationReq(
    @SerializedName("task_id") val taskId: String?,
    @SerializedName("fire_at") val fireAt: String,
    val title: String,
    val body: String = "",
)
