import planb.UpdateTaskRequest

/** A pending task update: the task id and the request to send for it. */
internal data class TaskUpdateOp(val id: String, val req: UpdateTaskRequest)
