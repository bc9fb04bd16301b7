import androidx.compose.ui.graphics.vector.ImageVector

// ===================================================================
// WIEDERKEHRENDES
// ===================================================================
private data class RecurCat(
    val key: String,
    val name: String,
    val icon: ImageVector,
    val desc: String = "",
    val tasks: List<String> = emptyList(),
    val monthly: Boolean = false
)
