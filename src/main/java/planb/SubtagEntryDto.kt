package planb

import com.google.gson.annotations.SerializedName

/** One subtag entry; `edited_at` is null for entries without an edit. */
data class SubtagEntryDto(
    val id: String,
    val author: String = "",
    val text: String = "",
    val mine: Boolean = false,
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("edited_at") val editedAt: String? = null,
)
