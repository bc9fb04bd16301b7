/*
 * Turns on Telegram business access paused and with consent, then reports the returned state. If
 * the account is not linked yet, it fetches a link code and opens the bot in the browser.
 */
import androidx.compose.runtime.MutableState
import java.awt.Desktop
import java.net.URI
import planb.ApiClient
import planb.TgBusinessDto
import planb.TgBusinessSetReq

internal suspend fun telegramRowConnect(
    onChange: (TgBusinessDto) -> Unit,
    busy: MutableState<Boolean>,
    bot: String
) {
    busy.value = true
    // A failed request skips the callback and the link step, but busy is still cleared below.
    runCatching { ApiClient.api.telegramBusinessSet(TgBusinessSetReq(paused = true, consent = true)) }
        .getOrNull()?.let { dto ->
            onChange(dto)
            // Not linked yet: open the bot with a fresh link code
            if (!dto.linked) {
                runCatching { ApiClient.api.telegramGenerateCode() }.getOrNull()?.let { gen ->
                    val username = gen.botUsername.ifBlank { bot }
                    // A blank returned username falls back to the given bot name, and a failure to
                    // open the browser is ignored.
                    runCatching { Desktop.getDesktop().browse(URI("https://t.me/$username?start=${gen.code}")) }
                }
            }
        }
    busy.value = false
}
