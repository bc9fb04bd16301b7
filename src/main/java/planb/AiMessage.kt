/*
 * One chat message pairing a role with its text; AiCompleteRequest holds a list of these.
 */
package planb

data class AiMessage(val role: String, val content: String)
