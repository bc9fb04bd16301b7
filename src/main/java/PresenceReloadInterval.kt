/**
 * Ссылка на [Presence.reloadInterval].
 */
class PresenceReloadInterval(private val presence: Presence) : () -> Long {
    /**
     * Exposes the interval as a plain function so callers need not hold Presence.
     */
    override fun invoke(): Long = presence.reloadInterval()
}
// Ссылка на интервал перезагрузки из Presence.
fun presenceReloadInterval(presence: Presence): () -> Long = presence::reloadInterval
