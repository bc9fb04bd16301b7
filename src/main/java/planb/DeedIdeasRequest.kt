/*
 * Names a required dimension, with refresh and more flags that both default to false.
 */
package planb

data class DeedIdeasRequest(
    val dimension: String,
    val refresh: Boolean = false,
    val more: Boolean = false
)
