/*
 * Wraps the tag-chat opener as a plain one-argument callback. The constructor captures the
 * coroutine scope and every state holder that openTagChat needs. Each call with a tag name
 * forwards that captured state, together with the tag, to openTagChat.
 */
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import planb.ChatMsg
import planb.SubtagDto
import planb.SubtagEntryDto
import planb.UserTagDto

internal class OpenTagChatAction(
    private val scope: CoroutineScope,
    private val chatTag: MutableState<String?>,
    private val chatDiaryId: MutableState<String?>,
    private val tagChatHistory: MutableState<List<ChatMsg>>,
    private val tagSuggestions: MutableState<List<String>>,
    private val tagChatLoading: MutableState<Boolean>,
    private val tagPages: MutableState<List<SubtagDto>>,
    private val pageEntries: MutableState<Map<String, List<SubtagEntryDto>>>,
    private val userTags: MutableState<List<UserTagDto>>,
) : (String) -> Unit {
    /**
     * Every call passes the same captured holders, so each chat it opens updates one shared set of
     * screen state.
     */
    override fun invoke(tag: String) = openTagChat(
        scope, chatTag, chatDiaryId, tagChatHistory, tagSuggestions, tagChatLoading,
        tagPages, pageEntries, userTags, tag
    )
}
