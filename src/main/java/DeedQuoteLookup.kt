/*
 * Fetches a quote for the flight's label and dimension, returning null on any failure.
 */
import planb.ApiClient
import planb.I18n
import planb.Lang
import planb.QuoteDto

class DeedQuoteLookup(
    private val flight: InflowFlight,
) {
    suspend operator fun invoke(): QuoteDto? = runCatching {
        // A null label becomes an empty title; non-EN languages send ru.
        ApiClient.api.deedQuote(
            mapOf(
                "titles" to listOf(flight.label ?: ""),
                "dimension" to flight.dimension,
                "lang" to if (I18n.lang == Lang.EN) "en" else "ru",
            )
        )
    }.getOrNull()
}
