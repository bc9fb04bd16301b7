import androidx.compose.runtime.Composable

/** The Settings tab of the app shell (being written); [onLogout] returns the app to sign-in. */
@Composable
fun SettingsTab(onLogout: () -> Unit) {
}
