import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.DayOfWeek
import java.time.LocalDate
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import planb.PaperColor
import planb.PaperGridElement
import planb.I18n
import planb.TaskDto
import planb.str

/** Minutes of a focus run started from a task, and of the "more" run once the time is up. */
internal const val FOCUS_MIN = 25
/**
 * The "more" button's label is formatted with this value, so text and run length always agree.
 */
internal const val FOCUS_MORE_MIN = 5

/** What the planner's cards and rows share: the scope, the wagon, the drop zones and the week shown. */
internal class PlannerJobs(
    val scope: CoroutineScope,
    val delivery: TaskDelivery,
    val inboxZone: Array<Rect>,
    val dayZones: SnapshotStateMap<Int, Rect>,
    val weekDays: List<LocalDate>,
) {
    private val b = PlannerScreenBody

    /** The one planner reload, as the plain callback the handlers take. */
    val reload: () -> Unit = reloadAction(scope, b.habitSubs, b.usageHistory, b.charges, b.stats)

    /** Ends the current drag where the finger is. */
    fun drop() = dropTaskAction(inboxZone, dayZones, PlannerStore.tasks, delivery, b.userTags, weekDays)()

    /** Toggles done through the queue; a task that becomes done is celebrated from [at]. */
    fun toggleDone(t: TaskDto, at: Offset) {
        // t is the task before the toggle, so one not done here has just become done and is
        // celebrated.
        Sync.toggleDone(t)
        if (!t.done) TaskDone.hook?.invoke(t, at)
    }
}

/** The Planner tab of the app shell: the week's days, the inbox, list chips and the wagon. */
@Composable
fun PlannerTab() {
    val scope = rememberCoroutineScope()
    val b = PlannerScreenBody
    val s = I18n.s
    val density = LocalDensity.current.density
    // Rebuilt when the density changes, which also restarts the delivery loop and the celebration
    // hook keyed on it.
    val delivery = remember(density) { TaskDelivery(density) }
    val parade = remember { InboxParade() }
    var weekShift by remember { mutableLongStateOf(0L) }
    // weekShift counts whole weeks from this week's Monday. 0 is the current week and -1 the one
    // before.
    val monday = LocalDate.ofEpochDay(todayJd.toLong()).with(DayOfWeek.MONDAY).plusWeeks(weekShift)
    // Remembered per Monday, so jobs is rebuilt only when the shown week moves.
    val weekDays = remember(monday) { (0L..6L).map { monday.plusDays(it) } }
    // The drop zones outlive recomposition and reach every card and the drop through jobs.
    val inboxZone = remember { arrayOf(Rect.Zero) }
    val dayZones = remember { mutableStateMapOf<Int, Rect>() }
    val jobs = remember(scope, delivery, weekDays) { PlannerJobs(scope, delivery, inboxZone, dayZones, weekDays) }
    val tasks = PlannerStore.tasks
    var bounds by remember { mutableStateOf(Rect.Zero) }

    // The lists for the chips and the list choice; the shell loads the rest.
    LaunchedEffect(Unit) { loadTags(scope, b.userTags) }
    // Wagon deliveries, each waiting for the inflow and the parade to be idle.
    LaunchedEffect(delivery) {
        val turn = AbortAndWaitIdle(parade)
        delivery.serve { turn() }
    }
    // A task just finished flies its charge and rides the wagon into its list.
    DisposableEffect(delivery, tasks) {
        val celebrate = CelebrateDoneRef(scope, delivery, b.charges, b.userTags, tasks)
        // The hook is global. It is rebound whenever the task list changes and cleared when this
        // tab leaves.
        TaskDone.hook = { t, at -> celebrate(t, at) }
        onDispose { TaskDone.hook = null }
    }
    // Coming back to the window reloads the planner.
    val window = LocalWindowInfo.current
    val lastReturnReload = remember { mutableStateOf(0L) }
    LaunchedEffect(window) {
        // The window counts as focused to begin with.
        val was = Ref.BooleanRef().apply { element = true }
        snapshotFlow { window.isWindowFocused }.collect(
            PlannerReturnCollector(
                was, lastReturnReload, inflowTick, scope, b.habitSubs, b.usageHistory, b.charges, b.stats,
                b.userTags, b.recurringTasks,
            )
        )
    }
    // At zero the focus run ends and its task waits for the done/more choice.
    LaunchedEffect(FocusTimer.taskId, FocusTimer.remainingSec, FocusTimer.paused) {
        val id = FocusTimer.taskId ?: return@LaunchedEffect
        // A paused run at zero waits. The effect re-runs on any change of its three keys.
        if (FocusTimer.remainingSec == 0 && !FocusTimer.paused) {
            // Looked up afresh, so the dialog uses the current task. A task gone from the list
            // leaves nothing pending and no dialog.
            FocusTimer.pending = PlannerStore.tasks.firstOrNull { it.id == id }
            FocusTimer.stop()
        }
    }

    Box(
        Modifier.fillMaxSize().background(PaperColor.weekBrush).then(PaperGridElement(anchorY = 0f, grid = true))
            .onGloballyPositioned { bounds = it.boundsInRoot() }
            .then(if (FileToTask.dragging) Modifier.border(3.dp, DropBorder) else Modifier)
    ) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { weekShift-- }) { Text(str("pl_prev_week")) }
                Text(weekTitle(weekDays), fontWeight = FontWeight.Bold)
                TextButton(onClick = { weekShift++ }) { Text(str("pl_next_week")) }
                if (weekShift != 0L) TextButton(onClick = { weekShift = 0L }) { Text(s.toToday) }
            }
            if (FileToTask.dragging) Text(str("pl_drop_files"), color = DropBorder)
            ListChips(b.userTags.value)
            Text(s.dragHint, color = Color.Gray)
            Row(Modifier.fillMaxWidth()) {
                // Four days on the first row, three days and the inbox on the second, so every
                // card gets a quarter of the width.
                for (i in 0..3) DayCard(jobs, i, weekDays[i], Modifier.weight(1f))
            }
            Row(Modifier.fillMaxWidth()) {
                for (i in 4..6) DayCard(jobs, i, weekDays[i], Modifier.weight(1f))
                InboxCard(jobs, Modifier.weight(1f))
            }
        }
        DeliveryStrip(delivery, Modifier.align(Alignment.BottomStart))
        Box(Modifier.align(Alignment.TopEnd)) { BatteriesWidget() }
        // The box's top-left in root coordinates, so overlays placed from root positions land
        // inside this box.
        DragGhost(Offset(bounds.left, bounds.top))
        DeliveryPill(delivery, Offset(bounds.left, bounds.top))
        // The centre is in root coordinates, and a task finished from the dialog is celebrated
        // from there.
        FocusPending(jobs, bounds.center)
    }
}

/** "8 – 14 December" for the shown week. */
private fun weekTitle(days: List<LocalDate>): String {
    val s = I18n.s
    val a = days.first()
    val z = days.last()
    // Both ends carry their month but only the end carries the year, so a week across the new year
    // shows the later year.
    return "${a.dayOfMonth} ${s.monthsGen[a.monthValue - 1]} – ${z.dayOfMonth} ${s.monthsGen[z.monthValue - 1]} ${z.year}"
}

/** The done/more choice once a focus run has reached zero. */
@Composable
private fun FocusPending(jobs: PlannerJobs, at: Offset) {
    val t = FocusTimer.pending ?: return
    // Done toggles the task only if it is still open, after looking it up again. More starts a
    // FOCUS_MORE_MIN run, and dismissing does neither.
    AlertDialog(
        onDismissRequest = { FocusTimer.pending = null },
        title = { Text(str("pl_focus_over").format(t.title)) },
        confirmButton = {
            Button(onClick = {
                FocusTimer.pending = null
                val cur = PlannerStore.tasks.firstOrNull { it.id == t.id } ?: t
                if (!cur.done) jobs.toggleDone(cur, at)
            }) { Text(str("pl_focus_done")) }
        },
        dismissButton = {
            TextButton(onClick = {
                FocusTimer.pending = null
                FocusTimer.start(t.id, t.title, FOCUS_MORE_MIN)
            }) { Text(str("pl_focus_more").format(FOCUS_MORE_MIN)) }
        },
    )
}
