package planb

import com.google.gson.annotations.SerializedName

// ---------- 用户自建标签 ----------
data class UserTagDto(
    val name: String,
    val color: String = "#7B838F",
    val keywords: List<String> = emptyList(),
    @SerializedName("sort_order") val sortOrder: Int = 0,
    @SerializedName("base_score") val baseScore: Int = 0,
    @SerializedName("done_count") val doneCount: Int = 0,
    val unread: Int = 0
)
