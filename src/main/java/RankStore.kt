import java.io.File
import planb.planbDir

object RankStore {
    private val dir = planbDir
    private val file = File(dir, "rank_seen")
    // Zuletzt gesehener Rang; -1, wenn nichts lesbar ist
    fun seen(): Int = runCatching { file.readText().trim().toInt() }.getOrDefault(-1)
    /**
     * Write errors are swallowed; seen() then keeps returning the old value.
     */
    fun setSeen(v: Int) { runCatching { file.writeText(v.toString()) } }
}
