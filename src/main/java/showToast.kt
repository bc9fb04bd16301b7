import androidx.compose.runtime.MutableState

/** Показывает всплывающее сообщение планировщика. */
fun showToast(toast: MutableState<String?>, text: String) {
    // A new text replaces any message still showing.
    toast.value = text
}
