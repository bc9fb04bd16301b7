/*
 * Payload with an optional id list, null by default, and an all flag defaulting to false.
 */
package planb

data class ReadAnnouncementsRequest(
    val ids: List<String>? = null,
    val all: Boolean = false,
)
