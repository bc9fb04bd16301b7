import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.launch
import planb.ChatMsg
import planb.SubtagDto
import planb.SubtagEntryDto
import planb.str

/**
 * The open list: its name (double-click renames it), delete, the journal PDF for a period, a task
 * typed for the list, its pages with their notes and entries, and its chat.
 */
@Composable
internal fun TagPage(
    tag: String,
    chatDiaryId: MutableState<String?>,
    tagChatHistory: MutableState<List<ChatMsg>>,
    tagSuggestions: MutableState<List<String>>,
    tagChatLoading: MutableState<Boolean>,
) {
    val b = PlannerScreenBody
    // Keyed on tag, so opening another list drops an open rename or delete prompt, and the draft
    // starts from the new name.
    val renamingTag = remember(tag) { mutableStateOf(false) }
    val tagDraft = remember(tag) { mutableStateOf(tag) }
    val tagFocus = remember { FocusRequester() }
    val askDelete = remember(tag) { mutableStateOf(false) }
    // Focus is requested in an effect keyed on the flag. It runs after the composition that adds
    // the text field, so the FocusRequester is attached by then.
    LaunchedEffect(renamingTag.value) { if (renamingTag.value) requestTagFocus(tagFocus) }

    Column(Modifier.fillMaxSize()) {
        HorizontalDivider()
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (renamingTag.value) {
                OutlinedTextField(tagDraft.value, { tagDraft.value = it }, singleLine = true,
                    modifier = Modifier.focusRequester(tagFocus))
                // The name is trimmed. An empty or unchanged name only closes the field and makes
                // no call.
                TextButton(onClick = {
                    val nm = tagDraft.value.trim()
                    renamingTag.value = false
                    if (nm.isNotEmpty() && nm != tag) tagsScope.launch {
                        // This runs on tagsScope, which outlives this page, so the rename still
                        // finishes if the page leaves composition meanwhile.
                        renameUserTag(tag, nm, b.userTags, b.chatTag, tagsScope, b.habitSubs, b.usageHistory,
                            b.charges, b.stats, b.tagPages, b.pageEntries)
                    }
                }) { Text(str("sohranit")) }
                TextButton(onClick = { renamingTag.value = false }) { Text(str("otmena")) }
            } else {
                Text(tag, style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.pointerInput(tag) { detectTapToRename(tag, renamingTag, tagDraft) })
                Spacer(Modifier.width(8.dp))
                Text(str("dvoynoy_klik_pereimenovat"), style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.width(16.dp))
            TextButton(onClick = { askDelete.value = true }) { Text(str("udalit_spisok")) }
            // TagsTab shows this page only while chatTag is non-null, so clearing it closes the
            // page.
            TextButton(onClick = { b.chatTag.value = null }) { Text(str("zakryt")) }
        }
        // The dialog stays up while askDelete is true; its close callback is the only thing that
        // resets it.
        if (askDelete.value) DeleteTagDialog(tag) { askDelete.value = false }
        JournalPdfRow(tag, chatDiaryId)
        TagTaskRow(tag, tagSuggestions)
        // The row takes the height left below the rows above it, and the pages and the chat split
        // its width equally.
        Row(Modifier.fillMaxWidth().weight(1f)) {
            TagPages(tag, Modifier.weight(1f).fillMaxHeight())
            Spacer(Modifier.width(12.dp))
            TagChat(tag, chatDiaryId, tagChatHistory, tagChatLoading, Modifier.weight(1f).fillMaxHeight())
        }
    }
}

/** Asks whether the list goes with its tasks or leaves them in the inbox. */
@Composable
private fun DeleteTagDialog(tag: String, close: () -> Unit) {
    val b = PlannerScreenBody
    // The confirm button passes 1 and the other delete button passes null. The value reaches
    // deleteUserTagAndReload unchanged.
    fun delete(withTasks: Int?) {
        // The dialog is closed before the launch, so it is gone while the delete runs.
        close()
        tagsScope.launch {
            deleteUserTagAndReload(tagsScope, tag, b.chatTag, b.userTags, b.habitSubs, b.usageHistory, b.charges, b.stats, withTasks)
        }
    }
    // Dismissing the dialog only closes it; nothing is deleted.
    AlertDialog(
        onDismissRequest = close,
        title = { Text(str("udalit_spisok_vopros").format(tag)) },
        confirmButton = { TextButton(onClick = { delete(1) }) { Text(str("udalit_s_zadachami")) } },
        dismissButton = {
            Row {
                TextButton(onClick = { delete(null) }) { Text(str("udalit_bez_zadach")) }
                TextButton(onClick = close) { Text(str("otmena")) }
            }
        },
    )
}

/** The tag's journal as a PDF for a period: fetched, saved where the user chooses and opened. */
@Composable
private fun JournalPdfRow(tag: String, chatDiaryId: MutableState<String?>) {
    // The default period runs from the 1st of the current month to today, as ISO-8601 text. Unlike
    // the other fields here it is not keyed on tag, so the period carries over between lists.
    val from = remember { mutableStateOf(LocalDate.now().withDayOfMonth(1).toString()) }
    val to = remember { mutableStateOf(LocalDate.now().toString()) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(from.value, { from.value = it }, singleLine = true, label = { Text(str("period_s")) },
            modifier = Modifier.width(170.dp))
        Spacer(Modifier.width(8.dp))
        OutlinedTextField(to.value, { to.value = it }, singleLine = true, label = { Text(str("period_po")) },
            modifier = Modifier.width(170.dp))
        Spacer(Modifier.width(8.dp))
        Button(onClick = {
            tagsScope.launch {
                // The dates are sent trimmed and are not checked here. Any failure shows up as a
                // null result, which gets the toast.
                val bytes = exportDiaryPdfBytes(chatDiaryId.value, from.value.trim(), to.value.trim())
                if (bytes == null) {
                    showToast(PlannerScreenBody.toast, str("pdf_ne_udalsya"))
                    return@launch
                }
                // The characters \ / : * ? " < > | become "_", so "work/home" is offered as
                // "work_home". A null file ends the job quietly, with no toast.
                val file = chooseTagPdfFile(tag.replace(Regex("[\\\\/:*?\"<>|]"), "_")) ?: return@launch
                if (!saveAndOpenPdf(file, bytes)) showToast(PlannerScreenBody.toast, str("pdf_ne_sohranen"))
            }
        }) { Text(str("zhurnal_pdf")) }
    }
}

/** A task typed here goes to this list (its "#tag" mark), and the list's suggestions fill the field. */
@Composable
private fun TagTaskRow(tag: String, tagSuggestions: MutableState<List<String>>) {
    val b = PlannerScreenBody
    // Keyed on tag, so a half-typed task does not follow the user to another list.
    val text = remember(tag) { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(text.value, { text.value = it }, singleLine = true,
            placeholder = { Text(str("zadacha_v_spisok")) }, modifier = Modifier.width(360.dp))
        Spacer(Modifier.width(8.dp))
        Button(onClick = {
            val tt = text.value.trim()
            if (tt.isNotEmpty()) {
                // The field is cleared before the launch, so a second click does not send the same
                // text again.
                text.value = ""
                // The list is appended as a mark, so "buy milk" on list "home" is parsed as "buy
                // milk #home".
                tagsScope.launch { parseTagTask(tagsScope, "$tt #$tag", b.userTags, b.habitSubs, b.usageHistory, b.charges, b.stats) }
            }
        }) { Text(str("dobavit")) }
    }
    // At most five suggestions are shown. Clicking one only fills the field; it does not submit.
    if (tagSuggestions.value.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
        Text(str("predlozheniya"))
        for (s in tagSuggestions.value.take(5)) TextButton(onClick = { text.value = s }) { Text(s) }
    }
}

/** The list's pages: a new page, the entry order, and each page. */
@Composable
private fun TagPages(tag: String, modifier: Modifier) {
    val b = PlannerScreenBody
    val title = remember(tag) { mutableStateOf("") }
    Column(modifier.verticalScroll(rememberScrollState())) {
        Text(str("stranicy"), style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(title.value, { title.value = it }, singleLine = true,
                placeholder = { Text(str("novaya_stranica")) }, modifier = Modifier.weight(1f))
            Button(onClick = {
                val t = title.value.trim()
                if (t.isNotEmpty()) {
                    title.value = ""
                    tagsScope.launch { createSubtagAndReload(tagsScope, tag, t, b.tagPages, b.pageEntries) }
                }
            }) { Text(str("dobavit")) }
        }
        // EntryOrder is shared, so this flips the order for every page's entries at once.
        TextButton(onClick = { EntryOrder.toggle() }) {
            Text(str(if (EntryOrder.newestFirst) "snachala_novye" else "snachala_starye"))
        }
        if (b.tagPages.value.isEmpty()) Text(str("net_stranic"))
        // key(page.id) ties each card's remembered drafts and notes to its page. Without it,
        // adding or removing a page would shift that state onto neighbouring cards.
        for (page in b.tagPages.value) key(page.id) { TagPageCard(tag, page) }
    }
}

/** One page: its title (retitle, share, delete), its notes saved when it is left, and its entries. */
@Composable
private fun TagPageCard(tag: String, page: SubtagDto) {
    val b = PlannerScreenBody
    // These are not keyed on page: the caller's key(page.id) gives each page its own card. They
    // start from the page once, so a reload does not overwrite text being typed.
    val editingTitle = remember { mutableStateOf(false) }
    val titleDraft = remember { mutableStateOf(page.title) }
    val notes = remember { mutableStateOf(page.contentText.orEmpty()) }
    val notesSeen = remember { mutableStateOf(page.contentText.orEmpty()) }
    val newEntry = remember { mutableStateOf("") }
    // The save is launched on tagsScope, which outlives this card, so a save started as the card
    // leaves composition still completes.
    DisposableEffect(page.id) {
        NotepadNotesDisposeEffect({ id, text -> tagsScope.launch { updateSubtagText(id, text) } }, page, notes, notesSeen)
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        HorizontalDivider()
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (editingTitle.value) {
                OutlinedTextField(titleDraft.value, { titleDraft.value = it }, singleLine = true, modifier = Modifier.weight(1f))
                // The field closes before the call. The card shows page.title until the reload
                // brings the new title.
                TextButton(onClick = {
                    editingTitle.value = false
                    tagsScope.launch { updateSubtagAndReload(tagsScope, tag, page.id, titleDraft.value.trim(), b.tagPages, b.pageEntries) }
                }) { Text(str("sohranit")) }
            } else {
                Text(page.title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                if (page.foreign) Text(str("obshchaya_stranica"), style = MaterialTheme.typography.bodySmall)
                // The draft restarts from the current title each time editing opens.
                TextButton(onClick = { titleDraft.value = page.title; editingTitle.value = true }) { Text(str("pereimenovat")) }
            }
            TextButton(onClick = {
                tagsScope.launch { plannerShareSubtag(page.id, tag, b.toast, tagsScope, b.tagPages, b.pageEntries) }
            }) { Text(str("podelitsya")) }
            TextButton(onClick = {
                tagsScope.launch { plannerDeleteSubtag(tag, page.id, tagsScope, b.tagPages, b.pageEntries) }
            }) { Text(str("udalit")) }
        }
        OutlinedTextField(notes.value, { notes.value = it }, label = { Text(str("zametki")) },
            modifier = Modifier.fillMaxWidth(), minLines = 2)
        // Entries are sorted oldest first by createdAt and reversed when newestFirst is set. A
        // page with no entry in the map shows none.
        val entries = b.pageEntries.value[page.id].orEmpty().sortedBy { it.createdAt }
        // key(e.id) keeps each row's editing state with its entry when the order flips.
        for (e in if (EntryOrder.newestFirst) entries.reversed() else entries) key(e.id) { TagEntryRow(page, e) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(newEntry.value, { newEntry.value = it }, singleLine = true,
                placeholder = { Text(str("novaya_zapis")) }, modifier = Modifier.weight(1f))
            Button(onClick = {
                val t = newEntry.value.trim()
                if (t.isNotEmpty()) {
                    // The field is cleared before the launch, so a repeated click sends nothing.
                    newEntry.value = ""
                    tagsScope.launch { addSubtagEntryAndReload(tagsScope, page.id, t, b.pageEntries) }
                }
            }) { Text(str("dobavit")) }
        }
    }
}

/** One entry of a page: its author and text; its author edits it, its author or the page's owner deletes it. */
@Composable
private fun TagEntryRow(page: SubtagDto, e: SubtagEntryDto) {
    val b = PlannerScreenBody
    // Not keyed on e: the caller's key(e.id) gives each entry its own row. The draft is refreshed
    // from e.text whenever editing opens.
    val editing = remember { mutableStateOf(false) }
    val draft = remember { mutableStateOf(e.text) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (editing.value) {
            OutlinedTextField(draft.value, { draft.value = it }, singleLine = true, modifier = Modifier.weight(1f))
            TextButton(onClick = {
                editing.value = false
                tagsScope.launch { plannerEditSubtagEntry(page.id, e.id, draft.value.trim(), tagsScope, b.pageEntries) }
            }) { Text(str("sohranit")) }
            TextButton(onClick = { editing.value = false }) { Text(str("otmena")) }
        } else {
            val edited = if (e.editedAt != null) " " + str("izmeneno") else ""
            Text("• ${e.author}: ${e.text}$edited", modifier = Modifier.weight(1f))
            // Only the user's own entries can be edited.
            if (e.mine) TextButton(onClick = { draft.value = e.text; editing.value = true }) { Text(str("izmenit")) }
            // Deletion is offered for the user's own entries, and for any entry on a page that is
            // not foreign.
            if (e.mine || !page.foreign) TextButton(onClick = {
                tagsScope.launch { plannerDeleteSubtagEntry(page.id, e.id, tagsScope, b.pageEntries) }
            }) { Text(str("udalit")) }
        }
    }
}
