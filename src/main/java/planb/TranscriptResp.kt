/*
 * Response body carrying a single transcript string, empty by default.
 */
package planb

data class TranscriptResp(val transcript: String = "")
