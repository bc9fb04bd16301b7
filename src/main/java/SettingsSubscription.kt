import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import planb.ApiClient
import planb.PlanDto
import planb.SubscriptionDto
import planb.str

/** Subscription status, plan choice, coupon check, buy and refresh/restore. */
@Composable
internal fun SettingsSubscription() {
    val scope = rememberCoroutineScope()
    val sub = remember { mutableStateOf<SubscriptionDto?>(null) }
    val plans = remember { mutableStateOf(emptyList<PlanDto>()) }
    val storeReady = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        storeReady.value = MacStore.available()
        runCatching { ApiClient.api.subscription() }.onSuccess { sub.value = it }
        runCatching { ApiClient.api.subscriptionPlans() }.onSuccess { p ->
            plans.value = p.plans
            if (selected.value.isEmpty()) selected.value = p.plans.firstOrNull()?.id ?: ""
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SettingsHeader("nast_podpiska")
        sub.value?.let { s ->
            val status = when {
                s.lifetime -> str("nast_pod_navsegda")
                s.active -> str("nast_pod_active")
                s.status == "trial" -> str("nast_pod_trial")
                else -> str("nast_pod_expired")
            }
            Text(str("nast_pod_status").format(status))
            val until = if (s.active) s.expiresAt else s.trialEndsAt.takeIf { s.status == "trial" }
            if (!s.lifetime && until != null) Text(str("nast_pod_do").format(until.take(10), s.daysLeft))
        }
        for (p in plans.value) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected.value == p.id, { selected.value = p.id })
                Text("${p.title} — ${"%.2f".format(p.cents / 100.0)} ${p.currency}" + if (p.note.isNotBlank()) " (${p.note})" else "")
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(code.value, { code.value = it }, label = { Text(str("nast_pod_kupon")) }, singleLine = true)
            TextButton(enabled = !busy.value && code.value.isNotBlank() && selected.value.isNotEmpty(), onClick = {
                busy.value = true
                scope.launch { SubscriptionCouponCheck(code, selected, note, busy) }
            }) { Text(str("nast_pod_proverit")) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(enabled = !busy.value && selected.value.isNotEmpty(), onClick = {
                busy.value = true
                scope.launch { SubscriptionPurchase(storeReady, selected, note, sub, code, busy) }
            }) { Text(str("nast_pod_kupit")) }
            TextButton(enabled = !busy.value, onClick = {
                busy.value = true
                scope.launch { subscriptionSettingsRefresh(storeReady, sub, note, busy) }
            }) { Text(str("nast_pod_vosstanovit")) }
        }
        if (note.value.isNotBlank()) Text(note.value)
    }
}
