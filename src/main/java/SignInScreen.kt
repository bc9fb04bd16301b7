import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import planb.CredStore
import planb.I18n
import planb.str

/**
 * Sign-in and registration. Remembered credentials fill email and password; [onAuth] runs once
 * the tokens are saved.
 */
@Composable
fun SignInScreen(onAuth: () -> Unit) {
    val s = I18n.s
    val scope = rememberCoroutineScope()
    val isLogin = remember { mutableStateOf(true) }
    val email = remember { mutableStateOf(CredStore.email) }
    val password = remember { mutableStateOf(CredStore.password) }
    val name = remember { mutableStateOf("") }
    val rememberMe = remember { mutableStateOf(CredStore.remembered) }
    val error = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    fun begin() { setAuthError(error, ""); setAuthNotice(notice, ""); setAuthLoading(loading, true) }
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(s.appName, style = MaterialTheme.typography.headlineMedium)
        Text(s.tagline)
        Row {
            TextButton(onClick = { isLogin.value = true }) {
                Text(s.tabLoginAuth, fontWeight = if (isLogin.value) FontWeight.Bold else FontWeight.Normal)
            }
            TextButton(onClick = { isLogin.value = false }) {
                Text(s.tabRegisterAuth, fontWeight = if (!isLogin.value) FontWeight.Bold else FontWeight.Normal)
            }
        }
        val field = Modifier.width(320.dp)
        if (!isLogin.value) OutlinedTextField(name.value, { name.value = it }, field,
            label = { Text(s.fieldName) }, singleLine = true)
        OutlinedTextField(email.value, { email.value = it }, field,
            label = { Text(s.fieldEmail) }, singleLine = true)
        OutlinedTextField(password.value, { password.value = it }, field,
            label = { Text(s.fieldPassword) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation())
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(rememberMe.value, { rememberMe.value = it })
            Text(str("zapomnit_menya"))
        }
        if (error.value.isNotBlank()) Text(s.errorPrefix + error.value, color = MaterialTheme.colorScheme.error)
        if (notice.value.isNotBlank()) Text(notice.value)
        Button(enabled = !loading.value, onClick = {
            begin()
            scope.launch { submitAuth(onAuth, isLogin, email, password, name, rememberMe, error, loading) }
        }) { Text(if (isLogin.value) s.btnLogin else s.btnRegister) }
        if (isLogin.value) TextButton(enabled = !loading.value, onClick = {
            begin()
            scope.launch { requestPasswordReset(email, notice, error, loading) }
        }) { Text(str("zabyli_parol")) }
    }
}
