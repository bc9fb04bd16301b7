/*
 * Immutable record grouping a dimension, kind, delta and titles with optional label, start
 * coordinates, icon, charge event and quote, plus held/big flags.
 */
import planb.ChargeEventDto
import planb.QuoteDto

data class InflowFlight(
    val dimension: String,
    val kind: String,
    val delta: Float,
    val titles: List<String>,
    val label: String? = null,
    val held: Boolean = true,
    val startY: Float? = null,
    val startX: Float? = null,
    val big: Boolean = false,
    val icon: String? = null,
    val measures: ChargeEventDto? = null,
    val quote: QuoteDto? = null,
)
