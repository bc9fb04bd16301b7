package planb

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Содержимое шторки для текущей фазы: превью, результат, план или запись. */
private class DeedPhaseContent(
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
                        // Only deeds in this sheet's dimension count toward the gain; deeds routed
                        // to another dimension add nothing here.
                        val gainDeeds = (deedPhase as DeedPhase.Preview).deeds.filter { it.dimension == dimension }
                        // Weights are summed in Double, then narrowed; for example, weights 0.5
                        // and 1.25 give 1.75 before effectiveGain applies the charge.
                        val gain = effectiveGain(gainDeeds.fold(0.0) { d, it -> d + it.weight }.toFloat(), charge)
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
                                // commitDone runs in the background while Done is shown
                                // immediately, without waiting for it to finish.
                                coroutineScope.launch { commitDone(store, saved, dimension, done, phaseState) }
                                deedSheetSetPhase(phaseState, done)
                            }
                        }, onChanged)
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
                    { q: QuoteDto, fav: Boolean -> coroutineScope.launch { saveQuote(store, q, fav) } }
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
                    { it: String -> deedSheetPreview(coroutineScope, phaseState, store, dimension, it) }
                }
                MicBlock(deedPhase, rms, onMic, onText)
            }
        }
    }
}

private inline fun deedSheetSetPlanFor(planFor: MutableState<DeedDto?>, d: DeedDto) {
    planFor.value = d
}
