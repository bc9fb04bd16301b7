package planb

import androidx.compose.runtime.DisposableEffectResult

/** Очистка эффекта при уходе со шторки: отменяет запись. */
class MicStopper : DisposableEffectResult {
    /**
     * Runs when the sheet leaves composition, so recording never outlives it.
     */
    override fun dispose() {
        VoiceRecorder.cancel()
    }
}
