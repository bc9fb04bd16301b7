import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import planb.UserTagDto

// Перезагрузка пользовательских тегов.
fun reloadTagsAfterLaunch(
    scope: CoroutineScope,
    userTags: MutableState<List<UserTagDto>>,
) = loadTags(scope, userTags)
