/*
 * Carries a code and the bot_username JSON value, both defaulting to empty strings.
 */
package planb

import com.google.gson.annotations.SerializedName

data class TelegramCodeDto(
    val code: String = "",
    @SerializedName("bot_username") val botUsername: String = ""
)
