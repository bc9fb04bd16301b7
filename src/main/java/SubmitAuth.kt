/*
 * Logs in or registers depending on isLogin, stores the returned tokens, saves or clears the
 * remembered credentials, then calls onAuth; any failure becomes a friendly error message.
 */
import androidx.compose.runtime.MutableState
import planb.ApiClient
import planb.AuthResponse
import planb.CredStore
import planb.LoginRequest
import planb.RegisterRequest
import planb.TokenStore

internal suspend fun submitAuth(
    onAuth: () -> Unit,
    isLogin: MutableState<Boolean>,
    email: MutableState<String>,
    password: MutableState<String>,
    name: MutableState<String>,
    rememberMe: MutableState<Boolean>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    try {
        // Email and name are trimmed before sending, while the password is sent exactly as
        // entered.
        val resp: AuthResponse = if (isLogin.value) ApiClient.api.login(
            LoginRequest(
                authEmail(email).trim(),
                authPassword(password)
            )
        )
        else ApiClient.api.register(
            RegisterRequest(
                authEmail(email).trim(),
                authPassword(password),
                authName(name).trim()
            )
        )
        // Tokens are stored only after the request succeeds, so a failed login or registration
        // leaves the stored tokens and credentials untouched.
        TokenStore.save(resp.accessToken, resp.refreshToken)
        // «Запомнить меня» -> сохраняем email и пароль; иначе сразу стираем.
        if (authRememberMe(rememberMe)) CredStore.save(
            authEmail(email).trim(),
            authPassword(password)
        )
        else CredStore.clear()
        onAuth()
    } catch (e: Exception) {
        // Any exception from the request, the stores or onAuth itself ends up here.
        setAuthError(error, friendlyAuthError(e))
    } finally {
        setAuthLoading(loading, false)
    }
}
