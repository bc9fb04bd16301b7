/*
 * Holds a plan name and a code; callers may leave out the code.
 */
package planb

data class CheckoutReq(val plan: String, val code: String = "")
