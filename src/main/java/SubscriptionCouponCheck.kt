/*
 * Checks the trimmed coupon for the selected plan on the server and puts the reply or error text
 * into note.
 */
import androidx.compose.runtime.MutableState
import planb.ApiClient
import planb.CouponReq

internal suspend fun SubscriptionCouponCheck(
    code: MutableState<String>,
    selected: MutableState<String>,
    note: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching { ApiClient.api.checkCoupon(CouponReq(code.value.trim(), selected.value)) }
        .onSuccess { note.value = it.message }
        .onFailure { note.value = friendlyAuthError(it) }
    // Runs after either outcome, so busy always clears.
    busy.value = false
}
