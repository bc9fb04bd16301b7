import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.Desktop
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.util.concurrent.TimeUnit
import planb.planbDir

/**
 * Ссылки `plnb://n/<token>`.
 *
 * Приложение регистрирует себя обработчиком `plnb://`: Desktop.APP_OPEN_URI на macOS,
 * HKCU-ключ реестра на Windows (без admin). Второй экземпляр передаёт токен уже
 * запущенному через файл-мейлбокс.
 */
object DeepLink {
    private const val SCHEME = "plnb"
    private val dir = planbDir
    private val mailbox = File(dir, "deeplink")
    private val lockFile = File(dir, "instance.lock")
    /**
     * If os.name is missing, the empty string matches neither platform, so no handler is
     * registered.
     */
    private val isWindows = (System.getProperty("os.name") ?: "").startsWith("Windows", ignoreCase = true)
    private val isMac = (System.getProperty("os.name") ?: "").contains("Mac", ignoreCase = true)

    /** Токен ожидающего импорта `plnb://n/<token>`, или null. */
    var pendingToken: String? by mutableStateOf(null)
        private set

    fun consume() { pendingToken = null }

    private fun tokenOf(raw: String): String? {
        val s = raw.trim()
        if (!s.startsWith("$SCHEME://", ignoreCase = true)) return null
        val host = s.substringAfter("://").trim('/')
        // Принимаем только `plnb://n/<token>`; query и fragment отбрасываются
        if (!host.startsWith("n/")) return null
        return host.removePrefix("n/").substringBefore('?').substringBefore('#')
            .takeIf { it.isNotBlank() && it.all { c -> c.isLetterOrDigit() } }
    }

    // Держим ссылку на lock, пока процесс жив.
    private var lock: FileLock? = null

    // Single-instance через FileLock; при ошибке считаем, что экземпляр один.
    private fun claimSingleInstance(): Boolean = runCatching {
        // tryLock returns null while another process holds the lock. The field keeps the lock for
        // the life of the process.
        val channel = RandomAccessFile(lockFile, "rw").channel
        lock = channel.tryLock()
        if (lock == null) channel.close()
        lock != null
    }.getOrDefault(true)

    /**
     * Если уже запущен другой экземпляр — передаёт ему токен через мейлбокс (если он есть)
     * и возвращает false. Иначе регистрирует обработчик ссылок (macOS/Windows) и
     * возвращает true.
     */
    fun start(args: Array<String>): Boolean {
        // Args are parsed before taking the lock so that a second instance can still forward its
        // token.
        val argToken = args.firstNotNullOfOrNull { tokenOf(it) }
        val alone = claimSingleInstance()
        if (!alone) {
            // A failed mailbox write is ignored, so the token is dropped while this instance still
            // reports false.
            if (argToken != null) runCatching { mailbox.writeText(argToken) }
            return false
        }
        if (argToken != null) pendingToken = argToken
        // macOS — через Desktop.setOpenURIHandler, Windows — через реестр.
        if (isMac) registerMacHandler()
        if (isWindows) runCatching { registerWindowsScheme() }
        return true
    }

    /** Забирает токен, оставленный в мейлбоксе другим экземпляром. */
    fun pickUpFromMailbox() {
        if (!mailbox.exists()) return
        val t = runCatching { mailbox.readText().trim() }.getOrNull()
        // The file is deleted even when reading failed, so an unreadable mailbox is not picked up
        // again. A blank token leaves pendingToken unchanged.
        runCatching { mailbox.delete() }
        if (!t.isNullOrBlank()) pendingToken = t
    }

    private fun registerMacHandler() {
        runCatching {
            val d = Desktop.getDesktop()
            if (d.isSupported(Desktop.Action.APP_OPEN_URI)) {
                d.setOpenURIHandler { e -> tokenOf(e.uri.toString())?.let { pendingToken = it } }
            }
        }
    }

    /**
     * Регистрация app-а на обработку `plnb://` в HKCU (без admin). Ключ перезаписывается,
     * только если текущая команда не содержит путь к лаунчеру.
     */
    private fun registerWindowsScheme() {
        val exe = launcherPath() ?: return
        val key = """HKCU\Software\Classes\plnb\shell\open\command"""
        val current = runCatching {
            val p = ProcessBuilder("reg", "query", key, "/ve").redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            p.waitFor(5, TimeUnit.SECONDS)
            out
        }.getOrDefault("")
        // A failed or empty query gives "", which forces re-registration. The comparison ignores
        // case, as Windows paths do.
        if (current.contains(exe, ignoreCase = true)) return
        // Backslashes and quotes are escaped for .reg string syntax: C:\App\x.exe becomes
        // C:\\App\\x.exe.
        val esc = exe.replace("\\", "\\\\").replace("\"", "\\\"")
        val reg = buildString {
            append("Windows Registry Editor Version 5.00\r\n\r\n")
            append("[HKEY_CURRENT_USER\\Software\\Classes\\plnb]\r\n")
            append("@=\"URL:Plan B\"\r\n")
            append("\"URL Protocol\"=\"\"\r\n\r\n")
            append("[HKEY_CURRENT_USER\\Software\\Classes\\plnb\\shell\\open\\command]\r\n")
            // This writes the default value "C:\App\x.exe" "%1", where %1 receives the clicked
            // URI.
            append("@=\"\\\"$esc\\\" \\\"%1\\\"\"\r\n")
        }
        runCatching {
            val f = File(dir, "plnb-scheme.reg")
            // .reg-файл пишется в UTF-16LE с BOM.
            f.writeBytes(byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + reg.toByteArray(Charsets.UTF_16LE))
            ProcessBuilder("reg", "import", f.absolutePath).redirectErrorStream(true).start()
                .waitFor(10, TimeUnit.SECONDS)
            // The file is removed once import finishes or the 10-second wait ends. If an earlier
            // step throws, the file stays.
            f.delete()
        }
    }

    /** Путь к запускаемому EXE/jpackage (прокинут через system property в jpackage-сборке). */
    private fun launcherPath(): String? {
        return System.getProperty("jpackage.app-path")?.takeIf { it.isNotBlank() }
    }
}
