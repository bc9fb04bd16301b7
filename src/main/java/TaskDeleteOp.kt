/**
 * Payload of a queued task.delete op; scope is "series" for whole-series deletes, else null.
 */
data class TaskDeleteOp(val id: String, val scope: String? = null)
