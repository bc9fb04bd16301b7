/*
 * Describes one plan: a price in integer cents, a currency defaulting to USD, days and a lifetime
 * flag.
 */
package planb

data class PlanDto(
    val id: String = "",
    val title: String = "",
    val cents: Int = 0,
    val currency: String = "USD",
    val days: Int = 0,
    val lifetime: Boolean = false,
    val note: String = ""
)
