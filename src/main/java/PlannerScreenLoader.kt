/*
 * Refreshes planner data from the API unless a task drag or an edit is in progress. Each request
 * runs in its own runCatching, so a failed request leaves its state unchanged and the later
 * requests still run.
 */
import androidx.compose.runtime.MutableState

import planb.ApiClient
import planb.DimensionChargeDto
import planb.StatsDto

/** Перечитывает данные планировщика, если сейчас ничего не перетаскивается и не редактируется. */
internal suspend fun loadPlannerScreen(
  editingId: MutableState<String?>,
  usageHistory: MutableState<Map<String, Map<String, Int>>>,
  charges: MutableState<Map<String, DimensionChargeDto>>,
  stats: MutableState<StatsDto?>,
) {
  // Clearing an expired drag first keeps a stale drag from blocking the reload below.
  if (TaskDrag.expired()) TaskDrag.clear()
  if (TaskDrag.task != null || editingId.value != null) return
  runCatching { ApiClient.api.tasks(todayJd) }
    .onSuccess(PlannerStore::setTasks)
  runCatching { ApiClient.api.habits(todayJd) }.onSuccess(PlannerStore::setHabits)
  runCatching { ApiClient.api.habitStates() }.onSuccess(PlannerStore::setHabitStates)
  runCatching { ApiClient.api.usageHistory() }.onSuccess { usageHistory.value = it }
  // Keyed by dimension; if two entries share a dimension, associateBy keeps the last one.
  runCatching { ApiClient.api.dimensionCharge(todayJd) }.onSuccess { charge ->
    charges.value = charge.dims.associateBy { it.dimension }
  }
  runCatching { ApiClient.api.me() }.onSuccess(UiPrefs::load)
  runCatching { ApiClient.api.stats() }.onSuccess { stats.value = it }
}
