package planb

import com.google.gson.annotations.SerializedName

/** A subtag as returned by the server. */
data class SubtagDto(
    val id: String,
    @SerializedName("tag_name") val tagName: String = "",
    val title: String = "",
    val status: String = "",
    val archived: Boolean = false,
    @SerializedName("share_token") val shareToken: String? = null,
    val foreign: Boolean = false,
    @SerializedName("content_text") val contentText: String? = null,
)
