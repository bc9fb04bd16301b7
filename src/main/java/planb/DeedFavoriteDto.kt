/*
 * Carries the same title, dimension and weight fields as DeedDto, plus a string id.
 */
package planb

data class DeedFavoriteDto(
    val id: String = "",
    val title: String = "",
    val dimension: String = "",
    val weight: Float = 0f
)
