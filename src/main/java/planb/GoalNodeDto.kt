/*
 * Goal node as serialized by Gson: snake_case JSON keys map to camelCase fields, with a nullable
 * parent and defaulted position and done flag.
 */
package planb

import com.google.gson.annotations.SerializedName

internal data class GoalNodeDto(
    val id: String,
    @SerializedName("diary_id")   val diaryId  : String,
    @SerializedName("parent_id")  val parentId : String?,
    val content  : String,
    @SerializedName("pos_x")      val posX: Float = 0f,
    @SerializedName("pos_y")      val posY: Float = 0f,

    val done: Boolean = false
)
