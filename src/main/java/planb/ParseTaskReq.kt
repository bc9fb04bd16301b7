/*
 * Holds raw task text with the user's tags and backlog list names, which Gson maps from the
 * user_tags and backlog_lists keys.
 */
package planb

import com.google.gson.annotations.SerializedName

data class ParseTaskReq(
    val raw: String,
    @SerializedName("user_tags") val userTags: List<ParseTaskTag> = emptyList(),
    @SerializedName("backlog_lists") val backlogLists: List<String> = emptyList()
)
