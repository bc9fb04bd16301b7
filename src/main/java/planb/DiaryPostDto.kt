/*
 * Holds one diary post; Gson maps snake_case keys onto the task, file and timestamp properties,
 * and the task and file fields may be null.
 */
package planb

import com.google.gson.annotations.SerializedName

data class DiaryPostDto(
    val id: String,
    val content: String = "",
    val role: String = "user",
    @SerializedName("task_title") val taskTitle: String? = null,
    @SerializedName("file_url") val fileUrl: String? = null,
    @SerializedName("file_mime") val fileMime: String? = null,
    @SerializedName("created_at") val createdAt: String = "",
)
