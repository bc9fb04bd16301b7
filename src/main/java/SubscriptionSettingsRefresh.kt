import androidx.compose.runtime.MutableState
import planb.ApiClient
import planb.AppleReceiptReq
import planb.SubscriptionDto

/**
 * Refreshes subscription status; busy is cleared on every path, and with storeReady false a failed
 * restore shows a friendly auth error in note.
 */
suspend fun subscriptionSettingsRefresh(
    storeReady: MutableState<Boolean>,
    sub: MutableState<SubscriptionDto?>,
    note: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    if (storeReady.value) {
        // Источник правды — локальный StoreKit: каждый JWS из `MacStore.restore()`
        // отправляем на бэк, статус берём из последнего принятого ответа.
        val jwsList = MacStore.restore()
        // Set when any JWS is accepted; sub then holds the last accepted response, so a later
        // failure never overwrites it.
        var anyOk = false
        for (jws in jwsList) {
            runCatching { ApiClient.api.applePurchase(AppleReceiptReq(jws)) }
                .onSuccess { sub.value = it; anyOk = true }
        }
        if (anyOk) {
            // Сообщение даёт бэк в ответе на покупку.
            note.value = sub.value?.message ?: ""
        } else {
            // Ни один JWS не принят — показываем текущий статус подписки с бэка;
            // ошибку запроса не показываем.
            runCatching { ApiClient.api.subscription() }
                .onSuccess { sub.value = it; note.value = it.message }
        }
        // Cleared here because the early return skips the final reset.
        busy.value = false
        return
    }
    runCatching { ApiClient.api.restorePurchase() }
        .onSuccess { sub.value = it; note.value = it.message }
        .onFailure { note.value = friendlyAuthError(it) }
    busy.value = false
}
