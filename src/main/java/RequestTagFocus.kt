import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

// Fokus auf tagFocus anfordern; Fehler werden ignoriert
suspend fun CoroutineScope.requestTagFocus(tagFocus: FocusRequester) { runCatching { tagFocus.requestFocus() } }
