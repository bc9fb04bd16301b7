import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import planb.ApiClient
import planb.ChatMsg
import planb.DiaryMessageReq
import planb.VoiceRecorder
import planb.fetchAuthedBytes
import planb.postDiaryPhoto
import planb.str

/** Rereads the chat's history from the tag's diary. */
internal suspend fun reloadTagChat(diaryId: String, tagChatHistory: MutableState<List<ChatMsg>>) {
    tagChatHistory.value = ApiClient.api.diaryPosts(diaryId).map { p ->
        ChatMsg(p.role, p.content, p.createdAt, p.fileUrl, p.fileMime, p.id)
    }
}

/**
 * Posts [text] to the tag's chat, then rereads its history (a reply comes with it). False when the
 * tag has no chat or the post failed; a failed reread leaves the history as it was.
 */
internal suspend fun postTagChatMessage(diaryId: String?, text: String, tagChatHistory: MutableState<List<ChatMsg>>): Boolean {
    if (diaryId == null) return false
    val ok = runCatching { ApiClient.api.addDiaryMessage(diaryId, DiaryMessageReq("user", text)) }.isSuccess
    if (ok) runCatching { reloadTagChat(diaryId, tagChatHistory) }
    return ok
}

/** Posts a photo with [caption] to the tag's chat, then rereads its history; false as [postTagChatMessage]. */
internal suspend fun postTagChatPhoto(diaryId: String?, file: File, caption: String, tagChatHistory: MutableState<List<ChatMsg>>): Boolean {
    if (diaryId == null) return false
    val ok = runCatching { postDiaryPhoto(diaryId, file, 0, caption) }.isSuccess
    if (ok) runCatching { reloadTagChat(diaryId, tagChatHistory) }
    return ok
}

/** "Open" dialog for a photo; null when the user cancels. */
private fun chooseTagPhotoFile(): File? {
    val fd = java.awt.FileDialog(null as java.awt.Frame?, str("vybrat_foto"), java.awt.FileDialog.LOAD)
    fd.isVisible = true
    val file = fd.file ?: return null
    return File(fd.directory ?: "", file)
}

/** The tag's chat: its history, a message or a photo posted, a voice note added to the message. */
@Composable
internal fun TagChat(
    tag: String,
    chatDiaryId: MutableState<String?>,
    tagChatHistory: MutableState<List<ChatMsg>>,
    tagChatLoading: MutableState<Boolean>,
    modifier: Modifier,
) {
    val toast = PlannerScreenBody.toast
    val input = remember(tag) { mutableStateOf("") }
    val recording = remember { mutableStateOf(VoiceRecorder.isRecording) }
    val voiceTranscribing = remember { mutableStateOf(false) }
    val history = tagChatHistory.value
    val listState = rememberLazyListState()
    LaunchedEffect(history.size) { if (history.isNotEmpty()) listState.scrollToItem(history.size - 1) }
    Column(modifier) {
        Text(str("chat_spiska"), style = MaterialTheme.typography.titleMedium)
        if (tagChatLoading.value) Text(str("zagruzka")) else if (history.isEmpty()) Text(str("net_soobshcheniy"))
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            items(history) { m -> TagChatMsgRow(m) }
        }
        if (voiceTranscribing.value) Text(str("raspoznayu"))
        OutlinedTextField(input.value, { input.value = it }, label = { Text(str("soobshchenie")) },
            modifier = Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically) {
            Button(onClick = {
                val text = input.value.trim()
                if (text.isNotEmpty()) tagsScope.launch {
                    if (postTagChatMessage(chatDiaryId.value, text, tagChatHistory)) input.value = ""
                    else showToast(toast, str("soobshchenie_ne_otpravleno"))
                }
            }) { Text(str("otpravit")) }
            TextButton(onClick = {
                val file = chooseTagPhotoFile() ?: return@TextButton
                tagsScope.launch {
                    if (postTagChatPhoto(chatDiaryId.value, file, input.value.trim(), tagChatHistory)) input.value = ""
                    else showToast(toast, str("soobshchenie_ne_otpravleno"))
                }
            }) { Text(str("foto")) }
            TextButton(onClick = {
                if (!recording.value) {
                    if (VoiceRecorder.start()) recording.value = true
                    else showToast(toast, str("mikrofon_nedostupen"))
                } else {
                    recording.value = false
                    voiceTranscribing.value = true
                    tagsScope.launch {
                        val wav = withContext(Dispatchers.IO) { VoiceRecorder.stopToWav() }
                        if (wav != null) transcribeVoiceIntoInput(wav, voiceTranscribing, input) else voiceTranscribing.value = false
                    }
                }
            }) { Text(str(if (recording.value) "stop_zapis" else "golos")) }
        }
    }
}

/** One message: who wrote it, its text, and its photo opened in the system viewer. */
@Composable
private fun TagChatMsgRow(m: ChatMsg) {
    Column(Modifier.fillMaxWidth()) {
        Text("${str(if (m.role == "user") "vy" else "assistent")} · ${m.createdAt.take(16).replace('T', ' ')}",
            style = MaterialTheme.typography.bodySmall)
        if (m.text.isNotEmpty()) Text(m.text)
        val url = m.fileUrl
        if (url != null) TextButton(onClick = {
            tagsScope.launch {
                val bytes = fetchAuthedBytes(url)
                if (bytes == null) showToast(PlannerScreenBody.toast, str("foto_ne_otkrylos")) else openPhoto(bytes)
            }
        }) { Text(str("otkryt_foto")) }
    }
}
