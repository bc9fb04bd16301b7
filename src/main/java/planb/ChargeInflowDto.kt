/*
 * Holds one charge inflow event; every field has a default, so an instance can be built with no
 * arguments, and the nullable fields mark optional values.
 */
package planb

data class ChargeInflowDto(
    val dimension: String = "",
    val day: Int = 0,
    val title: String? = null,
    val delta: Float = 0f,
    val kind: String = "",
    val measure: String? = null,
    val value: Double = 0.0,
    val stats: Map<String,Double>? = null,
    val icon: String? = null,
    val seen: Boolean = false,
)
