/** Weitergabe-Kontext dieser Seite: der Task, aus dem sie kam. */
private data class FromTask(val title: String, val sourceTaskId: String?, val day: Int?, val min: Int?, val dtoId: String? = null)
