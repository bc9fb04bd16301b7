/*
 * Pairs a code with a plan name; both must be given.
 */
package planb

data class CouponReq(val code: String, val plan: String)
