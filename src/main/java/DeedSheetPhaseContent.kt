import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import planb.DeedDto
import planb.DeedFavoriteDto
import planb.DimensionChargeDto
import planb.QuoteDto
import planb.VoiceRecorder
import planb.str
import planb.transcribeWav

/** Содержимое шторки для текущей фазы: превью, результат, план или запись. */
internal class DeedPhaseContent(
    private val dimension: String,
    private val charge: DimensionChargeDto,
    private val phaseState: MutableState<DeedPhase>,
    private val store: DeedsStore,
    private val chargeNow: Int,
    private val coroutineScope: CoroutineScope,
    private val onChanged: () -> Unit,
    private val rms: Float,
    private val planFor: MutableState<DeedDto?>,
    private val myFavorites: List<DeedFavoriteDto>,
) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, deedPhase: DeedPhase) {
        when (deedPhase) {
            is DeedPhase.Preview -> {
                val deeds = deedPhase.deeds
                val pair: Pair<String, String>?
                if (deedSheetNotHere(dimension, deedPhase)) {
                    // Both labels are needed only when the deeds belong to another dimension; the
                    // first deed's dimension stands for the whole list.
                    pair = batteryLabel(canonicalDimension(dimension)) to batteryLabel(canonicalDimension(deedPhase.deeds.first().dimension))
                }else{
                    pair = null
                }
                val planDeed = deedSheetMainDeed(dimension, deedPhase)
                // With no main deed, the plan and favorite actions are passed as null, so the card
                // offers neither.
                val onPlan = if (planDeed == null) {
                    null
                } else {
                    remember(planDeed) { { deedSheetSetPlanFor(planFor, planDeed) } }
                }
                val favoriteDeed = deedSheetMainDeed(dimension, deedPhase)
                val isFavorite = if (favoriteDeed != null) {
                    deedSheetIsFavorite(myFavorites, favoriteDeed.title)
                }else{
                    false
                }
                val toggleDeed = deedSheetMainDeed(dimension, deedPhase)
                val onToggleFavorite: (() -> Unit)? = if (toggleDeed == null) {
                    null
                }else{
                    remember(store, toggleDeed, dimension) { { store.toggleFavorite(toggleDeed, dimension) }
                    }
                }
                // The lambda is rebuilt whenever any captured value changes, so a stale charge or
                // chargeNow is never used for the gain.
                val onSave = remember(deedPhase, charge, store, onChanged, dimension, phaseState, chargeNow, coroutineScope) {
                    {
                        deedSheetSave(deedPhase, charge, store, onChanged, dimension, phaseState, chargeNow, coroutineScope)
                    }
                }
                val onRerecord = remember(phaseState, coroutineScope, store, dimension) {
                    {
                        // Resetting to Idle first clears the preview before recording starts
                        // again.
                        deedSheetSetPhase(phaseState, DeedPhase.Idle)
                        deedSheetOnMic(coroutineScope, phaseState, store, dimension)
                    }
                }
                val previewEffect = remember(contentScope, dimension) {
                    deedSheetPreviewEffect(contentScope, dimension)
                }
                val onDismiss = remember(phaseState) {
                    { deedSheetSetPhase(phaseState, DeedPhase.Idle) }
                }
                PreviewCard(deeds, charge, onSave, onRerecord, onPlan, previewEffect, onDismiss, isFavorite, onToggleFavorite, pair)
            }
            is DeedPhase.Done -> {
                val onQuote: (QuoteDto, Boolean) -> Unit = remember(coroutineScope, store) {
                    { q: QuoteDto, fav: Boolean -> coroutineScope.launch { setFavorite(store, q, fav) } }
                }
                val onDismiss = remember(phaseState) {
                    { deedSheetSetPhase(phaseState, DeedPhase.Idle) }
                }
                DoneBlock(deedPhase, onQuote, onDismiss)
            }
            is DeedPhase.Planned -> PlannedBlock(deedPhase, charge)
            else -> {
                val onMic = remember(phaseState, coroutineScope, store, dimension) {
                    { deedSheetOnMic(coroutineScope, phaseState, store, dimension) }
                }
                val onText = remember(coroutineScope, phaseState, store, dimension) {
                    { text: String -> deedSheetPreview(coroutineScope, phaseState, store, dimension, text) }
                }
                MicBlock(deedPhase, rms, onMic, onText)
            }
        }
    }
}

/**
 * Saves the previewed deeds: Saving at once, then Done with the gain this dimension really gets
 * (its quote fetched in the background), or Failed with the connection message.
 */
internal fun deedSheetSave(
    deedPhase: DeedPhase.Preview, charge: DimensionChargeDto, store: DeedsStore, onChanged: () -> Unit,
    dimension: String, phaseState: MutableState<DeedPhase>, chargeNow: Int, coroutineScope: CoroutineScope,
) {
    // Only deeds in this sheet's dimension count toward the gain; deeds routed
    // to another dimension add nothing here.
    val gainDeeds = deedPhase.deeds.filter { it.dimension == dimension }
    // Weights are summed in Double, then narrowed; for example, weights 0.5
    // and 1.25 give 1.75 before effectiveGain applies the charge.
    val gain = effectiveGain(gainDeeds.fold(0.0) { sum, deed -> sum + deed.weight }.toFloat(), charge)
    // Saving is set before commit, so the card switches away at once and the
    // save cannot be started twice from it.
    deedSheetSetPhase(phaseState, DeedPhase.Saving)
    store.commit(deedPhase.deeds, deedPhase.fromIdea, { saved: List<DeedDto>? ->
        if (saved == null) {
            // A null result means the commit failed, and the sheet shows the
            // connection error instead of Done.
            deedSheetSetPhase(phaseState, DeedPhase.Failed(str("deed_net_svyazi")))
        }else{
            val done = DeedPhase.Done(saved, chargeNow, gain)
            // quoteAndMarkDone runs in the background while Done is shown
            // immediately, without waiting for it to finish.
            coroutineScope.launch { quoteAndMarkDone(store, saved, dimension, done, phaseState) }
            deedSheetSetPhase(phaseState, done)
        }
    }, onChanged)
}

private inline fun deedSheetSetPlanFor(planFor: MutableState<DeedDto?>, d: DeedDto) {
    planFor.value = d
}

/** Sets the sheet's phase. */
internal fun deedSheetSetPhase(phaseState: MutableState<DeedPhase>, phase: DeedPhase) {
    phaseState.value = phase
}

/** True when the previewed deeds belong to another dimension; the first deed stands for the list. */
internal fun deedSheetNotHere(dimension: String, preview: DeedPhase.Preview): Boolean {
    val first = preview.deeds.firstOrNull() ?: return false
    return canonicalDimension(first.dimension) != canonicalDimension(dimension)
}

/** The one deed that can be planned or saved as an idea: a single deed of this dimension, else null. */
internal fun deedSheetMainDeed(dimension: String, preview: DeedPhase.Preview): DeedDto? =
    if (deedSheetNotHere(dimension, preview)) null else preview.deeds.singleOrNull()

/** Whether a deed with this title is among the saved ideas; titles are compared trimmed. */
internal fun deedSheetIsFavorite(myFavorites: List<DeedFavoriteDto>, title: String): Boolean =
    myFavorites.any { it.title.trim() == title.trim() }

/** The gain a save really adds: capped by what is left of the day's cap for this dimension. */
internal fun effectiveGain(gain: Float, charge: DimensionChargeDto): Float =
    gain.coerceAtMost((charge.cap - charge.gainedToday).coerceAtLeast(0f))

/** The preview card's modifier: enters and leaves with the sheet's phase transition. */
internal fun deedSheetPreviewEffect(contentScope: AnimatedContentScope, dimension: String): Modifier =
    with(contentScope) { Modifier.animateEnterExit(label = "deed_preview_$dimension") }

/** Typed or heard text becomes a preview of deeds; fromIdea stays null. */
internal fun deedSheetPreview(
    scope: CoroutineScope, phaseState: MutableState<DeedPhase>, store: DeedsStore, dimension: String, text: String,
) {
    if (text.isBlank()) return
    deedSheetSetPhase(phaseState, DeedPhase.Thinking(text))
    scope.launch {
        val deeds = store.preview(text, dimension)
        deedSheetSetPhase(phaseState, when {
            deeds == null -> DeedPhase.Failed(str("deed_net_svyazi"))
            deeds.isEmpty() -> DeedPhase.Failed(str("deed_ne_nashel_del"))
            else -> DeedPhase.Preview(deeds, null)
        })
    }
}

/**
 * The mic button: starts recording (or says the microphone is unavailable, typing still works);
 * while listening, stops, transcribes the recording and previews what was heard.
 */
internal fun deedSheetOnMic(
    scope: CoroutineScope, phaseState: MutableState<DeedPhase>, store: DeedsStore, dimension: String,
) {
    when (phaseState.value) {
        is DeedPhase.Listening -> {
            val wav = VoiceRecorder.stopToWav()
            if (wav == null) {
                deedSheetSetPhase(phaseState, DeedPhase.Failed(str("deed_ne_rasslyshal")))
                return
            }
            deedSheetSetPhase(phaseState, DeedPhase.Thinking(""))
            scope.launch {
                val heard = runCatching { transcribeWav(wav) }.getOrNull()
                when {
                    heard == null -> deedSheetSetPhase(phaseState, DeedPhase.Failed(str("deed_net_svyazi")))
                    heard.isBlank() -> deedSheetSetPhase(phaseState, DeedPhase.Failed(str("deed_ne_rasslyshal")))
                    else -> deedSheetPreview(scope, phaseState, store, dimension, heard)
                }
            }
        }
        is DeedPhase.Thinking, DeedPhase.Saving -> Unit
        else -> deedSheetSetPhase(phaseState,
            if (VoiceRecorder.start()) DeedPhase.Listening("")
            else DeedPhase.Failed(str("deed_mikrofon_nedostupen")))
    }
}

/** A charge amount for display: whole numbers without decimals, otherwise up to two. */
internal fun deedAmount(v: Float): String =
    String.format(Locale.ROOT, "%.2f", v).trimEnd('0').trimEnd('.')
