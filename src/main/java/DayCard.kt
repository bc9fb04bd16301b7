/*
 * Draws a week day's card and the inbox card. Each one stores its root bounds in the PlannerJobs
 * zones on every layout. Each checks TaskDrag's point against those stored bounds to outline
 * itself as the drop target while a task is dragged. Both take their task lists from
 * PlannerStore.tasks on every composition. A day card adds through TaskInputLambda bound to its
 * day; the inbox adds with a null day through createTaskAndReload.
 */
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import planb.I18n
import planb.str

/**
 * Today's outline and label colour; a hovered drop outline takes precedence.
 */
private val TodayBorder = Color(0xFFE0A000)
internal val DropBorder = Color(0xFF1E88E5)
private val DayOffInk = Color(0xFFB3261E)
private val DayOffGround = Color(0xFFFFF3F1)

/** One day of the week: its header, its tasks and its add input; its rect is a drop zone. */
@Composable
internal fun DayCard(jobs: PlannerJobs, index: Int, date: LocalDate, modifier: Modifier) {
    val s = I18n.s
    // Epoch day as Int, the same scale as todayJd and a task's day.
    val jd = date.toEpochDay().toInt()
    val today = jd == todayJd
    // A day off tints both the header text and the card's background.
    val off = Holidays.isDayOff(date)
    val adding = remember { mutableStateOf(false) }
    val newText = remember { mutableStateOf("") }
    val addFocus = remember { FocusRequester() }
    val addFocused = remember { mutableStateOf(false) }
    // Uses the rect stored by the previous layout pass. A missing zone, or no dragged task, means
    // not hovered.
    val hovered = TaskDrag.task != null && jobs.dayZones[index]?.contains(TaskDrag.point) == true
    // Today or hover gives a 2 dp border. When both hold, the hover colour wins.
    Column(
        modifier.padding(4.dp)
            .onGloballyPositioned { jobs.dayZones[index] = it.boundsInRoot() }
            .border(if (today || hovered) 2.dp else 1.dp, if (hovered) DropBorder else if (today) TodayBorder else Color.LightGray)
            .background(if (off) DayOffGround else Color.White)
            .padding(8.dp)
    ) {
        FlowRow {
            // weekdaysShort is indexed Monday = 0, because dayOfWeek.value runs from 1 to 7;
            // months are indexed the same way from 1 to 12.
            Text(
                "${s.weekdaysShort[date.dayOfWeek.value - 1]}, ${date.dayOfMonth} ${s.monthsGen[date.monthValue - 1]}",
                fontWeight = if (today) FontWeight.Bold else FontWeight.Normal,
                color = if (off) DayOffInk else Ink,
            )
            if (today) Text(" · ${s.today}", color = TodayBorder, fontWeight = FontWeight.Bold)
            if (off) Text(" · ${str("pl_day_off")}", color = DayOffInk)
        }
        // Only deleted tasks are hidden. Archived tasks with this day still show, unlike in the
        // inbox.
        PlannerStore.tasks.filter { it.day == jd && !it.deleted }.forEach { TaskRow(jobs, it) }
        if (adding.value) {
            // This effect enters composition each time adding turns true, so focus is requested
            // once per opening of the input.
            LaunchedEffect(Unit) { addFocus.requestFocus() }
            Box(Modifier.fillMaxWidth().padding(top = 4.dp).border(1.dp, Color.Gray).padding(6.dp)) {
                // The lambda is built and invoked at once. It gets the same adding and focus
                // states this card reads, and the card's day as jd.
                TaskInputLambda(newText, jobs.scope, PlannerScreenBody.userTags.value, jd, jobs.reload, adding, addFocus, addFocused)()
            }
        } else {
            TextButton(onClick = { adding.value = true }) { Text(s.newTask) }
        }
    }
}

/** Tasks with no day, and the quick add that queues a new one; its rect is the inbox drop zone. */
@Composable
internal fun InboxCard(jobs: PlannerJobs, modifier: Modifier) {
    val s = I18n.s
    val b = PlannerScreenBody
    var text by remember { mutableStateOf("") }
    // Tasks with no day, minus archived and deleted ones.
    val inbox = PlannerStore.tasks.filter { it.day == null && !it.archived && !it.deleted }
    // Same hover rule as a day card, against the inbox's single rect in slot 0.
    val hovered = TaskDrag.task != null && jobs.inboxZone[0].contains(TaskDrag.point)
    // Blank input is ignored. Otherwise the trimmed text goes out with a null day, and the field
    // is cleared as soon as the call returns.
    val add = {
        if (text.isNotBlank()) {
            createTaskAndReload(text.trim(), null, jobs.scope, b.habitSubs, b.usageHistory, b.charges, b.stats)
            text = ""
        }
    }
    Column(
        modifier.padding(4.dp)
            .onGloballyPositioned { jobs.inboxZone[0] = it.boundsInRoot() }
            .border(if (hovered) 2.dp else 1.dp, if (hovered) DropBorder else Color.LightGray)
            .background(Color(0xFFF7F7F7))
            .padding(8.dp)
    ) {
        Text(s.inboxUpper, fontWeight = FontWeight.Bold)
        if (inbox.isEmpty()) Text(s.noInbox, color = Color.Gray)
        inbox.forEach { TaskRow(jobs, it) }
        // While this field has focus FileToTask.typingTask is true, and losing focus sets it back
        // to false.
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            placeholder = { Text(s.newInbox) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { add() }),
            modifier = Modifier.fillMaxWidth().onFocusChanged { FileToTask.typingTask = it.isFocused },
        )
    }
}
