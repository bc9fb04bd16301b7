import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import planb.QuoteDto
import planb.str

/**
 * The saved deeds and the charge before and after the gain; below, the quote once it has been
 * asked for, which can be saved to or removed from the favourite quotes through [onQuote].
 */
@Composable
internal fun DoneBlock(done: DeedPhase.Done, onQuote: (QuoteDto, Boolean) -> Unit, onDismiss: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(str("deed_zapisano"))
        for (deed in done.deeds) Text(deed.title)
        // The first figure is the charge before, as plain text; the second is before plus gain, so
        // 40 with a gain of 5 shows 40 and then 45 through deedAmount.
        Text(str("deed_zaryad_s_do").format(done.before.toString(), deedAmount(done.before + done.gain)))
        val quote = done.quote
        // Until the quote is asked for, a waiting line stands here; once asked, a null quote
        // leaves this place empty.
        if (!done.quoteAsked) {
            Text(str("deed_podbiraem_citatu"))
        } else if (quote != null) {
            // The shown mark follows the taps at once; the store saves it in the background.
            var fav by remember(quote) { mutableStateOf(quote.fav) }
            Text("«${quote.text}»")
            if (quote.author.isNotBlank()) Text("— ${quote.author}")
            // The mark flips before onQuote is called, so the callback gets the new state, not the
            // old one.
            TextButton(onClick = { fav = !fav; onQuote(quote, fav) }) {
                Text(str(if (fav) "deed_citata_iz_izbrannogo" else "deed_citata_v_izbrannoe"))
            }
        }
        Row { Button(onClick = onDismiss) { Text(str("deed_gotovo")) } }
    }
}
