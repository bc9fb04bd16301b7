import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import planb.ApiClient
import planb.ChargeInflowDto
import planb.DimensionChargeDto
import planb.TaskDto
import planb.UserTagDto

/**
 * A task was just finished at [offset]: if it has a dimension, the charge it brought flies from
 * there to that dimension's battery; then the wagon carries it into its list.
 * The charge is what the server's gain for the dimension grew by, read once the queued done has
 * been sent; [charges] then takes the new values, and the task's charge event counts as shown.
 */
internal fun celebrateDone(
    scope: CoroutineScope,
    taskDelivery: TaskDelivery,
    charges: MutableState<Map<String, DimensionChargeDto>>,
    userTags: MutableState<List<UserTagDto>>,
    tasks: List<TaskDto>,
    task: TaskDto,
    offset: Offset,
) {
    val dimension = task.dimension
    // Without a dimension nothing flies, but the wagon below is still sent.
    if (!dimension.isNullOrEmpty()) scope.launch {
        // The done travels through the Sync queue; the gain is read once that has been sent.
        withTimeoutOrNull(10_000) { snapshotFlow { Sync.status }.first { it != SyncStatus.Syncing } }
        // Taken from the shown charges, with a missing dimension counting as 0.
        val before = charges.value[dimension]?.gainedToday ?: 0f
        runCatching { ApiClient.api.dimensionCharge(todayJd) }.onSuccess { r ->
            val now = r.dims.associateBy { it.dimension }
            // For example, 4 before and 6.5 now flies a gain of 2.5. No increase means no flight.
            val gain = (now[dimension]?.gainedToday ?: 0f) - before
            // The flight holds its gain back, so the battery shows it only when the pill lands.
            if (gain > 0f) chargeInflowMain.send(
                InflowFlight(dimension, "task", gain, listOf(task.title), startX = offset.x, startY = offset.y)
            )
            // The charges are replaced even when nothing flew.
            charges.value = now
            // The server's charge event for this done is the one just flown, so it is marked seen
            // here and showChargeInflow does not fly it again.
            val event = listOf(ChargeInflowDto(dimension, todayJd, task.title, kind = "task"))
            inflowSeen.mark(event, todayJd)
            // The seen mark is kept locally first, then sent.
            InflowSeenSync(event, inflowSeen)()
        }
    }
    // List names match tags case-insensitively, as for a drop on a list chip.
    val tag = userTags.value.firstOrNull { it.name.equals(task.tag, ignoreCase = true) }
    // The wagon leaves at once; it does not wait for the charge above.
    taskDelivery.send(
        WagonDelivery(
            task.title, tag?.name ?: task.tag,
            tag?.let { tagMoodIndex(it, tasks, userTags.value, todayJd) }, offset,
        )
    )
}
