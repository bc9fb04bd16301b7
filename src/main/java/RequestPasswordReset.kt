/*
 * Sends a password-reset request for the entered email and reports the result through the notice
 * or error state.
 */
import androidx.compose.runtime.MutableState
import planb.ApiClient
import planb.ForgotPasswordRequest

internal suspend fun requestPasswordReset(
    email: MutableState<String>,
    notice: MutableState<String>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    try {
        val resp = ApiClient.api.forgotPassword(ForgotPasswordRequest(authEmail(email).trim()))
        // A blank server message is replaced by a localized default notice.
        setAuthNotice(notice, resp.message.ifBlank { planb.str("pismo_so_ssylkoy_otpravleno") })
    } catch (e: Exception) {
        setAuthError(error, friendlyAuthError(e))
    } finally {
        setAuthLoading(loading, false)
    }
}
