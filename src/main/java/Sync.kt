import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.Gson
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import planb.ApiClient
import planb.CreateTaskRequest
import planb.SetHabitStateRequest
import planb.TaskDto
import planb.UpdateTaskRequest
import planb.str
import retrofit2.HttpException

// Shared JSON parsing instance
internal val gson = Gson()

// Текст поля "error" из тела HTTP-ответа; если его нет — стандартное сообщение.
fun paymentMessage(e: Throwable?): String {
    // A failed or non-HTTP error yields an empty body, so the fallback message is used.
    val body = runCatching { (e as? HttpException)?.response()?.errorBody()?.string() }.getOrNull().orEmpty()
    // A body that is not a JSON object, or has no "error" field, leaves this null.
    val api = runCatching { Gson().fromJson(body, Map::class.java)?.get("error")?.toString() }.getOrNull()
    return if (!api.isNullOrBlank()) api else str("sync_podpiska_zakonchilas")
}

object Sync {
    /**
     * SupervisorJob keeps one failed launch from cancelling the periodic loop or other drains.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    private const val MAX_TRIES = 50
    /** Entrega de um op (suspensa). Produção: [send]; substituível dentro do módulo. */
    internal var transport: suspend (PendingOp) -> Unit = ::send

    var status by mutableStateOf<SyncStatus>(SyncStatus.Synced); private set
    var onDrained: (() -> Unit)? = null   // chamado quando a fila esvazia após envios

    /** Restaura fila + cache do disco, dispara um drain e agenda o drain periódico (60 s). */
    fun start() {
        Outbox.restore()
        PlannerStore.restore()
        nudge()
        // The loop runs for the life of the scope, drains every 60 s and skips when the queue is
        // empty; calling start twice adds a second loop.
        scope.launch { while (true) { delay(60_000); if (Outbox.ops.isNotEmpty()) drain() } }
    }

    fun nudge() { scope.launch { drain() } }

    /** Drena a fila até concluir/parar — para testes determinísticos. */
    internal suspend fun drainForTest() = drain()

    // ---------- fila ----------
    private fun enqueue(key: String, kind: String, payload: Any) {
        Outbox.put(PendingOp(key, kind, gson.toJson(payload)))
        status = SyncStatus.Syncing
        scope.launch { drain() }
    }

    /** Envia em ordem. Sucesso→done; 402 pausa p/ assinar; 404 e 4xx repetidos descartam; demais retentam; descarta op após MAX_TRIES. */
    internal suspend fun drain() = lock.withLock {
        val pending = Outbox.ops
        if (pending.isEmpty()) { status = SyncStatus.Synced; return@withLock }
        status = SyncStatus.Syncing
        var sent = 0
        // The loop walks the snapshot read above, so ops enqueued meanwhile wait for the next
        // drain; their own launched drain queues on the mutex and picks them up.
        for (op in pending) {
            val r = runCatching { transport(op) }
            if (r.isSuccess) { Outbox.done(op); sent++; continue }
            val code = (r.exceptionOrNull() as? HttpException)?.code()
            when {
                // Stops the whole pass and leaves this op and every later one queued, so order is
                // kept until payment succeeds; the status carries the count of queued ops.
                code == 402 -> { status = SyncStatus.NeedsPayment(Outbox.ops.size, paymentMessage(r.exceptionOrNull())); return@withLock }
                code == 404 -> Outbox.done(op)                              // já foi (idempotente)
                // A client error is given a couple of tries before the op is dropped, so one bad
                // request cannot hold the queue behind it.
                code in 400..499 && op.tries >= 2 -> Outbox.done(op)
                // Only HTTP errors reach this, so failures without a status (no network, timeout)
                // never count toward discarding and are retried indefinitely.
                code != null && op.tries >= MAX_TRIES -> Outbox.done(op)    // poison-pill: descarta p/ não bloquear sempre
                else -> { if (code != null) Outbox.failed(op); status = SyncStatus.Pending(Outbox.ops.size); return@withLock }   // 5xx/timeout: retentar depois
            }
        }
        val remaining = Outbox.ops
        status = if (remaining.isEmpty()) SyncStatus.Synced else SyncStatus.Pending(remaining.size)
        // Fires only when this pass delivered something and left the queue empty, so an idle drain
        // of an empty queue never triggers it.
        if (sent > 0 && remaining.isEmpty()) onDrained?.invoke()
    }

    private suspend fun send(op: PendingOp) {
        when (op.kind) {
            "task.update" -> { val p = gson.fromJson(op.payload, TaskUpdateOp::class.java); ApiClient.api.updateTask(p.id, p.req) }
            "task.dimension" -> { val p = gson.fromJson(op.payload, TaskDimensionOp::class.java); ApiClient.api.setTaskDimension(p.id, mapOf("dimension" to p.dimension)) }
            "task.create" -> ApiClient.api.createTask(gson.fromJson(op.payload, CreateTaskRequest::class.java))
            "task.delete" -> { val p = gson.fromJson(op.payload, TaskDeleteOp::class.java); ApiClient.api.deleteTask(p.id, p.scope) }
            "habit.state" -> ApiClient.api.setHabitState(gson.fromJson(op.payload, SetHabitStateRequest::class.java))
        }
    }

    // ---------- tarefas: atualização otimista + enfileirar ----------
    /** Aplica a mutação no cache + fila como um único op `task.update` por id. */
    fun updateTask(id: String, req: UpdateTaskRequest, patch: (TaskDto) -> TaskDto) {
        PlannerStore.patch(id, patch)
        // The op replaces a still-queued update of this task, so that one's fields are carried over
        // where this request leaves them unset.
        val queued = Outbox.ops.firstOrNull { it.key == "task.update:$id" }
            ?.let { gson.fromJson(it.payload, TaskUpdateOp::class.java).req }
        enqueue("task.update:$id", "task.update", TaskUpdateOp(id, if (queued == null) req else UpdateTaskRequest(
            title = req.title ?: queued.title, done = req.done ?: queued.done,
            day = if (req.clearDay) null else req.day ?: queued.day, clearDay = req.clearDay || (req.day == null && queued.clearDay),
            min = req.min ?: queued.min, archived = req.archived ?: queued.archived, deleted = req.deleted ?: queued.deleted,
            tag = req.tag ?: queued.tag, color = req.color ?: queued.color,
        )))
    }

    /** Se arquivada, desarquiva; ao mudar de dia também desmarca done. */
    private fun backFromDone(t: TaskDto, changed: Boolean) =
        if (!t.archived) t else t.copy(done = if (changed) false else t.done, archived = false, archivedAt = null)

    fun toggleDone(task: TaskDto) = updateTask(task.id, UpdateTaskRequest(done = !task.done)) { t ->
        t.copy(done = !task.done).let { if (task.done) backFromDone(it, false) else it }
    }
    fun setTitle(task: TaskDto, title: String) = updateTask(task.id, UpdateTaskRequest(title = title)) { it.copy(title = title) }
    fun moveToDay(task: TaskDto, day: Int?) {
        if (day == null) updateTask(task.id, UpdateTaskRequest(clearDay = true)) {
            // Unscheduling always counts as a day change, so an archived task also loses done.
            it.copy(day = null).let { x -> backFromDone(x, true) }
        } else updateTask(task.id, UpdateTaskRequest(day = day)) { t -> t.copy(day = day).let { backFromDone(it, t.day != day) } }
    }
    /** Define o dia e, se dado, o min. */
    fun schedule(task: TaskDto, day: Int, min: Int?) = updateTask(task.id, UpdateTaskRequest(day = day, min = min)) {
        // A null min keeps the current duration. Done is cleared when the task was unscheduled or
        // moves to another day.
        it.copy(day = day, min = min ?: it.min).let { x -> backFromDone(x, it.day == null || it.day != day) }
    }
    fun setTag(task: TaskDto, tag: String, color: String) =
        updateTask(task.id, UpdateTaskRequest(tag = tag, color = color)) { it.copy(tag = tag, color = color, customColor = true) }
    /** Define done = !finished; com finished também desarquiva. */
    fun setFinished(task: TaskDto, finished: Boolean) =
        updateTask(task.id, UpdateTaskRequest(done = !finished, archived = if (finished) false else null)) {
            it.copy(done = !finished, archived = if (finished) false else it.archived)
        }
    fun setArchived(task: TaskDto, archived: Boolean) =
        updateTask(task.id, UpdateTaskRequest(archived = archived)) { it.copy(archived = archived) }
    fun setDeletedFlag(task: TaskDto, deleted: Boolean) =
        updateTask(task.id, UpdateTaskRequest(deleted = deleted)) { it.copy(deleted = deleted) }
    fun setDimension(task: TaskDto, dimension: String) {
        // Uses its own key, so a dimension change is queued apart from task.update ops for the
        // same id.
        PlannerStore.patch(task.id) { it.copy(dimension = dimension) }
        enqueue("task.dimension:${task.id}", "task.dimension", TaskDimensionOp(task.id, dimension))
    }

    // ---------- tarefas: criar / excluir ----------
    /** Cria uma tarefa: já aparece no app (UUID gerado no cliente) e vai ao backend via fila. */
    fun createTask(title: String, tag: String, color: String = "#7B838F",
                   day: Int? = null, min: Int = NO_TIME): TaskDto {
        // The id is made on the client, so later updates and deletes can use it before the create
        // reaches the server.
        val t = TaskDto(id = UUID.randomUUID().toString(), title = title, tag = tag, color = color,
            day = day, done = false, min = min)
        PlannerStore.add(t)
        enqueue("task.create:${t.id}", "task.create",
            CreateTaskRequest(id = t.id, title = title, tag = tag, color = color, day = day, min = min))
        return t
    }

    /**
     * Exclui. `series=true` envia scope "series" p/ excluir a série no servidor;
     * `series=false` exclui só esta ocorrência.
     */
    fun deleteTask(task: TaskDto, series: Boolean = false) {
        PlannerStore.remove(task.id)
        // descarta ops pendentes desta task (não criar+deletar / atualizar algo já apagado)
        Outbox.removeKeys("task.create:${task.id}", "task.update:${task.id}", "task.dimension:${task.id}")
        enqueue("task.delete:${task.id}", "task.delete", TaskDeleteOp(task.id, if (series) "series" else null))
    }

    // ---------- hábitos ----------
    fun setHabitState(day: Int, habitId: String, done: Boolean, count: Int) {
        // key por (hábito, dia): estados de dias/hábitos distintos ficam separados na fila; só
        // re-taps no MESMO hábito no MESMO dia fundem (last-write).
        enqueue("habit.state:$habitId:$day", "habit.state", SetHabitStateRequest(day, habitId, done, count))
    }
}
