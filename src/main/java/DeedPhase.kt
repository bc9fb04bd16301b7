/*
 * Models the steps of entering and saving deeds as a sealed interface, so an exhaustive `when`
 * must handle every state; each state carries only the data that step needs.
 */
import planb.DeedDto
import planb.QuoteDto

/** Фазы ввода и сохранения дел. */
internal sealed interface DeedPhase {
    data object Idle : DeedPhase
    data class Listening(val heard: String) : DeedPhase
    data class Thinking(val heard: String) : DeedPhase
    data class Preview(val deeds: List<DeedDto>, val fromIdea: String?) : DeedPhase
    data object Saving : DeedPhase
    data class Done(
        val deeds: List<DeedDto>,
        val before: Int,
        val gain: Float,
        val quote: QuoteDto? = null,
        val quoteAsked: Boolean = false,
    ) : DeedPhase
    /**
     * Planned defaults to no week days and no minute.
     */
    data class Planned(
        val deed: DeedDto,
        val day: Int,
        val weekDays: List<String> = emptyList(),
        val minute: Int? = null,
    ) : DeedPhase
    data class Failed(val message: String) : DeedPhase
}
