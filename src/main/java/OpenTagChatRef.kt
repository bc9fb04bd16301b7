/**
 * Wraps the tag-chat opener as a function object that takes a tag name. The scope and eight state
 * holders are fixed when it is built, and each call forwards them with the name to openTagChat, so
 * an instance can be passed anywhere a (String) -> Unit is expected.
 */
private class OpenTagChatRef(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val chatTag: androidx.compose.runtime.MutableState<String?>,
    private val chatDiaryId: androidx.compose.runtime.MutableState<String?>,
    private val tagChatHistory: androidx.compose.runtime.MutableState<List<planb.ChatMsg>>,
    private val tagSuggestions: androidx.compose.runtime.MutableState<List<String>>,
    private val tagChatLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val tagPages: androidx.compose.runtime.MutableState<List<planb.SubtagDto>>,
    private val pageEntries: androidx.compose.runtime.MutableState<Map<String, List<planb.SubtagEntryDto>>>,
    private val userTags: androidx.compose.runtime.MutableState<List<planb.UserTagDto>>,
) : (String) -> Unit {
    /**
     * Every call reuses the same captured holders, so all invocations read and write shared state.
     */
    override fun invoke(tagName: String) = openTagChat(
        scope = scope,
        chatTag = chatTag,
        chatDiaryId = chatDiaryId,
        tagChatHistory = tagChatHistory,
        tagSuggestions = tagSuggestions,
        tagChatLoading = tagChatLoading,
        tagPages = tagPages,
        pageEntries = pageEntries,
        userTags = userTags,
        tagName = tagName,
    )
}
