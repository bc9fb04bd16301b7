import androidx.compose.runtime.MutableState
import planb.ApiClient
import planb.str

/**
 * Удаление аккаунта на сервере: при успехе закрываем диалог и выходим через
 * onLogout, при ошибке показываем сообщение.
 */
suspend fun deleteAccount(
    onLogout: () -> Unit,
    deleteAccountBusy: MutableState<Boolean>,
    deleteAccountAsk: MutableState<Boolean>,
    deleteAccountErr: MutableState<String>
) {
    // Both branches clear the busy flag. Only success closes the confirmation dialog and logs out;
    // on failure the dialog stays open with the error text.
    runCatching { ApiClient.api.deleteAccount() }
        .onSuccess { deleteAccountBusy.value = false; deleteAccountAsk.value = false; onLogout() }
        .onFailure { deleteAccountBusy.value = false; deleteAccountErr.value = str("ne_udalos_udalit_akkaunt") }
}
