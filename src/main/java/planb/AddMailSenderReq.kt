/*
 * Request body naming a mail sender address; tagName serializes as tag_name and defaults to empty.
 */
package planb

import com.google.gson.annotations.SerializedName

data class AddMailSenderReq(val address: String, @SerializedName("tag_name") val tagName: String = "")
