/*
 * Wraps a single message string, which defaults to empty.
 */
package planb

data class MessageResponse(
    val message: String = ""
)
