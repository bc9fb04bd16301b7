/**
 * Immutable record; at defaults to current epoch millis, tries to zero.
 */
data class PendingOp(
    val key: String,
    val kind: String,
    val payload: String,
    val at: Long = System.currentTimeMillis(),
    val tries: Int = 0,
)
