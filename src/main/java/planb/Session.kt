/*
 * App-wide Compose state that flags an expired session; only code in this module may set it.
 */
package planb

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Глобальный флаг истёкшей сессии.
object Session {
    var expired by mutableStateOf(false)
        internal set
}
