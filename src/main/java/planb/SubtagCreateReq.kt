/*
 * Request body holding only the title used to create a subtag.
 */
package planb

data class SubtagCreateReq(val title: String)
