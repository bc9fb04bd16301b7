import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import kotlinx.coroutines.delay
import planb.I18n
import planb.Session
import planb.TokenStore

/**
 * The start: one instance with one window and its tray; the Windows Hello gate, sign-in, then the
 * app shell. A second start hands its `plnb://n/<token>` to the running instance and ends.
 */
fun main(args: Array<String>) {
    // False means another instance took the arguments, so this start ends before any window or
    // tray exists.
    if (!DeepLink.start(args)) return
    application {
        val trayState = rememberTrayState()
        // Runs once per tray state and hands that state to the popups and the reminders, so both
        // post through this tray icon.
        remember(trayState) { DesktopPopups.tray = trayState; ActivityReminders.tray = trayState }
        Tray(painterResource("tray.png"), state = trayState, tooltip = I18n.s.appName)
        Window(
            onCloseRequest = ::exitApplication,
            state = rememberWindowState(size = DpSize(1200.dp, 800.dp)),
            title = I18n.s.appName,
            onPreviewKeyEvent = desktopAppKeyHandler(),
        ) {
            LaunchedEffect(Unit) {
                Presence.attach(window)
                Sync.start()
            }
            val density = LocalDensity.current
            // FontScale.value multiplies the system font scale for the whole window. The pixel
            // density stays as the system gives it.
            CompositionLocalProvider(LocalDensity provides Density(density.density, density.fontScale * FontScale.value)) {
                MaterialTheme {
                    Box(with(FileToTask) { Modifier.fillMaxSize().acceptsFiles() }) { App() }
                }
            }
        }
    }
}

/** The lock while Windows Hello is on, sign-in while no one is signed in, else the app shell. */
@Composable
internal fun App() {
    // Read once on first composition. Turning Windows Hello on later does not lock a running app.
    var locked by remember { mutableStateOf(TouchId.enabled()) }
    var signedIn by remember { mutableStateOf(TokenStore.isLoggedIn) }
    // Links handed over by later starts land in the mailbox; the shell accepts DeepLink.pendingToken.
    LaunchedEffect(Unit) {
        // Polled every second for as long as App stays composed.
        while (true) { DeepLink.pickUpFromMailbox(); delay(1_000) }
    }
    // The refresh was refused: the tokens are gone, back to sign-in.
    LaunchedEffect(Session.expired) { if (Session.expired) signedIn = false }
    when {
        // The lock is checked first, so neither sign-in nor the shell shows while locked.
        locked -> LockScreen(onUnlocked = { locked = false })
        // Clearing expired lets a later refusal change the key again and re-run the effect above.
        !signedIn -> SignInScreen(onAuth = { Session.expired = false; signedIn = true })
        else -> AppShell(onLogout = { TokenStore.clear(); signedIn = false })
    }
}
