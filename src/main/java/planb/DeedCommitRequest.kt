/*
 * Bundles a required list of deeds with a source string that callers may omit.
 */
package planb

data class DeedCommitRequest(
    val deeds: List<DeedDto>,
    val source: String = ""
)
