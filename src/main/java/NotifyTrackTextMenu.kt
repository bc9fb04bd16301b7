import androidx.compose.runtime.State

fun notifyTrackTextMenu(open: Boolean, cbDelegate: State<(Boolean) -> Unit>) {
    // Reads the delegate at call time, so the latest callback runs.
    cbDelegate.value(open)
}
