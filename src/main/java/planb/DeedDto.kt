/*
 * Holds one deed's title, dimension and weight; every field has a default, so a no-argument
 * instance is possible.
 */
package planb

data class DeedDto(
    val title: String = "",
    val dimension: String = "",
    val weight: Float = 0f
)
