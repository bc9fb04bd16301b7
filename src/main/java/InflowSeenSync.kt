/*
 * Tells the server which fresh inflows were seen, sending the key inflowSeen.keyOf derives for
 * each.
 */
import planb.ApiClient
import planb.ChargeInflowDto

internal class InflowSeenSync(
    private val fresh: List<ChargeInflowDto>,
    private val inflowSeen: ChargeInflowSeen,
) {
    suspend operator fun invoke() {
        // Failures are ignored.
        runCatching { ApiClient.api.inflowSeen(mapOf("keys" to fresh.map { inflowSeen.keyOf(it) })) }
    }
}
