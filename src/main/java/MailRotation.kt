import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import planb.ApiClient
import planb.MailInfoDto
import planb.str

class MailRotation(
    private val error: MutableState<String?>,
    private val scope: CoroutineScope,
    private val info: MutableState<MailInfoDto?>,
    private val loading: MutableState<Boolean>,
) {
    /**
     * Reload always runs, even if rotation failed, so the shown address matches the server; a
     * failure sets the error message but is not rethrown.
     */
    suspend operator fun invoke() {
        runCatching { ApiClient.api.rotateMailAddress() }.onFailure { error.value = str("ne_udalos_smenit_adres") }
        reloadMailSettings(scope, info, error, loading)
    }
}

/**
 * Loads the mail address and senders into the settings state. A failure keeps the old info and
 * shows a message; success leaves the error alone, so a rotation's error stays visible.
 */
internal fun reloadMailSettings(
    scope: CoroutineScope,
    info: MutableState<MailInfoDto?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    scope.launch {
        loading.value = true
        runCatching { ApiClient.api.mailInfo() }
            .onSuccess { info.value = it }
            .onFailure { error.value = str("pochta_ne_zagruzilas") }
        loading.value = false
    }
}
