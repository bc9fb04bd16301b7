/**
 * Pairs an id with a dimension string; equality compares both.
 */
internal data class TaskDimensionOp(val id: String, val dimension: String)
