/*
 * Wraps a deed list that stays null when none is supplied.
 */
package planb

data class DeedsListResponse(
    val deeds: List<DeedDto>? = null
)
