/*
 * When the effect is disposed, reports the text menu as closed through the callback's current
 * value.
 */
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class TrackTextMenuDisposable(private val callback: State<(Boolean) -> Unit>) : DisposableEffectResult {
    override fun dispose() {
        notifyTrackTextMenu(false, callback)
    }
}
