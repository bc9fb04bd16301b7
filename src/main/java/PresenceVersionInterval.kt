/**
 * Ссылка на [Presence.versionInterval].
 */
class PresenceVersionInterval(private val presence: Presence) : () -> Long {
    /**
     * Reads presence.versionInterval() anew on each call; nothing is cached.
     */
    override fun invoke(): Long = presence.versionInterval()
}
