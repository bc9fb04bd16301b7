import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import java.util.prefs.Preferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Windows Hello prompt through a bundled PowerShell helper script.
 *
 *  - Unavailable on non-Windows systems.
 *  - Unavailable if the helper script can't be extracted or its "check" mode
 *    doesn't exit with 0.
 */
internal object WindowsHello {

    /**
     * A missing os.name becomes "" and counts as non-Windows.
     */
    private val isWindows = (System.getProperty("os.name") ?: "").startsWith("Windows", ignoreCase = true)

    sealed interface Result {
        data object Ok : Result
        data object Cancelled : Result
        data class Failed(val message: String) : Result
    }

    /** Preference key on the per-user settings node. */
    private const val PREF_KEY = "biometric_lock"
    private val prefs = Preferences.userRoot().node("ru/impeltech/planb")

    /**
     * Lazy, so the "check" run happens at most once per process. A missing helper, a thrown error
     * or any non-zero exit all count as unavailable.
     */
    val available: Boolean by lazy {
        val h = helper ?: return@lazy false
        runCatching { run(h, "check", null).first == 0 }.getOrDefault(false)
    }

    /** Gate the window? Default ON whenever Hello actually works here. */
    fun enabled(): Boolean = available && prefs.getBoolean(PREF_KEY, true)

    /**
     * Only stores the choice. enabled() still returns false while Hello is unavailable.
     */
    fun setEnabled(on: Boolean) = prefs.putBoolean(PREF_KEY, on)

    /**
     * Show the Windows Hello prompt and report the outcome.
     * Helper exit codes: 0 = success, 2 = cancelled, 3 = Hello not set up,
     * anything else = failure described by the helper's stderr.
     */
    suspend fun authenticate(reason: String = "открыть Plan B"): Result =
        withContext(Dispatchers.IO) {
            // Reached on non-Windows systems too, since the helper is null there.
            val script = helper ?: return@withContext Result.Failed("Windows Hello недоступен в этой сборке")
            runCatching { run(script, "verify", reason) }.fold(
                onSuccess = { (code, stderr) ->
                    when (code) {
                        0 -> Result.Ok
                        2 -> Result.Cancelled
                        3 -> Result.Failed("Windows Hello не настроен — откройте «Параметры → Учётные записи → Варианты входа»")
                        else -> Result.Failed(stderr.ifBlank { "Подтвердить не удалось" })
                    }
                },
                onFailure = { Result.Failed(it.message ?: "Не удалось спросить Windows Hello") }
            )
        }

    /** The helper script, copied from resources into the temp directory. */
    private val helper: File? by lazy {
        if (!isWindows) return@lazy null
        runCatching {
            // Returns null from the lazy block when the resource is absent, so every caller sees
            // the helper as unavailable.
            val ins = WindowsHello::class.java.getResourceAsStream("/windows/plnb-hello.ps1")
                ?: return@lazy null
            // Fixed name in the temp directory. Each process overwrites the previous copy.
            val f = File(System.getProperty("java.io.tmpdir"), "plnb-hello.ps1")
            ins.use { Files.copy(it, f.toPath(), StandardCopyOption.REPLACE_EXISTING) }
            f
        }.getOrNull()
    }

    /**
     * Run the helper. `reason` is passed base64-encoded as UTF-8.
     * Returns the exit code and the trimmed stderr output.
     */
    private fun run(script: File, mode: String, reason: String?): Pair<Int, String> {
        val args = buildList {
            add("powershell.exe")
            add("-NoProfile")
            add("-ExecutionPolicy"); add("Bypass")
            add("-WindowStyle"); add("Hidden")
            add("-File"); add(script.absolutePath)
            add("-Mode"); add(mode)
            if (reason != null) {
                add("-ReasonB64")
                // Base64 keeps a non-ASCII reason, such as the Cyrillic default, intact through
                // command-line quoting. The script decodes it as UTF-8.
                add(java.util.Base64.getEncoder().encodeToString(reason.toByteArray(Charsets.UTF_8)))
            }
        }
        val proc = ProcessBuilder(args).start()
        // The whole stderr is read before waiting, so the 60-second limit only starts once the
        // helper closes stderr.
        val err = proc.errorStream.bufferedReader(Charsets.UTF_8).readText().trim()
        if (!proc.waitFor(60, TimeUnit.SECONDS)) {
            proc.destroyForcibly()
            // Code 1 is none of 0, 2 or 3, so authenticate reports a timeout as Failed with this
            // message.
            return 1 to "Ответа от Windows Hello не дождались"
        }
        return proc.exitValue() to err
    }
}
