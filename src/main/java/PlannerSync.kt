/*
 * Polls the server's sync version and, when it changes after a first baseline, refetches tasks,
 * habits, habit states, substitutions, tags and recurring tasks into PlannerStore or the passed
 * Compose states. Pending habit marks the server has confirmed are cleared first.
 */
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import planb.ApiClient
import planb.HabitDto
import planb.RecurringTaskDto
import planb.TokenStore
import planb.UserTagDto

/** При смене версии на сервере перезагружает данные; не во время перетаскивания или редактирования. */
internal suspend fun plannerSync(
    habits: List<HabitDto>,
    launchedScope: CoroutineScope,
    editingIdState: MutableState<String?>,
    pendingHabit: SnapshotStateMap<String, Int>,
    lastVersionState: MutableState<String?>,
    habitSubsState: MutableState<Map<String, Map<String, String>>>,
    userTagsState: MutableState<List<UserTagDto>>,
    recurringTasksState: MutableState<List<RecurringTaskDto>>,
) {
    // Skips everything, including clearing pending marks, while logged out, while a task is being
    // dragged, or while an item is being edited.
    if (!TokenStore.isLoggedIn || TaskDrag.task != null || editingIdState.value != null) return
    // Подтверждённые для сегодняшнего дня привычки убираем из ожидающих.
    habits.forEach { h ->
        val k = todayJd.toString() + ":" + h.id
        // A key reads like "2460000:abc" for day 2460000 and habit "abc". The mark is dropped only
        // when its count equals the server's doneCount.
        if (pendingHabit[k] == h.doneCount) pendingHabit.remove(k)
    }
    // A failed version request ends the call and leaves all stored state unchanged.
    val remoteVersion = launchedScope.runCatching { ApiClient.api.syncVersion().version }.getOrNull() ?: return
    // Реагируем на любое изменение версии; первую полученную версию только запоминаем.
    if (remoteVersion == lastVersionState.value) return
    val firstSync = lastVersionState.value == null
    lastVersionState.value = remoteVersion
    // The first version seen only sets the baseline and triggers no reload.
    if (firstSync) return
    // Each fetch fails on its own. A failed fetch keeps its previous data, and the other fetches
    // still apply.
    launchedScope.runCatching { ApiClient.api.tasks(todayJd) }
        .onSuccess { PlannerStore.setTasks(it) }
    launchedScope.runCatching { ApiClient.api.habits(todayJd) }
        .onSuccess { PlannerStore.setHabits(it) }
    launchedScope.runCatching { ApiClient.api.habitStates() }
        .onSuccess { PlannerStore.setHabitStates(it) }
    run {
        val s = launchedScope.runCatching { ApiClient.api.habitSubstitutions() }.getOrNull() ?: return@run
        habitSubsState.value = s
    }
    run {
        val tags = launchedScope.runCatching { ApiClient.api.userTags() }.getOrNull() ?: return@run
        userTagsState.value = tags
    }
    run {
        val recs = launchedScope.runCatching { ApiClient.api.recurringTasks() }.getOrNull() ?: return@run
        recurringTasksState.value = recs
    }
}
