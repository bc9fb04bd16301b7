/*
 * Completion reply carrying the generated text in content, which defaults to an empty string.
 */
package planb

data class AiCompleteResponse(val content: String = "")
