/*
 * Fields for a new node; parentId may be null, position defaults to 0,0.
 */
package planb

import com.google.gson.annotations.SerializedName

data class NodeCreateReq(
    @SerializedName("parent_id") val parentId: String?,
    val content: String,
    @SerializedName("pos_x") val posX: Float = 0f,
    @SerializedName("pos_y") val posY: Float = 0f
)
