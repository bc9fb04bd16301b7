import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import planb.ChargeEventDto
import planb.ChargeHistoryResponse

/**
 * The history page's paging: each [next] loads the page before the cursor and adds its events,
 * until the server says `end` or gives no cursor; a failed page keeps what is shown and can be
 * asked for again.
 */
internal class HistoryPager(private val loadPage: suspend (Int?) -> ChargeHistoryResponse?) {
    val events = mutableStateListOf<ChargeEventDto>()
    var before by mutableStateOf<Int?>(null)
        private set
    var end by mutableStateOf(false)
        private set
    var loading by mutableStateOf(false)
        private set
    var failed by mutableStateOf(false)
        private set

    suspend fun next() {
        // A call made while a page is loading, or after the end, returns at once. Repeated
        // end-zone triggers therefore ask only once per page.
        if (loading || end) return
        loading = true
        val page = loadPage(before)
        // On failure the events and the cursor are left as they were, so the next call asks for
        // the same page again.
        if (page == null) failed = true else {
            failed = false
            events.addAll(page.events.orEmpty())
            before = page.before
            // Without a cursor there is no next page to ask for.
            end = page.end || page.before == null
        }
        loading = false
    }
}
