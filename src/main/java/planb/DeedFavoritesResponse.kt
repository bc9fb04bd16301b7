/*
 * Wraps a list of favorite deeds; the list stays null when none is supplied.
 */
package planb

data class DeedFavoritesResponse(
    val items: List<DeedFavoriteDto>? = null
)
