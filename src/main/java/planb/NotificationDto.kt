/*
 * One notification; only id lacks a default, and task_id and fire_at are snake_case JSON keys.
 */
package planb

import com.google.gson.annotations.SerializedName

data class NotificationDto(
    val id: String,
    @SerializedName("task_id") val taskId: String? = null,
    @SerializedName("fire_at") val fireAt: String = "",
    val title: String = "",
    val body: String = "",
    val sent: Boolean = false
)
