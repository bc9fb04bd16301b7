/*
 * Runs a self-update for the Windows desktop build and exposes its progress through the observable
 * `stage` property. `check` asks the server once for the latest Windows version and, if it
 * compares newer by dotted numeric segments, moves `stage` to `Offer`. From there a caller runs
 * `install` or `dismiss`. `install` downloads the package while updating `Downloading` progress,
 * then writes and starts a PowerShell script that waits for this process to end, installs silently
 * and relaunches the app, and exits the JVM. Any download or hand-off failure sets `Failed`
 * instead of exiting.
 */
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import planb.ApiClient
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.system.exitProcess

/**
 * Самообновление приложения: сравнить версии, предложить, скачать MSI-пакет, поставить и перезапустить.
 *
 * Версия текущей сборки берётся из системного свойства `planb.version`.
 */
object DesktopUpdate {

    /** Текущая версия приложения; если она пустая, проверку пропускаем. */
    val current: String = System.getProperty("planb.version").orEmpty()

    /**
     * `Downloading.progress` is a fraction from 0 to 1, or -1 while the total size is unknown.
     */
    sealed interface Stage {
        data object Idle : Stage
        data class Offer(val version: String, val url: String, val notes: String) : Stage
        data class Downloading(val progress: Float) : Stage
        data object Installing : Stage
        data object Failed : Stage
    }

    /**
     * Backed by Compose state, so readers recompose when it changes; it is written both from IO
     * threads and from the caller of `install`.
     */
    var stage: Stage by mutableStateOf<Stage>(Stage.Idle)
        private set

    /**
     * Set on the first real check and never reset, so a failed request or a dismissed offer is not
     * retried in the same process.
     */
    private var asked = false

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; the scope itself is never
     * cancelled.
     */
    private val io = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Разовая проверка наличия новой версии — тихая, ошибки проглатываем. */
    fun check() {
        if (asked || current.isBlank() || stage !is Stage.Idle) return
        asked = true
        io.launch {
            // Request or parse errors are swallowed by `runCatching`, and the stage stays `Idle`.
            runCatching { ApiClient.api.desktopVersion("windows") }.onSuccess { remote ->
                if (remote.version.isNotBlank() && newer(remote.version, current)) {
                    stage = Stage.Offer(remote.version, remote.url, remote.notes)
                }
            }
        }
    }

    fun dismiss() { stage = Stage.Idle }

    /** Число вида «1.4.2» больше другого? Сравниваем по сегментам. */
    fun newer(remote: String, local: String): Boolean {
        // Keeps only the digits of each segment and uses 0 for a segment with none, so
        // "1.4.2-beta" gives [1, 4, 2] and "v1.10" gives [1, 10].
        fun parts(v: String) = v.trim().split(".").map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        val r = parts(remote); val l = parts(local)
        // Missing segments count as 0, so "1.4" against "1.4.0" returns false, while "1.10"
        // against "1.9" returns true because 10 > 9.
        for (i in 0 until maxOf(r.size, l.size)) {
            val rv = r.getOrElse(i) { 0 }; val lv = l.getOrElse(i) { 0 }
            if (rv != lv) return rv > lv
        }
        return false
    }

    /** Скачать MSI и запустить его, затем выйти, чтобы тихая установка могла заменить файлы. */
    suspend fun install(url: String, version: String) {
        stage = Stage.Downloading(-1f)
        // On a failed download, `getOrElse` sets `Failed` and returns from `install`.
        val msi = runCatching { withContext(Dispatchers.IO) { download(url, version) } }.getOrElse { stage = Stage.Failed; return }
        stage = Stage.Installing
        // Only starts the script without waiting for it; the exit below happens only if the start
        // succeeded.
        runCatching { withContext(Dispatchers.IO) { handOff(msi) } }
            .onFailure { stage = Stage.Failed; return }
        // Exiting lets the script's wait loop see this pid disappear so the installer can replace
        // files.
        exitProcess(0)
    }

    private fun download(url: String, version: String): File {
        // The name depends only on the version, so a repeated download overwrites the same file.
        val msi = File(System.getProperty("java.io.tmpdir"), "PlanB-$version.msi")
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 20_000; conn.readTimeout = 60_000; conn.instanceFollowRedirects = true
        conn.inputStream.use { input ->
            val total = conn.contentLengthLong
            FileOutputStream(msi).use { out ->
                val buf = ByteArray(64 * 1024); var done = 0L; var n: Int
                while (input.read(buf).also { n = it } >= 0) {
                    out.write(buf, 0, n); done += n
                    // With a known length, 32 MB done of 64 MB gives 0.5; when the server sends no
                    // length, progress stays -1.
                    stage = Stage.Downloading(if (total > 0) (done.toDouble() / total).toFloat() else -1f)
                }
            }
        }
        // Файл меньше 8 МБ считаем оборванной загрузкой.
        if (msi.length() < 8L * 1024 * 1024) error("пакет недокачан: ${msi.length()} байт")
        return msi
    }

    /**
     * Ставит обновление, когда это приложение уже закрылось. Пишет в `%TEMP%` PowerShell-скрипт
     * (UTF-8 с BOM) и запускает его отдельным процессом: скрипт ждёт выхода приложения, тихо
     * ставит MSI через `msiexec`, перезапускает приложение, убирает за собой и ведёт лог в `%TEMP%`.
     */
    private fun handOff(msi: File) {
        // Empty when not started through the packaged launcher; the script then falls back to the
        // LOCALAPPDATA path.
        val exe = System.getProperty("jpackage.app-path").orEmpty()
        val pid = ProcessHandle.current().pid()
        val script = File(System.getProperty("java.io.tmpdir"), "planb_update.ps1")
        val text = buildString {
            appendLine("\$ErrorActionPreference = 'Continue'")
            appendLine("\$log = Join-Path \$env:TEMP 'planb_update.log'")
            appendLine("function Note(\$m) { Add-Content -LiteralPath \$log -Value ((Get-Date -Format 'HH:mm:ss') + '  ' + \$m) -Encoding UTF8 }")
            appendLine("\$msi = ${ps(msi.absolutePath)}")
            appendLine("\$app = ${ps(exe)}")
            appendLine("Note ('ждём выхода приложения, pid $pid')")
            // The pid is written into the script as a literal and polled every 500 ms.
            appendLine("while (Get-Process -Id $pid -ErrorAction SilentlyContinue) { Start-Sleep -Milliseconds 500 }")
            appendLine("Note ('ставим ' + \$msi)")
            // The MSI path is wrapped in double quotes so spaces survive; `-Wait` holds the
            // relaunch until msiexec finishes.
            appendLine("\$r = Start-Process 'msiexec.exe' -ArgumentList '/i', ('\"' + \$msi + '\"'), '/qn', '/norestart' -Wait -PassThru")
            appendLine("Note ('msiexec вернул ' + \$r.ExitCode)")
            appendLine("if (-not (Test-Path -LiteralPath \$app)) { \$app = Join-Path \$env:LOCALAPPDATA 'PlanB\\PlanB.exe' }")
            appendLine("if (Test-Path -LiteralPath \$app) { Note ('запускаем ' + \$app); Start-Process -FilePath \$app } else { Note ('не нашли ' + \$app) }")
            appendLine("Remove-Item -LiteralPath \$msi -Force -ErrorAction SilentlyContinue")
            // The script deletes itself after deleting the package.
            appendLine("Remove-Item -LiteralPath \$PSCommandPath -Force -ErrorAction SilentlyContinue")
        }
        // BOM, чтобы PowerShell прочитал скрипт как UTF-8.
        script.writeBytes(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + text.toByteArray(Charsets.UTF_8))
        ProcessBuilder(
            "powershell", "-NoProfile", "-ExecutionPolicy", "Bypass", "-WindowStyle", "Hidden",
            "-File", script.absolutePath,
        ).start()
    }

    /** Одинарная кавычка экранируется удвоением. */
    private fun ps(v: String): String = "'" + v.replace("'", "''") + "'"
}
