import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

class AbortAndWaitIdle(
    private val inboxParade: InboxParade,
) {
    /**
     * The abort comes first so the wait below can end; it returns once both flags read false.
     */
    suspend operator fun invoke() {
        inboxParade.abort()
        // Suspends until neither the charge inflow nor the parade is running.
        snapshotFlow { chargeInflowMain.running || inboxParade.running }.first { !it }
    }
}
