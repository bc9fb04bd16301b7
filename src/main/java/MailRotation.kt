import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import planb.ApiClient
import planb.MailInfoDto
import planb.str

class MailRotation(
    private val errorDelegate: MutableState<String?>,
    private val scope: CoroutineScope,
    private val infoDelegate: MutableState<MailInfoDto?>,
    private val loadingDelegate: MutableState<Boolean>,
) {
    /**
     * Reload always runs, even if rotation failed, so the shown address matches the server; a
     * failure sets the error message but is not rethrown.
     */
    suspend operator fun invoke() {
        runCatching { ApiClient.api.rotateMailAddress() }.onFailure { errorDelegate.value = str("ne_udalos_smenit_adres") }
        reloadMailSettings(scope, infoDelegate, errorDelegate, loadingDelegate)
    }
}
