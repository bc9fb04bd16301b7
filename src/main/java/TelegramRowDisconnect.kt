/*
 * Withdraws consent and disconnects, ignoring either failure. It then rereads the business state
 * and reports it only if that read succeeds.
 */
import androidx.compose.runtime.MutableState
import planb.ApiClient
import planb.TgBusinessDto
import planb.TgBusinessSetReq

internal suspend fun telegramRowDisconnect(
    onChange: (TgBusinessDto) -> Unit,
    busy: MutableState<Boolean>
) {
    busy.value = true
    runCatching { ApiClient.api.telegramBusinessSet(TgBusinessSetReq(consent = false)) }
    runCatching { ApiClient.api.telegramDisconnect() }
    runCatching { ApiClient.api.telegramBusiness() }.getOrNull()?.let(onChange)
    busy.value = false
}
