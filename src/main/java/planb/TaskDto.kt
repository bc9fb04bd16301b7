/*
 * Holds one task as Gson reads it, with SerializedName mapping snake_case JSON keys onto camelCase
 * properties and most fields given Kotlin defaults.
 */
package planb

import com.google.gson.annotations.SerializedName

/**
 * The id, title, day and done parameters have no default, so callers building it in Kotlin must
 * supply them. The day may be null, and timestamps stay as plain strings. The nullable archivedAt
 * and deletedAt sit beside the archived and deleted flags without any check tying them together.
 */
data class TaskDto(
    val id: String,
    val title: String,
    val tag: String = "Входящие",
    val color: String = "#7B838F",
    @SerializedName("list_name") val listName: String = "",
    val day: Int?,
    val done: Boolean,
    val min: Int = 30,
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("updated_at") val updatedAt: String = "",
    val archived: Boolean = false,
    @SerializedName("archived_at") val archivedAt: String? = null,
    val deleted: Boolean = false,
    @SerializedName("deleted_at") val deletedAt: String? = null,
    @SerializedName("checklist_count") val checklistCount: Int = 0,
    @SerializedName("share_token") val shareToken: String? = null,
    @SerializedName("completed_by") val completedBy: String? = null,
    val shared: Boolean = false,
    val owner: String? = null,
    @SerializedName("recurring_id") val recurringId: String? = null,
    @SerializedName("list_locked") val listLocked: Boolean = false,
    val dimension: String? = null,
    @SerializedName("remind_before") val remindBefore: Int = 0,
    val mail: Boolean = false,
    @SerializedName("custom_color") val customColor: Boolean = false,
)
