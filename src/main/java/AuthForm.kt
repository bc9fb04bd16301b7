import androidx.compose.runtime.MutableState

// The sign-in form keeps its fields in states that the screen owns and hands to the auth
// coroutines; these read and write them.

internal fun authEmail(email: MutableState<String>): String = email.value

/**
 * Values are returned as typed. Nothing here trims or checks them.
 */
internal fun authPassword(password: MutableState<String>): String = password.value

internal fun authName(name: MutableState<String>): String = name.value

internal fun authRememberMe(rememberMe: MutableState<Boolean>): Boolean = rememberMe.value

/**
 * The setters write the screen's own states, so the form shows the new value on its next
 * recomposition.
 */
internal fun setAuthError(error: MutableState<String>, text: String) { error.value = text }

internal fun setAuthNotice(notice: MutableState<String>, text: String) { notice.value = text }

internal fun setAuthLoading(loading: MutableState<Boolean>, on: Boolean) { loading.value = on }
