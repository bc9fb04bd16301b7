/*
 * Lists the user's favourite quotes, loaded by loadFavoriteQuotes into a remembered state list,
 * and lets each quote be shared or removed. Each row shows the text in guillemets, the author when
 * present, and two buttons. Sharing launches copyQuoteShareLink, which is handed copiedId; the row
 * whose id matches copiedId switches its label. Removal launches setQuoteFavorite with false and
 * then reloads the whole list in the same coroutine. All this work runs in the composition's
 * coroutine scope, which is cancelled when the tab leaves.
 */
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import planb.I18n
import planb.QuoteDto
import planb.str

/** The Quotes tab of the app shell: the favourite quotes in the current language, each shareable and removable. */
@Composable
fun QuotesTab() {
    // The list lives only while the tab is composed; the LaunchedEffect below also runs on first
    // composition, so returning to the tab loads it again.
    val favorites = remember { mutableStateListOf<QuoteDto>() }
    // A single id means at most one quote shows the copied label at a time; copying another moves
    // the label.
    val copiedId = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Reloaded when the language changes, since the server answers in the asked language.
    LaunchedEffect(I18n.lang) { loadFavoriteQuotes(favorites) }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text(str("quotes_izbrannye"), style = MaterialTheme.typography.titleMedium)
        // The empty message also shows before the first load has returned, since the list starts
        // empty.
        if (favorites.isEmpty()) Text(str("quotes_pusto"), Modifier.padding(top = 12.dp))
        LazyColumn(Modifier.fillMaxWidth()) {
            // Rows are keyed by quote id, so a reload that removes one quote keeps the other rows'
            // state in place.
            items(favorites, key = { it.id }) { q ->
                Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                    Text("«${q.text}»", style = MaterialTheme.typography.bodyLarge)
                    // A blank author leaves out the author line.
                    if (q.author.isNotBlank()) Text("— ${q.author}", style = MaterialTheme.typography.labelMedium)
                    Row {
                        TextButton(onClick = { scope.launch { copyQuoteShareLink(q, copiedId) } }) {
                            Text(if (copiedId.value == q.id) str("ssylka_skopirovana") else str("quotes_podelitsya"))
                        }
                        TextButton(onClick = {
                            scope.launch {
                                // Removal finishes before the reload starts, because both run one
                                // after the other in the same coroutine.
                                DeedsStore.setQuoteFavorite(q, false)
                                // The server's list is what stays: a failed removal shows the quote again.
                                loadFavoriteQuotes(favorites)
                            }
                        }) { Text(str("deed_citata_iz_izbrannogo")) }
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}
