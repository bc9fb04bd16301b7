import androidx.compose.runtime.MutableState

/** Записывает отступ ленты (px) в состояние. */
fun tagChatFeedPx(fpx: Int, feedPx: MutableState<Int>) {
    // Plain assignment; no clamping or validation of fpx.
    feedPx.value = fpx
}
