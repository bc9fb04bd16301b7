/*
 * Gson-mapped task; chatName reads the chat_name key, min defaults to 30, and done and deleted
 * default to false.
 */
package planb

import com.google.gson.annotations.SerializedName

data class TgBusinessTaskDto(
    val title: String? = null,
    @SerializedName("chat_name") val chatName: String? = null,
    val day: Int? = null,
    val min: Int = 30,
    val done: Boolean = false,
    val deleted: Boolean = false,
)
