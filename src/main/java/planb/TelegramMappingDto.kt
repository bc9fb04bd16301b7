/*
 * Pairs a contact name with a tag name from snake_case JSON; both default to empty.
 */
package planb

import com.google.gson.annotations.SerializedName

data class TelegramMappingDto(
    @SerializedName("contact_name") val contactName: String = "",
    @SerializedName("tag_name") val tagName: String = ""
)
