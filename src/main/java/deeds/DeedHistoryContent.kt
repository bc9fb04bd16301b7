/*
 * Shows one dimension's charge history by handing a page loader and a close callback to
 * DimensionHistoryPage.
 */
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import planb.ChargeHistoryResponse
import planb.DimensionChargeDto

@Composable
fun AnimatedVisibilityScope.DeedHistoryContent(
    dimension: String,
    charge: DimensionChargeDto,
    showHistory: MutableState<Boolean>,
) {
    // Keyed on the scope and dimension, so the loader is rebuilt only when they change; a failed
    // fetch yields null.
    val loadPage: suspend (Int?) -> ChargeHistoryResponse? =
        remember(this, dimension) { { before -> loadChargeHistory(dimension, before) } }
    // Closing only clears showHistory.
    val onClose: () -> Unit = remember { { showHistory.value = false } }
    DimensionHistoryPage(
        dimension,
        charge,
        loadPage,
        onClose,
    )
}
