package planb

import com.google.gson.annotations.SerializedName

/** Per-tag status. */
data class TagStatusDto(
    val tag: String = "",
    val text: String = "",
    @SerializedName("created_at") val createdAt: String = "",
    val fresh: Boolean = false,
    val empty: Boolean = false,
)
