/*
 * Groups a version string, a url and notes, each optional when constructing.
 */
package planb

data class DesktopVersionDto(
    val version: String = "",
    val url: String = "",
    val notes: String = ""
)
