/**
 * Sync sets these: Synced on empty queue; Pending and NeedsPayment carry remaining queue size.
 */
sealed interface SyncStatus {
    data object Synced : SyncStatus
    data object Syncing : SyncStatus
    data class Pending(val count: Int) : SyncStatus
    data class NeedsPayment(
        val count: Int,
        val message: String,
    ) : SyncStatus
}
