/*
 * Holds a share token and URL, both defaulting to empty strings.
 */
package planb

data class ShareResp(val token: String = "", val url: String = "")
