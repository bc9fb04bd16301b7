/*
 * Every field is nullable and defaults to null, so any subset can be given.
 */
package planb

import com.google.gson.annotations.SerializedName

data class NodeUpdateReq(
    val content: String? = null,
    val done: Boolean? = null,
    @SerializedName("pos_x") val posX: Float? = null,
    @SerializedName("pos_y") val posY: Float? = null
)
