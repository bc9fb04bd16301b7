/*
 * Wraps a list of charge inflow events; the list defaults to null rather than empty, so callers
 * must check for null.
 */
package planb

data class ChargeInflowResponse(val events: List<ChargeInflowDto>? = null)
