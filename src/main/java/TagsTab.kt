import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import planb.ChatMsg
import planb.I18n

/**
 * Scope of the tags tab's work: it outlives the tab, so a load or a page's notes saved as the tab
 * is left still land in the shared states.
 */
internal val tagsScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

/** The Tags tab of the app shell: the list chips, and the page and chat of the open list. */
@Composable
fun TagsTab() {
    val userTags = PlannerScreenBody.userTags
    val chatTag = PlannerScreenBody.chatTag
    // These live in the tab rather than in TagPage, so they survive the page closing and reopening
    // while the tab stays composed.
    val chatDiaryId = remember { mutableStateOf<String?>(null) }
    val tagChatHistory = remember { mutableStateOf<List<ChatMsg>>(emptyList()) }
    val tagSuggestions = remember { mutableStateOf<List<String>>(emptyList()) }
    val tagChatLoading = remember { mutableStateOf(false) }
    // The tag whose chat these states hold; a chat tag set elsewhere (an accepted shared page)
    // opens its chat here.
    val openedFor = remember { mutableStateOf<String?>(null) }
    // Built once, from the states of the first composition.
    val openAction = remember {
        OpenTagChatAction(tagsScope, chatTag, chatDiaryId, tagChatHistory, tagSuggestions, tagChatLoading,
            PlannerScreenBody.tagPages, PlannerScreenBody.pageEntries, userTags)
    }
    // openedFor is set first, so when chatTag later takes this value the effect below skips a
    // second open.
    val openTag: (String) -> Unit = { openedFor.value = it; openAction(it) }
    LaunchedEffect(Unit) { reloadTagsAfterLaunch(tagsScope, userTags) }
    // A null chatTag opens nothing and leaves openedFor as it was. So chatTag set back to that
    // same tag opens nothing either.
    LaunchedEffect(chatTag.value) { chatTag.value?.let { if (it != openedFor.value) openTag(it) } }

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Text(I18n.s.tagsTitle, style = MaterialTheme.typography.titleLarge)
        Text(I18n.s.tagsHint)
        TagChips(userTags, chatTag.value, openTag)
        NewTagRow(userTags)
        // The planner's short message (a copied link, a failure), shown for a few seconds.
        val toast = PlannerScreenBody.toast
        // Keyed on the message: a new toast cancels the old wait, so an earlier timer cannot clear
        // a newer message. Each message lasts 3 s.
        LaunchedEffect(toast.value) { if (toast.value != null) { delay(3_000); toast.value = null } }
        toast.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        val tag = chatTag.value
        if (tag != null) TagPage(tag, chatDiaryId, tagChatHistory, tagSuggestions, tagChatLoading)
    }
}
