import androidx.compose.runtime.MutableState

/** Показывает всплывающее сообщение планировщика. */
fun plannerScreenBodySetToast(toast: MutableState<String?>, text: String) {
    toast.value = text
}
