/*
 * Commits deeds to the server with source "idea" when fromIdea is given, otherwise "voice"; on
 * success that idea is added to DeedsStore.done.
 */
import kotlinx.coroutines.CoroutineScope

import planb.ApiClient
import planb.DeedCommitRequest
import planb.DeedDto

internal suspend fun CoroutineScope.commitDeeds(
    fromIdea: String?,
    onDone: (List<DeedDto>?) -> Unit,
    afterSaved: () -> Unit,
    deeds: List<DeedDto>,
) {
    // On failure saved is null and onDone gets null; a null deeds field becomes an empty list.
    val saved = runCatching {
        ApiClient.api.deedCommit(
            DeedCommitRequest(
                deeds = deeds,
                source = if (fromIdea != null) "idea" else "voice",
            ),
        ).deeds ?: emptyList()
    }.getOrNull()
    if (saved != null && fromIdea != null) {
        DeedsStore.done = DeedsStore.done + fromIdea
    }
    onDone(saved)
    // Runs only on success, after onDone.
    if (saved != null) afterSaved()
}
