/*
 * Completion request made of a system prompt and an ordered list of messages; streaming is off by
 * default.
 */
package planb

data class AiCompleteRequest(
    val system: String,
    val messages: List<AiMessage>,
    val stream: Boolean = false
)
