/*
 * Holds the signed-in screen's tab choice as local state, and switches it when HabitSheetState
 * gets a habit or when a DeepLink token arrives. On entry it runs the start-up loads in order:
 * profile, announcements, update check, holidays. It also starts four Presence-paced loops inside
 * one effect, so all of them are cancelled together when the shell leaves. It installs Sync and
 * I18n callbacks on the composition scope and clears them on dispose. Overlays are stacked over
 * the tab column in a Box, and AnnouncementsPanel is the shared flag between the bell here and
 * AnnouncementsOverlay.
 */
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import planb.ApiClient
import planb.I18n
import planb.str

/** Whether the announcements list is open; the shell's bell toggles it, AnnouncementsOverlay shows it. */
object AnnouncementsPanel { var open by mutableStateOf(false) }

/**
 * Declaration order is the order of the tab bar, and Planner is the tab selected at start.
 */
private enum class ShellTab { Planner, Habits, Recurring, Tags, Quotes, Settings }

@Composable
private fun tabTitle(t: ShellTab): String = when (t) {
    ShellTab.Planner -> I18n.s.tabPlanner
    ShellTab.Habits -> I18n.s.tabHabits
    ShellTab.Recurring -> I18n.s.tabRecurring
    ShellTab.Tags -> I18n.s.tagsTitle
    ShellTab.Quotes -> str("citaty")
    ShellTab.Settings -> I18n.s.settings
}

/**
 * Pending formats its count into the text. NeedsPayment shows its own message unchanged.
 */
private fun syncText(s: SyncStatus): String = when (s) {
    SyncStatus.Synced -> str("sinhronizirovano")
    SyncStatus.Syncing -> str("sinhronizaciya")
    is SyncStatus.Pending -> str("ne_otpravleno").format(s.count)
    is SyncStatus.NeedsPayment -> s.message
}

/**
 * The signed-in app: a row of tabs, the bell, the sync status and the update offer over the tab
 * slots and the overlays; sets the background work going while it is shown.
 */
@Composable
fun AppShell(onLogout: () -> Unit) {
    val scope = rememberCoroutineScope()
    var tab by remember { mutableStateOf(ShellTab.Planner) }
    val b = PlannerScreenBody
    // A habit opened from elsewhere (the notifications board) shows on the habits tab.
    LaunchedEffect(HabitSheetState.habit) { if (HabitSheetState.habit != null) tab = ShellTab.Habits }

    // After sign-in: the profile, then announcements, the update check and holidays.
    LaunchedEffect(Unit) {
        // A failed profile call is swallowed: the prefs and name keep their earlier values and the
        // loads below still run. Each load waits for the one before it.
        runCatching { ApiClient.api.me() }.onSuccess { UiPrefs.load(it); Me.name = it.displayName }
        AnnouncementsStore.load()
        DesktopUpdate.check()
        Holidays.load()
    }
    // Background work, paced by Presence; stops when the shell leaves (logout, expired session).
    LaunchedEffect(Unit) {
        // This is the effect's own scope. Anything that plannerSync and reload launch in it is
        // cancelled when the shell leaves, unlike the composition scope used by the callbacks
        // below.
        val work = this
        launch {
            // Both data loops pass startNow = true, which the timer and reminder loops do not.
            Presence.every(PresenceVersionInterval(Presence), minGap = 3_000, startNow = true) {
                plannerSync(PlannerStore.habits, work, b.editingId, b.pendingHabit, b.lastVersion,
                    b.habitSubs, b.userTags, b.recurringTasks)
            }
        }
        launch {
            Presence.every(presenceReloadInterval(Presence), minGap = 30_000, startNow = true) {
                // join keeps this block suspended until the reload's job finishes, so this loop
                // never starts a reload over a running one.
                b.reload(work, b.habitSubs, b.usageHistory, b.charges, b.stats).join()
            }
        }
        // The focus timer ticks every 1 000 ms.
        launch { Presence.every({ 1_000L }, minGap = 1_000) { FocusTimer.tick() } }
        launch {
            // Reminders and task popups are checked once a minute against the todayJd current at
            // that moment.
            Presence.every({ 60_000L }, minGap = 60_000) {
                ActivityReminders.tick(PlannerStore.habits, todayJd)
                DesktopPopups.tickTasks(PlannerStore.tasks, todayJd)
            }
        }
    }
    // The callbacks capture the composition scope. onDispose nulls both, so after logout nothing
    // calls into this shell.
    DisposableEffect(Unit) {
        // Unlike the background loop, nothing waits on this reload's job.
        Sync.onDrained = { b.reload(scope, b.habitSubs, b.usageHistory, b.charges, b.stats) }
        I18n.onChange = { l -> scope.launch { setLang(l) } }
        onDispose { Sync.onDrained = null; I18n.onChange = null }
    }
    // A shared tag's link: accepted once, and the tags tab shows it.
    val token = DeepLink.pendingToken
    // A null token does nothing. The accept runs on the composition scope rather than the
    // effect's, so a later token change that restarts this effect does not cancel it.
    LaunchedEffect(token) {
        if (token == null) return@LaunchedEffect
        DeepLink.consume()
        tab = ShellTab.Tags
        scope.launch { acceptSharedTag(token, scope, b.userTags, b.chatTag, b.tagPages, b.pageEntries) }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // Wraps onto a second line when the text is too large for one.
            FlowRow(Modifier.fillMaxWidth().padding(horizontal = 8.dp), itemVerticalAlignment = Alignment.CenterVertically) {
                ShellTab.entries.forEach { t ->
                    TextButton(onClick = { tab = t }) {
                        Text(tabTitle(t), fontWeight = if (t == tab) FontWeight.Bold else FontWeight.Normal)
                    }
                }
                // Inside FlowRow the weight takes what is left of the line, pushing the status and
                // the buttons to its right end.
                Spacer(Modifier.weight(1f))
                Text(syncText(Sync.status))
                val unread = AnnouncementsStore.unread
                // The bell only toggles the shared flag; AnnouncementsOverlay reloads when the
                // flag turns true. The count is appended only above zero, so 3 unread gives "
                // (3)".
                TextButton(onClick = { AnnouncementsPanel.open = !AnnouncementsPanel.open }) {
                    Text(str("obyavleniya") + if (unread > 0) " ($unread)" else "")
                }
                TextButton(onClick = { NotifyBoard.open = !NotifyBoard.open }) { Text(str("napominaniya_segodnya")) }
                TextButton(onClick = onLogout) { Text(I18n.s.logout) }
            }
            UpdateOffer()
            FileToTask.note?.let { Text(it, Modifier.padding(horizontal = 16.dp)) }
            HorizontalDivider()
            // weight(1f) gives the tab content all the height left after the bar, the offer, the
            // note and the divider.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (tab) {
                    ShellTab.Planner -> PlannerTab()
                    ShellTab.Habits -> HabitsTab()
                    ShellTab.Recurring -> RecurringTab()
                    ShellTab.Tags -> TagsTab()
                    ShellTab.Quotes -> QuotesTab()
                    ShellTab.Settings -> SettingsTab(onLogout)
                }
            }
        }
        // Box draws later children over earlier ones, so every overlay sits above the tabs and
        // InflowOverlay is on top.
        DimensionOverlay()
        AnnouncementsOverlay()
        NotifyBoardOverlay()
        InflowOverlay()
    }
}

/** The update offer from DesktopUpdate.stage: install or dismiss, the download's progress, a failure. */
@Composable
private fun UpdateOffer() {
    val scope = rememberCoroutineScope()
    val pad = Modifier.padding(horizontal = 16.dp)
    // st is smart-cast per branch. For Downloading, a negative progress shows no percent, and 0.42
    // shows 42%.
    when (val st = DesktopUpdate.stage) {
        DesktopUpdate.Stage.Idle -> {}
        is DesktopUpdate.Stage.Offer -> Row(pad, verticalAlignment = Alignment.CenterVertically) {
            Text(str("dostupna_versiya").format(st.version))
            if (st.notes.isNotBlank()) Text("  " + st.notes)
            // The scope belongs to UpdateOffer, not to the Offer branch. The install job therefore
            // keeps running as the stage moves on to downloading and installing.
            TextButton(onClick = { scope.launch { InstallJob(st).run() } }) { Text(str("ustanovit")) }
            TextButton(onClick = { DesktopUpdate.dismiss() }) { Text(str("skryt")) }
        }
        is DesktopUpdate.Stage.Downloading ->
            Text(str("skachivaem_obnovlenie").format(if (st.progress < 0f) "" else "${(st.progress * 100).toInt()}%"), pad)
        DesktopUpdate.Stage.Installing -> Text(str("ustanavlivaem_obnovlenie"), pad)
        // A failure offers only hiding, through the same dismiss as the offer.
        DesktopUpdate.Stage.Failed -> Row(pad, verticalAlignment = Alignment.CenterVertically) {
            Text(str("obnovlenie_ne_udalos"))
            TextButton(onClick = { DesktopUpdate.dismiss() }) { Text(str("skryt")) }
        }
    }
}
