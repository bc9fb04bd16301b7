/*
 * Carries only a content string, with no JSON name mapping.
 */
package planb

data class DiaryUpdateReq(
    val content: String,
)
