/*
 * Pairs a role string with message content, with no JSON name mapping.
 */
package planb

data class DiaryMessageReq(
    val role: String,
    val content: String,
)
