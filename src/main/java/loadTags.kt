import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import planb.ApiClient
import planb.UserTagDto

/** Перечитывает пользовательские теги в фоне; при ошибке список остаётся прежним. */
fun loadTags(scope: CoroutineScope, userTags: MutableState<List<UserTagDto>>) {
    // A success replaces the whole list. A failure is swallowed and leaves the old list.
    scope.launch { runCatching { ApiClient.api.userTags() }.onSuccess { userTags.value = it } }
}
