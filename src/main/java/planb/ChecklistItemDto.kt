/*
 * Describes one checklist item; the JSON key task_id maps to taskId through Gson's SerializedName,
 * and id and text have no defaults.
 */
package planb

import com.google.gson.annotations.SerializedName

data class ChecklistItemDto(
    val id: String,
    @SerializedName("task_id") val taskId: String = "",
    val text: String,
    val done: Boolean = false,
    val position: Int = 0,
)
