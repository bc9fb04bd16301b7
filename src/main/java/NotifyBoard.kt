/*
 * Global Compose-observable open flag, false at start; readers recompose whenever it is set.
 */
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object NotifyBoard { var open by mutableStateOf(false) }
