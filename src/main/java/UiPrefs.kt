import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import planb.ApiClient
import planb.DimensionOrderRequest
import planb.UserDto
import planb.planbPrefs

/**
 * App-wide UI preferences. On login the values come from the user's
 * profile; toggles update the state and persist to the backend.
 */
object UiPrefs {
    // Cumulative color bars in the chain bar. Defaults to on; load() still
    // overrides it from the user's profile.
    var batteriesEnabled by mutableStateOf(true)

    // Saved dimension order, stored locally as a '|'-joined string.
    var dimensionOrder by mutableStateOf(
        planbPrefs.get("dimension_order", "").split('|').filter { it.isNotBlank() }
    )
        private set

    /**
     * Entries containing '|' would be split apart on the next load.
     */
    fun saveDimensionOrder(order: List<String>) {
        dimensionOrder = order
        planbPrefs.put("dimension_order", order.joinToString("|"))
    }

    /** Load values from the user's profile (call right after login). */
    fun load(me: UserDto) {
        batteriesEnabled = me.batteriesEnabled ?: true
        // A null or empty server list leaves the local order untouched instead of clearing it.
        me.dimensionOrder?.takeIf { it.isNotEmpty() }?.let { saveDimensionOrder(it) }
    }

    /** Save dimension order to the backend and locally. */
    suspend fun setDimensionOrder(order: List<String>) {
        saveDimensionOrder(order)
        // Local order is saved before the call and kept if the backend call fails; runCatching
        // swallows the error so the caller never sees it.
        runCatching { ApiClient.api.setDimensionOrder(DimensionOrderRequest(order)) }
    }

    /** Set and persist to the backend. On failure, roll back. */
    suspend fun setBatteries(on: Boolean) {
        // Optimistic update: the toggle flips before the request. A success reply carrying the key
        // overwrites it with the server's value; a failure restores the opposite of on.
        batteriesEnabled = on
        val res = runCatching {
            ApiClient.api.setPrefs(mapOf("batteries_enabled" to on))
        }
        res.onSuccess { result -> result["batteries_enabled"]?.let { batteriesEnabled = it } }
           .onFailure { batteriesEnabled = !on }
    }
}
