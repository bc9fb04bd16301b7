/*
 * Describes a new diary; Gson writes diaryType under the JSON key diary_type.
 */
package planb

import com.google.gson.annotations.SerializedName

data class CreateDiaryReq(
    val name: String,
    val description: String = "",
    val color: String = "#7B838F",
    @SerializedName("diary_type") val diaryType: String = "goal",
)
