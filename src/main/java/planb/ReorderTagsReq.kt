/*
 * Request body whose order list gives the tags in their new sequence.
 */
package planb

data class ReorderTagsReq(val order: List<String>)
