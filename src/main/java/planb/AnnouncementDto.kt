/*
 * Announcement record whose kind defaults to info; Gson maps createdAt from created_at, and the
 * read and personal flags default to false.
 */
package planb

import com.google.gson.annotations.SerializedName

data class AnnouncementDto(
    val id: String = "",
    val kind: String = "info",
    val title: String = "",
    val body: String = "",
    @SerializedName("created_at") val createdAt: String = "",
    val read: Boolean = false,
    val personal: Boolean = false
)
