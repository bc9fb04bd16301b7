/*
 * Runs one TouchId.authenticate at a time, started once on entry and again from the button.
 * `asking` blocks overlapping requests and disables the button while one is pending.
 */
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import planb.str

/**
 * The Windows Hello gate: asks at once and on the button. Ok opens the app, Cancelled leaves it
 * locked, Failed shows the message.
 */
@Composable
fun LockScreen(onUnlocked: () -> Unit) {
    val scope = rememberCoroutineScope()
    var asking by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    fun ask() {
        // If the entry request is still pending, a tap does nothing rather than starting a second
        // prompt.
        if (asking) return
        // Clearing the message hides the previous failure while a new attempt runs.
        asking = true; message = ""
        scope.launch {
            when (val r = TouchId.authenticate()) {
                TouchId.Result.Ok -> onUnlocked()
                // Cancelling shows nothing and leaves the button to try again.
                TouchId.Result.Cancelled -> {}
                is TouchId.Result.Failed -> message = r.message
            }
            // Reset after every result, Ok included, so a later ask() is not blocked.
            asking = false
        }
    }
    // Keyed on Unit, so it asks once when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { ask() }
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(str("zablokirovano"), style = MaterialTheme.typography.titleLarge)
        if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
        Button(onClick = { ask() }, enabled = !asking) { Text(str("razblokirovat")) }
    }
}
