package planb

import java.io.File
import java.util.Base64

/**
 * Saved login credentials, kept in the "creds" file of the Plan B directory
 * and made readable by the owner only.
 *
 * Stored lightly scrambled (XOR with a fixed mask, then Base64) rather than
 * plaintext so a casual glance at the file doesn't expose them: it is
 * obfuscation, not protection (anyone with access to the file could reverse it).
 */
object CredStore {
    private val dir = planbDir
    private val file = File(dir, "creds")

    var email = ""
        private set
    var password = ""
        private set

    val remembered get() = email.isNotBlank() && password.isNotBlank()

    private const val MASK = "plnb-local-only"

    private fun scramble(v: String): String {
        val src = v.toByteArray()
        val key = MASK.toByteArray()
        // The mask repeats over the input, e.g. byte 20 uses mask byte 20 % 15 = 5.
        return Base64.getEncoder().encodeToString(ByteArray(src.size) { i -> (src[i].toInt() xor key[i % key.size].toInt()).toByte() })
    }

    /**
     * Bad Base64 yields an empty string instead of throwing, so a damaged file loads as unsaved.
     */
    private fun unscramble(v: String): String = runCatching {
        val src = Base64.getDecoder().decode(v)
        val key = MASK.toByteArray()
        String(ByteArray(src.size) { i -> (src[i].toInt() xor key[i % key.size].toInt()).toByte() })
    }.getOrDefault("")

    init { load() }

    private fun load() {
        if (!file.exists()) return
        val lines = file.readLines()
        email = lines.getOrNull(0)?.let(::unscramble).orEmpty()
        password = lines.getOrNull(1)?.let(::unscramble).orEmpty()
    }

    fun save(e: String, p: String) {
        email = e
        password = p
        // Base64 output has no newlines, so load can split email and password by line.
        file.writeText("${scramble(e)}\n${scramble(p)}")
        // Clears read access for everyone, then restores it for the owner only.
        runCatching { file.setReadable(false, false); file.setReadable(true, true) }
    }

    fun clear() {
        email = ""; password = ""
        file.delete()
    }
}
