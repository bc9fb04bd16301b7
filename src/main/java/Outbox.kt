import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import planb.planbDir

/** Офлайн-очередь операций, ожидающих отправки; хранится в outbox.json. */

object Outbox {
    /**
     * Gson needs the full generic type to rebuild a list of PendingOp instead of raw maps.
     */
    private val listType = object : TypeToken<List<PendingOp>>() {}.type
    var ops by mutableStateOf(listOf<PendingOp>())
        private set
    private val file get() = File(planbDir, "outbox.json")
    /** One write at a time, in the order the changes were made, so the file ends at the newest queue. */
    private val writer = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    fun restore() {
        // A missing file leaves the queue as it is; an unreadable or null result is ignored or
        // becomes an empty list.
        runCatching { if (file.exists()) ops = gson.fromJson(file.readText(), listType) ?: emptyList() }
    }

    // Видимое состояние меняется сразу, а файл пишется в фоне.
    @Synchronized private fun persist(list: List<PendingOp>) {
        ops = list
        // The list captured here is written as is, so later changes to ops cannot alter this
        // write.
        writer.launch { runCatching { file.writeText(gson.toJson(list)) } }
    }

    /**
     * Replaces any queued op with the same key, so only the newest op per key stays, at the end.
     */
    @Synchronized fun put(op: PendingOp) = persist(ops.filterNot { it.key == op.key } + op)
    /**
     * Matches on both key and at, so an op replaced by a newer one with the same key is not
     * removed.
     */
    @Synchronized fun done(op: PendingOp) = persist(ops.filterNot { it.key == op.key && it.at == op.at })
    @Synchronized fun failed(op: PendingOp) =
        persist(ops.map { if (it.key == op.key && it.at == op.at) it.copy(tries = it.tries + 1) else it })

    /** Убирает из очереди все операции с указанными ключами. */
    @Synchronized fun removeKeys(vararg keys: String) {
        val drop = keys.toSet()
        persist(ops.filterNot { it.key in drop })
    }
}
