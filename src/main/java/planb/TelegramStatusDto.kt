/*
 * Reports a connected flag and a bot username, defaulting to false and empty.
 */
package planb

import com.google.gson.annotations.SerializedName

data class TelegramStatusDto(
    val connected: Boolean = false,
    @SerializedName("bot_username") val botUsername: String = ""
)
