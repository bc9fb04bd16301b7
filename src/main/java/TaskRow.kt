import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import planb.ApiClient
import planb.ChecklistItemDto
import planb.I18n
import planb.TaskDto
import planb.str

/** A minute of the day as "HH:MM". */
private fun hhmm(min: Int) = "%02d:%02d".format(min / 60, min % 60)

/** Min 30 is a task's default, which stands for "no time set". */
internal const val NO_TIME = 30

/** One task: drag handle, done box, title (click to rename), time, list; "more" opens its edits. */
@Composable
internal fun TaskRow(jobs: PlannerJobs, task: TaskDto) {
    // pointerInput(task.id) builds its drag callbacks once per id. current hands them the latest
    // task instead of the one seen when the gesture was set up.
    val current by rememberUpdatedState(task)
    var open by remember(task.id) { mutableStateOf(false) }
    // These are root coordinates, refreshed on every layout and read by the drag and by the done
    // animation.
    var rowPos by remember { mutableStateOf(Offset.Zero) }
    var rowW by remember { mutableFloatStateOf(0f) }
    var handlePos by remember { mutableStateOf(Offset.Zero) }
    var checkAt by remember { mutableStateOf(Offset.Zero) }
    val editing = PlannerScreenBody.editingId.value == task.id
    val dragged = TaskDrag.task?.id == task.id
    Column(
        Modifier.fillMaxWidth()
            .animatePlacement()
            .onGloballyPositioned { rowPos = it.positionInRoot(); rowW = it.size.width.toFloat() }
            .background(if (dragged) Color(0xFFE0E0E0) else Color.Transparent)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "≡",
                Modifier.onGloballyPositioned { handlePos = it.positionInRoot() }
                    .pointerInput(task.id) {
                        // Offsets from the drag detector are local to the handle, and adding
                        // handlePos puts them in root space. Example: handle at (10,200), row at
                        // (0,190), press at (4,6) gives a grab point of (14,16) inside the row. A
                        // drag end drops the task; a cancel only clears the drag.
                        detectDragGestures(
                            onDragStart = { o ->
                                TaskDrag.pressed = true
                                TaskDrag.start(current, handlePos + o - rowPos, rowPos.x, rowPos.y, rowW)
                            },
                            onDragEnd = { TaskDrag.pressed = false; jobs.drop() },
                            onDragCancel = { TaskDrag.pressed = false; TaskDrag.clear() },
                            // The drag follows the finger itself: the first delta repeats the slop that
                            // onDragStart's position already holds.
                            onDrag = { change, _ ->
                                change.consume()
                                val f = handlePos + change.position
                                TaskDrag.move(f.x - TaskDrag.x, f.y - TaskDrag.y)
                            },
                        )
                    }
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                color = Color.Gray,
            )
            // checkAt is the checkbox centre in root coordinates, handed over with the toggle.
            Checkbox(
                checked = task.done,
                onCheckedChange = { jobs.toggleDone(current, checkAt) },
                modifier = Modifier.onGloballyPositioned { checkAt = it.boundsInRoot().center },
            )
            // editingId holds one id, so at most one row shows its title field.
            if (editing) TitleEdit(task, Modifier.weight(1f))
            else Text(
                task.title,
                Modifier.weight(1f).clickable { PlannerScreenBody.editingId.value = task.id },
                color = if (task.done || task.archived) Color.Gray else Ink,
                textDecoration = if (task.done) TextDecoration.LineThrough else null,
            )
            TextButton(onClick = { open = !open }) { Text(if (open) str("pl_hide") else str("pl_details"), fontSize = 12.sp) }
        }
        Row(Modifier.padding(start = 32.dp)) {
            // min is minutes of the day, so 570 shows "09:30". min 30 is NO_TIME and shows
            // nothing, so a real 00:30 is not shown either.
            if (task.min != NO_TIME) Text("${hhmm(task.min)} ", fontSize = 12.sp, color = Color.DarkGray)
            // Inbox tasks show no list name.
            if (task.tag != INBOX_TAG) Text("${task.tag} ", fontSize = 12.sp, color = hexColor(task.color))
            completedHint(task)?.let { Text(it, fontSize = 12.sp, color = Color.Gray) }
            if (task.checklistCount > 0) Text(" ☑ ${task.checklistCount} ${I18n.s.checklistBadge}", fontSize = 12.sp, color = Color.Gray)
        }
        if (FocusTimer.taskId == task.id) FocusControls()
        // Passed as a lambda, so the edits read checkAt when clicked rather than when composed.
        if (open) TaskEdits(jobs, task) { checkAt }
    }
}

/** The title field while renaming: Enter saves through the queue, Escape leaves it as it was. */
@Composable
private fun TitleEdit(task: TaskDto, modifier: Modifier) {
    // Keyed on task.id, so a reload of the same task keeps what is typed.
    var text by remember(task.id) { mutableStateOf(task.title) }
    val close = { PlannerScreenBody.editingId.value = null }
    val focus = remember { FocusRequester() }
    var focused by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { focus.requestFocus() }
    OutlinedTextField(
        value = text,
        onValueChange = { text = it },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = {
            if (text.isNotBlank() && text.trim() != task.title) Sync.setTitle(task, text.trim())
            close()
        }),
        // Leaving the field ends the rename, so the loads are not held off.
        modifier = modifier.focusRequester(focus).onFocusChanged {
            // onFocusChanged also reports "not focused" when the field first attaches, before the
            // focus request lands. The flag ignores that report; without it the field would close
            // at once.
            if (it.isFocused) focused = true else if (focused) close()
        }.onPreviewKeyEvent {
            // Escape is consumed on key down, so other key handlers never see it, and the typed
            // text is dropped.
            if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) { close(); true } else false
        },
    )
}

/** The running focus timer on its task's row. */
@Composable
private fun FocusControls() {
    Row(Modifier.padding(start = 32.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(FocusTimer.mmss(), fontWeight = FontWeight.Bold, color = Color(0xFF2E7D32))
        TextButton(onClick = { FocusTimer.pauseToggle() }) {
            Text(if (FocusTimer.paused) str("pl_resume") else str("pl_pause"))
        }
        TextButton(onClick = { FocusTimer.stop() }) { Text(str("pl_stop")) }
    }
}

/** A task's edits: checklist, day, time, list, dimension, focus, finish, archive, delete. */
@Composable
private fun TaskEdits(jobs: PlannerJobs, task: TaskDto, at: () -> Offset) {
    val s = I18n.s
    val items = remember(task.id) { mutableStateOf<List<ChecklistItemDto>>(emptyList()) }
    var time by remember(task.id) { mutableStateOf(if (task.min != NO_TIME) hhmm(task.min) else "") }
    // The effect reruns when the count changes, and nothing loads while the count is 0. A failed
    // load, or a count falling to 0, keeps the last loaded items.
    LaunchedEffect(task.id, task.checklistCount) {
        if (task.checklistCount > 0) runCatching { ApiClient.api.checklist(task.id) }.onSuccess { items.value = it }
    }
    Column(Modifier.padding(start = 32.dp, bottom = 6.dp)) {
        if (items.value.isNotEmpty()) {
            Text(str("pl_checklist"), fontWeight = FontWeight.Bold)
            items.value.forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(item.done, { jobs.scope.launch { toggleChecklistItem(item, task, items) } })
                    Text(item.text)
                }
            }
        }
        FlowRow(verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center) {
            Text(str("pl_move_to"), Modifier.align(Alignment.CenterVertically))
            // A null day puts the task in the inbox.
            TextButton(onClick = { Sync.moveToDay(task, null) }) { Text(str("pl_to_inbox")) }
            jobs.weekDays.forEach { d ->
                val jd = d.toEpochDay().toInt()
                // Days are epoch-day numbers, as todayJd uses; the task's current day is disabled.
                TextButton(onClick = { Sync.moveToDay(task, jd) }, enabled = task.day != jd) {
                    // dayOfWeek runs 1 (Monday) to 7 (Sunday), so weekdaysShort is read from
                    // Monday at index 0.
                    Text("${s.weekdaysShort[d.dayOfWeek.value - 1]} ${d.dayOfMonth}")
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(time, { time = it }, Modifier.width(120.dp), placeholder = { Text(str("pl_time")) }, singleLine = true)
            // Unparsable time does nothing. A task without a day is scheduled for today.
            TextButton(onClick = {
                parseTimeToMin(time)?.let { Sync.schedule(task, task.day ?: todayJd, it) }
            }) { Text(str("pl_set_time")) }
        }
        FlowRow {
            Text(str("pl_list"), Modifier.align(Alignment.CenterVertically))
            PlannerScreenBody.userTags.value.forEach { tag ->
                TextButton(onClick = { Sync.setTag(task, tag.name, tag.color) }) {
                    Text(
                        tag.name, color = hexColor(tag.color),
                        fontWeight = if (tag.name.equals(task.tag, ignoreCase = true)) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
        FlowRow {
            Text(str("pl_dimension"), Modifier.align(Alignment.CenterVertically))
            DimensionKind.entries.forEach { k ->
                val d = k.name.lowercase()
                TextButton(onClick = { Sync.setDimension(task, d) }) {
                    Text(
                        batteryLabel(d),
                        fontWeight = if (canonicalDimension(task.dimension.orEmpty()) == d) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
        FlowRow {
            TextButton(onClick = { FocusTimer.start(task.id, task.title, FOCUS_MIN) }) {
                Text(str("pl_focus").format(FOCUS_MIN))
            }
            // Archived counts as finished too. The hook runs only when finishing, and gets the
            // checkbox position.
            val finished = task.done || task.archived
            TextButton(onClick = {
                Sync.setFinished(task, finished)
                if (!finished) TaskDone.hook?.invoke(task, at())
            }) { Text(if (finished) str("pl_reopen") else str("pl_finish")) }
            TextButton(onClick = { Sync.setArchived(task, !task.archived) }) {
                Text(if (task.archived) str("pl_unarchive") else str("pl_archive"))
            }
            TextButton(onClick = { Sync.deleteTask(task) }) { Text(str("pl_delete"), color = Color(0xFFB3261E)) }
            // Series delete is offered only for recurring tasks.
            if (task.recurringId != null) {
                TextButton(onClick = { Sync.deleteTask(task, series = true) }) {
                    Text(str("pl_delete_series"), color = Color(0xFFB3261E))
                }
            }
        }
    }
}
