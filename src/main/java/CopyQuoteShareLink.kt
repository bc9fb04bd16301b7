import androidx.compose.runtime.MutableState
import planb.ApiClient
import planb.QuoteDto

internal suspend fun copyQuoteShareLink(
    q: QuoteDto,
    copiedId: MutableState<String?>,
) {
    // fetch the share link and copy it; failures are ignored
    runCatching { ApiClient.api.shareQuote(q.id) }.onSuccess {
        copyToClipboard(it.url)
        // Only marked copied when the share link was fetched.
        copiedId.value = q.id
    }
}
