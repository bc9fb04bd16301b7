package planb

/** Sync version string reported by the server. */
data class SyncVersionDto(val version: String = "")
