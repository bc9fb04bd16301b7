import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import planb.ApiClient
import planb.RecurringTaskDto

/** Перечитывает регулярные задачи в [scope]; при ошибке запроса список остаётся прежним. */
fun loadRecurring(scope: CoroutineScope, recurringTasks: MutableState<List<RecurringTaskDto>>): Job =
    scope.launch {
        // The exception is swallowed here, so a failed request does not reach the scope.
        runCatching { ApiClient.api.recurringTasks() }.onSuccess { recurringTasks.value = it }
    }
