/*
 * Holds a single global name in Compose state, initially empty; composables reading it recompose
 * on change.
 */
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object Me { var name by mutableStateOf("") }
