/*
 * Shows the deeds parsed from input before they are saved. Each deed is listed with its raw
 * weight. Below the list comes either a note that the deeds belong to another dimension, or the
 * gain the save would add to this charge. Then come two rows of actions. The card holds no state:
 * every button calls its callback directly. The caller decides, through nullable lambdas, whether
 * the plan and favourite buttons appear. previewEffect is the base modifier, so the caller can
 * style the whole card.
 */
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import planb.DeedDto
import planb.DimensionChargeDto
import planb.str

/**
 * The parsed deeds before saving: each deed with its weight, what the save adds to this
 * dimension's charge, a note when the deeds belong to another dimension ([pair] = this one's label
 * to theirs), and the actions; plan and favourite are left out when their lambda is null.
 */
@Composable
internal fun PreviewCard(
    deeds: List<DeedDto>,
    charge: DimensionChargeDto,
    onSave: () -> Unit,
    onRerecord: () -> Unit,
    onPlan: (() -> Unit)?,
    previewEffect: Modifier,
    onDismiss: () -> Unit,
    isFavorite: Boolean,
    onToggleFavorite: (() -> Unit)?,
    pair: Pair<String, String>?,
) {
    // previewEffect starts the chain, so the caller's effect covers the full width and the
    // padding.
    Column(previewEffect.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (deed in deeds) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(deed.title, Modifier.weight(1f))
                // The per-deed figure is the raw weight, not passed through effectiveGain, so
                // these numbers need not add up to the total shown below.
                Text("+" + deedAmount(deed.weight))
            }
        }
        // When pair is set, the gain line is replaced by the note, so nothing is shown as added to
        // this dimension.
        if (pair != null) {
            Text(str("deed_eto_pro").format(pair.first, pair.second))
        } else {
            // Both sides go through canonicalDimension, so only deeds of this charge's dimension
            // count; if none match, the sum is 0.0.
            val here = deeds.filter { canonicalDimension(it.dimension) == canonicalDimension(charge.dimension) }
            // Weights are summed as Double and then narrowed to Float; two matching deeds of 1.5
            // and 2 give 3.5 before effectiveGain.
            val gain = effectiveGain(here.fold(0.0) { sum, deed -> sum + deed.weight }.toFloat(), charge)
            Text(str("deed_pribavit").format(deedAmount(gain)))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onSave) { Text(str("deed_zapisat")) }
            OutlinedButton(onClick = onRerecord) { Text(str("deed_perezapisat")) }
            // A null onPlan hides the plan button entirely.
            if (onPlan != null) OutlinedButton(onClick = onPlan) { Text(str("deed_v_plan")) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (onToggleFavorite != null) {
                TextButton(onClick = onToggleFavorite) {
                    // The label flips with isFavorite; the button exists only when a toggle
                    // callback was given.
                    Text(str(if (isFavorite) "deed_iz_izbrannogo" else "deed_v_izbrannoe"))
                }
            }
            TextButton(onClick = onDismiss) { Text(str("deed_otmena")) }
        }
    }
}
