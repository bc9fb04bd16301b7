/**
 * Closed set of phases: Idle, Preview with a title, optional dtoId and two flags, or Saved with
 * title, days and nullable minute.
 */
sealed interface RecurPhase {
    data object Idle : RecurPhase
    data class Preview(
        val title: String,
        val dtoId: String? = null,
        val monthly: Boolean = false,
        val birthday: Boolean = false,
    ) : RecurPhase

    data class Saved(
        val title: String,
        val days: String,
        val minute: Int?,
    ) : RecurPhase
}
