import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import planb.ApiClient
import planb.UserTagDto

// Speichert einen Tag und lädt die Tag-Liste neu
suspend fun CoroutineScope.saveUserTagAndReload(nm: String, col: String, scope: CoroutineScope, userTags: MutableState<List<UserTagDto>>) {
    // A failed save is ignored, and the tags are reloaded anyway.
    runCatching { ApiClient.api.saveUserTag(UserTagDto(nm, col)) }
    loadTags(scope, userTags)
}
