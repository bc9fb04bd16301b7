import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import planb.ApiClient
import planb.ChatMsg
import planb.SubtagDto
import planb.SubtagEntryDto
import planb.SuggestActivitiesRequest
import planb.UserTagDto

/**
 * Opens the chat of a tag: the tag's diary (the diary named like the tag) gives the chat history,
 * the tag's suggestions and pages load beside it, and the tag is marked read.
 */
fun openTagChat(
    scope: CoroutineScope,
    chatTag: MutableState<String?>,
    chatDiaryId: MutableState<String?>,
    tagChatHistory: MutableState<List<ChatMsg>>,
    tagSuggestions: MutableState<List<String>>,
    tagChatLoading: MutableState<Boolean>,
    tagPages: MutableState<List<SubtagDto>>,
    pageEntries: MutableState<Map<String, List<SubtagEntryDto>>>,
    userTags: MutableState<List<UserTagDto>>,
    tagName: String,
) {
    // Everything from the previous tag is cleared first, so its history, suggestions or pages
    // never show under the new tag while the requests run.
    chatTag.value = tagName
    chatDiaryId.value = null
    tagChatHistory.value = emptyList()
    tagSuggestions.value = emptyList()
    tagPages.value = emptyList()
    pageEntries.value = emptyMap()
    // Only the history load below sets this back to false; pages and suggestions never touch it.
    tagChatLoading.value = true
    // Opening the chat reads it: the unread count drops at once, the server is told in the background.
    userTags.value = userTags.value.map { if (it.name.equals(tagName, ignoreCase = true)) it.copy(unread = 0) else it }
    scope.launch { runCatching { ApiClient.api.markTagRead(tagName) } }
    loadPages(scope, tagPages, pageEntries, tagName)
    scope.launch {
        runCatching { ApiClient.api.suggestActivities(SuggestActivitiesRequest(tagName, emptyList())) }
            .onSuccess { tagSuggestions.value = it.titles }
    }
    scope.launch {
        // With no diary for the tag, or on a failed request, the history stays empty.
        runCatching {
            // The first diary whose name matches, ignoring case, is taken. This is the same rule
            // the unread reset above uses.
            val diary = ApiClient.api.diaries().firstOrNull { it.name.equals(tagName, ignoreCase = true) }
            if (diary != null) {
                chatDiaryId.value = diary.id
                tagChatHistory.value = ApiClient.api.diaryPosts(diary.id).map { p ->
                    ChatMsg(p.role, p.content, p.createdAt, p.fileUrl, p.fileMime, p.id)
                }
            }
        }
        // This runs outside runCatching, so loading ends even when the diary request fails.
        tagChatLoading.value = false
    }
}
