/*
 * Holds nullable idea strings and deed items side by side, plus an end flag defaulting to false.
 */
package planb

data class DeedIdeasResponse(
    val ideas: List<String>? = null,
    val items: List<DeedDto>? = null,
    val end: Boolean = false
)
