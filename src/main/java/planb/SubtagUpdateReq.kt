package planb

import com.google.gson.annotations.SerializedName

/** Partial subtag update; every field is optional. */
data class SubtagUpdateReq(
    val title: String? = null,
    val status: String? = null,
    val archived: Boolean? = null,
    @SerializedName("content_text") val contentText: String? = null,
)
