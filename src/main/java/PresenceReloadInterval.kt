/**
 * Ссылка на [Presence.reloadInterval].
 */
class PresenceReloadInterval(private val receiver: Presence) : () -> Long {
    /**
     * Exposes the interval as a plain function so callers need not hold Presence.
     */
    override fun invoke(): Long = receiver.reloadInterval()
}
// Ссылка на интервал перезагрузки из Presence.
fun presenceReloadInterval(presence: Presence): () -> Long = presence::reloadInterval
