import planb.planbPrefs

// Key/value store backed by the platform Preferences node; write failures are ignored.
internal object InflowPrefs {
    /**
     * Reads return null for missing keys; a failed put is silently dropped.
     */
    private val prefs = planbPrefs
    fun get(key: String): String? = prefs.get(key, null)
    fun put(key: String, value: String) { runCatching { prefs.put(key, value) } }
}
