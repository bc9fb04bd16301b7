/*
 * Carries optional checklist changes; either field may be null, meaning that value is not given.
 */
package planb

data class ChecklistUpdateReq(val text: String? = null, val done: Boolean? = null)
