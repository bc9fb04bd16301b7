/*
 * Renames a user tag on the server and applies the result locally. It replaces the tag list, moves
 * the chat to the new name, reloads planner state and loads pages under the new name.
 */
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import planb.ApiClient
import planb.DimensionChargeDto
import planb.StatsDto
import planb.SubtagDto
import planb.SubtagEntryDto
import planb.UserTagDto

suspend fun renameUserTag(
    tag: String,
    newName: String,
    userTags: MutableState<List<UserTagDto>>,
    chatTag: MutableState<String?>,
    scope: CoroutineScope,
    habitSubs: MutableState<Map<String, Map<String, String>>>,
    usageHistory: MutableState<Map<String, Map<String, Int>>>,
    charges: MutableState<Map<String, DimensionChargeDto>>,
    stats: MutableState<StatsDto?>,
    tagPages: MutableState<List<SubtagDto>>,
    pageEntries: MutableState<Map<String, List<SubtagEntryDto>>>,
) {
    // The new name is sent in a map under the "name" key. Any exception is dropped, and then
    // nothing is updated.
    runCatching { ApiClient.api.renameUserTag(tag, mapOf("name" to newName)) }
        .onSuccess {
            // The response is the full tag list, so it replaces the local list.
            userTags.value = it
            // This keeps the open chat on the renamed tag.
            chatTag.value = newName
            PlannerScreenBody.reload(scope, habitSubs, usageHistory, charges, stats)
            // Pages are loaded by the new name, which matches chatTag.
            loadPages(scope, tagPages, pageEntries, newName)
        }
}
