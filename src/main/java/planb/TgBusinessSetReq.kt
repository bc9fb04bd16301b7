/*
 * Both flags are nullable, so a request may carry either one alone.
 */
package planb

data class TgBusinessSetReq(
    val paused: Boolean? = null,
    val consent: Boolean? = null
)
