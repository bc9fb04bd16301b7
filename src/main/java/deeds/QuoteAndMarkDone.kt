import androidx.compose.runtime.MutableState
import planb.DeedDto
import planb.QuoteDto

/** Fetches a quote for the saved deeds and attaches it to the Done phase if that phase is still current. */
internal suspend fun quoteAndMarkDone(
    store: DeedsStore, saved: List<DeedDto>, dimension: String,
    done: DeedPhase.Done, phase: MutableState<DeedPhase>,
) {
    val q: QuoteDto? = store.quote(saved, dimension)
    val cur = phase.value
    // Identity check on the deeds list drops the quote if a newer Done phase replaced this one
    // meanwhile.
    if (cur is DeedPhase.Done && cur.deeds === done.deeds)
        phase.value = cur.copy(quote = q, quoteAsked = true)
}
