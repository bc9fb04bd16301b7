/*
 * Holds one mail item decoded by Gson, which maps the snake_case JSON keys onto fields; every
 * field is nullable and defaults to null.
 */
package planb

import com.google.gson.annotations.SerializedName

data class TaskMailDto(
    @SerializedName("from_name") val fromName: String? = null,
    @SerializedName("from_addr") val fromAddr: String? = null,
    @SerializedName("to_addr") val toAddr: String? = null,
    val subject: String? = null,
    val body: String? = null,
    @SerializedName("received_at") val receivedAt: String? = null
)
