/*
 * Holds five flags defaulting to false, plus a nullable bot username and a nullable list of recent
 * TgBusinessTaskDto entries.
 */
package planb

import com.google.gson.annotations.SerializedName

data class TgBusinessDto(
    val available: Boolean = false,
    val linked: Boolean = false,
    val connected: Boolean = false,
    val paused: Boolean = false,
    val consent: Boolean = false,
    @SerializedName("bot_username") val botUsername: String? = null,
    val recent: List<TgBusinessTaskDto>? = null
)
