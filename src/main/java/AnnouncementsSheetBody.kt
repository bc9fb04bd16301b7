import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import planb.AnnouncementDto

@Composable
internal fun AnimatedVisibilityScope.AnnouncementsSheetBody(
    open: AnnouncementDto?,
    openId: MutableState<String?>,
) {
    // Keeps the last non-null announcement, so the page stays filled after openId is cleared.
    val tapped = remember { mutableStateOf(open) }
    // A null open leaves the previous announcement in place, so the page keeps its content after
    // being cleared.
    if (open != null) tapped.value = open
    val announcement = tapped.value
    if (announcement != null) {
        // Remembered once; going back clears the open id.
        val goBack = remember { { openId.value = null } }
        AnnouncementPage(announcement, goBack)
    }
}
