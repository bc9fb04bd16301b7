/*
 * Turns recorded WAV audio into text and appends it to the chat input; the transcribing flag
 * clears even if transcription fails.
 */
import androidx.compose.runtime.MutableState
import planb.transcribeWav

internal suspend fun transcribeVoiceIntoInput(
    wav: ByteArray,
    voiceTranscribing: MutableState<Boolean>,
    input: MutableState<String>,
) {
    val text = runCatching { transcribeWav(wav) }.getOrNull()
    voiceTranscribing.value = false
    if (text != null && text.isNotBlank()) {
        // E.g. input "hi " and text "there" become "hi there".
        input.value = (if (input.value.isBlank()) text else input.value.trimEnd() + " " + text).trim()
    }
}
