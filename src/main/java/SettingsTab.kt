import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import planb.I18n
import planb.Lang
import planb.str

/** The Settings tab of the app shell; [onLogout] returns the app to sign-in. */
@Composable
fun SettingsTab(onLogout: () -> Unit) {
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text(I18n.s.settings, style = MaterialTheme.typography.headlineSmall) }
        item { SettingsCalendars() }
        item { HorizontalDivider() }
        item { SettingsMail() }
        item { HorizontalDivider() }
        item { SettingsTelegram() }
        item { HorizontalDivider() }
        item { SettingsSubscription() }
        item { HorizontalDivider() }
        item { SettingsHolidays() }
        item { HorizontalDivider() }
        item { SettingsLanguage() }
        item { HorizontalDivider() }
        item { SettingsLook() }
        item { HorizontalDivider() }
        item { SettingsAccount(onLogout) }
    }
}

/** A section's heading. */
@Composable
internal fun SettingsHeader(key: String) = Text(str(key), style = MaterialTheme.typography.titleMedium)

@Composable
private fun SettingsHolidays() {
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { Holidays.load() }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SettingsHeader("nast_prazdniki")
        Text(str("nast_pr_strana").format(Holidays.country.ifBlank { str("nast_pr_net") }))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(code.value, { code.value = it }, label = { Text(str("nast_pr_kod")) }, singleLine = true)
            Button(onClick = { scope.launch { setHolidaysCountry(code.value.trim().uppercase()) } },
                enabled = code.value.isNotBlank()) { Text(str("nast_pr_zadat")) }
            TextButton(onClick = { scope.launch { clearHolidaysCountry() } }) { Text(str("nast_pr_ubrat")) }
        }
    }
}

@Composable
private fun SettingsLanguage() {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SettingsHeader("nast_yazyk")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (l in Lang.entries) {
                if (I18n.lang == l) Button(onClick = {}) { Text(l.name) }
                else TextButton(onClick = { I18n.set(l) }) { Text(l.name) }
            }
        }
    }
}

@Composable
private fun SettingsAccount(onLogout: () -> Unit) {
    val scope = rememberCoroutineScope()
    val helloOn = remember { mutableStateOf(TouchId.enabled()) }
    val ask = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (TouchId.available) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(helloOn.value, { TouchId.setEnabled(it); helloOn.value = it })
                Text(str("nast_hello"))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onLogout) { Text(I18n.s.logoutAccount) }
            TextButton(onClick = { err.value = ""; ask.value = true }) {
                Text(str("nast_udalit_akkaunt"), color = MaterialTheme.colorScheme.error)
            }
        }
    }
    if (ask.value) {
        AlertDialog(
            onDismissRequest = { if (!busy.value) ask.value = false },
            title = { Text(str("nast_udalit_akkaunt")) },
            text = {
                Column {
                    Text(str("nast_udalit_vopros"))
                    if (err.value.isNotEmpty()) Text(err.value, color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = {
                Button(enabled = !busy.value, onClick = {
                    busy.value = true; err.value = ""
                    scope.launch { deleteAccount(onLogout, busy, ask, err) }
                }) { Text(str("nast_udalit_da")) }
            },
            dismissButton = { TextButton(enabled = !busy.value, onClick = { ask.value = false }) { Text(str("nast_otmena")) } },
        )
    }
}
