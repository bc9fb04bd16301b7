import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

import planb.HabitDto
import planb.TaskDto
import planb.planbDir

/** Store globale dello stato planner in memoria, persistito su snapshot.json. */
object PlannerStore {
    var tasks: List<TaskDto> by mutableStateOf(emptyList())
    var habits: List<HabitDto> by mutableStateOf(emptyList())
    var habitStates: Map<String, Map<String, Boolean>> by mutableStateOf(emptyMap())

    /**
     * A getter, so the path follows planbDir each time it is read.
     */
    private val snapshotFile: File get() = File(planbDir, "snapshot.json")

    private data class Snapshot(
        val tasks: List<TaskDto> = emptyList(),
        val habits: List<HabitDto> = emptyList(),
        val habitStates: Map<String, Map<String, Boolean>> = emptyMap(),
    )

    /** Carica l'ultimo snapshot salvato SOLO se lo stato è ancora vuoto
     *  (non sovrascrive mai dati già presenti). */
    fun restore() {
        runCatching {
            // This return leaves restore() entirely, not just the runCatching block.
            if (!snapshotFile.exists()) return
            // Empty or "null" JSON yields null from Gson and also ends without changes.
            val s = gson.fromJson(snapshotFile.readText(), Snapshot::class.java) ?: return
            // Each list is filled independently, so in-memory data already present is kept field
            // by field.
            if (tasks.isEmpty()) tasks = s.tasks
            if (habits.isEmpty()) habits = s.habits
            if (habitStates.isEmpty()) habitStates = s.habitStates
        }
    }

    /** Persiste lo stato su disco (write temp + rename). */
    fun save() {
        // Any I/O error is swallowed; the in-memory state stays authoritative.
        runCatching {
            val tmp = File(planbDir, "snapshot.tmp")
            tmp.writeText(gson.toJson(Snapshot(tasks, habits, habitStates)))
            // The move replaces the old snapshot; if it fails, the old snapshot remains.
            Files.move(tmp.toPath(), snapshotFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /** sostituisce le task (dal server) + persistenza */
    @JvmName("replaceTasks") fun setTasks(list: List<TaskDto>) {
        tasks = list
        save()
    }

    /** sostituisce le abitudini (dal server) + persistenza */
    @JvmName("replaceHabits") fun setHabits(list: List<HabitDto>) {
        habits = list
        save()
    }

    /** sostituisce gli stati delle abitudini (dal server) + persistenza */
    @JvmName("replaceHabitStates") fun setHabitStates(states: Map<String, Map<String, Boolean>>) {
        habitStates = states
        save()
    }

    /** mutazione locale di una task (by id) + persistenza */
    fun patch(id: String, f: (TaskDto) -> TaskDto) {
        // Every task with a matching id is transformed; an unknown id changes nothing but still
        // saves.
        tasks = tasks.map { if (it.id == id) f(it) else it }
        save()
    }

    /** aggiunge una task in testa + persistenza */
    fun add(task: TaskDto) {
        // No duplicate-id check; adding an existing id keeps both entries.
        tasks = listOf(task) + tasks
        save()
    }

    /** rimuove una task (by id) + persistenza */
    fun remove(id: String) {
        tasks = tasks.filterNot { it.id == id }
        save()
    }
}
