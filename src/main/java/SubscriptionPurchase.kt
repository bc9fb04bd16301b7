import androidx.compose.runtime.MutableState
import planb.ApiClient
import planb.AppleReceiptReq
import planb.CheckoutReq
import planb.SubscriptionDto
import planb.str

/**
 * Whether this copy runs as an App Store build. Every Mac App Store app runs in the App Sandbox,
 * which gives each process APP_SANDBOX_CONTAINER_ID; such a build must not fall back to server
 * checkout.
 */
private val appStoreBuild: Boolean = System.getenv("APP_SANDBOX_CONTAINER_ID") != null

internal suspend fun SubscriptionPurchase(
    storeReady: MutableState<Boolean>,
    selected: MutableState<String>,
    note: MutableState<String>,
    sub: MutableState<SubscriptionDto?>,
    code: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Every early return below clears busy itself, because the final reset is skipped.
    val subResult: Result<SubscriptionDto> = when {
        storeReady.value -> {
            val pid = MacStore.productFor(selected.value)
            if (pid == null) {
                note.value = str("pokupka_ne_udalas")
                busy.value = false
                return
            }
            val (jws, err) = MacStore.purchase(pid)
            if (jws == null) {
                // A cancelled purchase leaves the note unchanged, since the user chose to stop.
                when (err) {
                    "cancelled" -> {}
                    "pending" -> note.value = str("pokupka_zhdet")
                    else -> note.value = str("pokupka_ne_udalas")
                }
                busy.value = false
                return
            }
            runCatching { ApiClient.api.applePurchase(AppleReceiptReq(jws)) }
        }
        // Only reached when the store is not ready, so a store build never falls through to
        // checkout.
        appStoreBuild -> {
            // App Store build without a ready store: no server checkout
            note.value = str("pokupka_ne_udalas")
            busy.value = false
            return
        }
        else -> {
            runCatching { ApiClient.api.checkout(CheckoutReq(selected.value, code.value.trim())) }
        }
    }
    // The code is cleared only on success, so a failed attempt keeps it for a retry.
    subResult.onSuccess {
        sub.value = it
        note.value = it.message
        code.value = ""
    }.onFailure { note.value = friendlyAuthError(it) }
    busy.value = false
}
