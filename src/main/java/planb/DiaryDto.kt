/*
 * Holds one diary's fields, with Gson mapping the snake_case keys diary_type, posts_count and
 * created_at onto camelCase properties.
 */
package planb

import com.google.gson.annotations.SerializedName

data class DiaryDto(
    val id: String,
    val name: String,
    val description: String = "",
    val color: String = "#7B838F",
    @SerializedName("diary_type") val diaryType: String = "goal",
    @SerializedName("posts_count") val postsCount: Int = 0,
    @SerializedName("created_at") val createdAt: String = "",
)
