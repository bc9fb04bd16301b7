/*
 * Request body for adding a calendar by URL, with optional name, tag, credentials and time zone;
 * Gson writes tagName as tag_name.
 */
package planb

import com.google.gson.annotations.SerializedName
import java.util.TimeZone

data class AddCalendarReq(
    val url: String,
    val name: String = "",
    @SerializedName("tag_name") val tagName: String = "",
    val timezone: String = TimeZone.getDefault().id,
    val login: String = "",
    val password: String = ""
)
