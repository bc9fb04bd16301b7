/*
 * One sender with id, address and tagName, keyed tag_name in JSON.
 */
package planb

import com.google.gson.annotations.SerializedName

data class MailSenderDto(
    val id: String = "",
    val address: String = "",
    @SerializedName("tag_name") val tagName: String = ""
)
