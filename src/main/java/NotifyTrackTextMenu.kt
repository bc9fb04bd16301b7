import androidx.compose.runtime.State

fun notifyTrackTextMenu(open: Boolean, callback: State<(Boolean) -> Unit>) {
    // Reads the state at call time, so the latest callback runs.
    callback.value(open)
}
