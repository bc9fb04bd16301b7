import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import planb.GridPaper
import planb.PaperColor
import planb.str

/** Text size, paper colour, grid level, batteries on/off and the dimension order. */
@Composable
internal fun SettingsLook() {
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SettingsHeader("nast_vid")
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(str("nast_shrift").format(Math.round(FontScale.value * 100)))
            TextButton(onClick = { FontScale.smaller() }) { Text("A−") }
            Slider((FontScale.value - FontScale.MIN) / (FontScale.MAX - FontScale.MIN), { FontScale.setFrac(it) }, Modifier.width(200.dp))
            TextButton(onClick = { FontScale.larger() }) { Text("A+") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(str("nast_bumaga"))
            for (o in PaperColor.options) {
                RadioButton(PaperColor.key == o.key, { PaperColor.set(o.key) })
                Text(str(o.labelKey))
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(str("nast_setka"))
            Slider(GridPaper.level, { GridPaper.set(it) }, Modifier.width(200.dp), valueRange = 0f..2f)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(UiPrefs.batteriesEnabled, { scope.launch { saveBatteries(UiPrefs.batteriesEnabled) } })
            Text(str("nast_batarei"))
        }
        Text(str("nast_poryadok"))
        val kinds = DimensionKind.entries.map { it.name.lowercase() }
        val order = UiPrefs.dimensionOrder.let { o -> o + kinds.filter { it !in o } }
        order.forEachIndexed { i, d ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${i + 1}. ${batteryLabel(d)}", Modifier.width(160.dp))
                TextButton(enabled = i > 0, onClick = { scope.launch { saveDimensionOrder(order.swap(i, i - 1)) } }) { Text("↑") }
                TextButton(enabled = i < order.size - 1, onClick = { scope.launch { saveDimensionOrder(order.swap(i, i + 1)) } }) { Text("↓") }
            }
        }
    }
}

/** This list with the items at [a] and [b] swapped. */
private fun List<String>.swap(a: Int, b: Int): List<String> = toMutableList().also { it[a] = this[b]; it[b] = this[a] }
