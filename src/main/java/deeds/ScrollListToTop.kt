import androidx.compose.foundation.ScrollState

/** Scrolls the deed list back to the top. */
suspend fun scrollListToTop(listScroll: ScrollState) {
    // Jumps at once to offset 0, with no animation; suspends until the scroll is applied.
    listScroll.scrollTo(0)
}
