/*
 * Renders the deed sheet's input block from the current DeedPhase and the microphone level. The
 * phase chooses the status line, whether the level bar shows, the mic button's label, and whether
 * input is enabled. Thinking and Saving lock both the button and the text field. Typed text lives
 * only in this composable's remembered state; it is passed trimmed to onText and then cleared. The
 * mic button only calls onMic, so starting or stopping listening is up to the caller.
 */
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import planb.str

/**
 * Voice or typed input: what the sheet is doing (or the failure, e.g. an unavailable microphone),
 * the mic button with the input level while listening, and a text field that always works.
 */
@Composable
internal fun MicBlock(phase: DeedPhase, rms: Float, onMic: () -> Unit, onText: (String) -> Unit) {
    // remember keeps the draft across recompositions, but the draft is lost once MicBlock leaves
    // the composition.
    var text by remember { mutableStateOf("") }
    // Only Thinking and Saving count as busy, so while Listening or Failed the user can still
    // press the mic to stop or retry, and can still type.
    val busy = phase is DeedPhase.Thinking || phase is DeedPhase.Saving
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Listening and Thinking add the words heard so far after a space, but only when heard is
        // not blank. Any phase not named here gets the default prompt.
        when (phase) {
            is DeedPhase.Listening -> Text(str("deed_slushayu") + if (phase.heard.isNotBlank()) " ${phase.heard}" else "")
            is DeedPhase.Thinking -> Text(str("deed_dumayu") + if (phase.heard.isNotBlank()) " ${phase.heard}" else "")
            is DeedPhase.Saving -> Text(str("deed_sohranyayu"))
            is DeedPhase.Failed -> Text(phase.message)
            else -> Text(str("deed_rasskazhite"))
        }
        if (phase is DeedPhase.Listening) {
            // The level is clamped into the 0..1 range the indicator expects, so 1.7 shows a full
            // bar and -0.2 an empty one.
            LinearProgressIndicator(progress = { rms.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
        }
        Button(onClick = onMic, enabled = !busy) {
            // One button both starts and stops listening; only its label follows the phase.
            Text(str(if (phase is DeedPhase.Listening) "deed_stop" else "deed_govorit"))
        }
        OutlinedTextField(
            value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text(str("deed_ili_napishite")) }, enabled = !busy,
        )
        Row {
            // The button is enabled only for non-blank text, so onText never gets an empty string;
            // "  run 5 km " is sent as "run 5 km" and the field is then emptied.
            Button(onClick = { onText(text.trim()); text = "" }, enabled = !busy && text.isNotBlank()) {
                Text(str("deed_gotovo"))
            }
        }
    }
}
