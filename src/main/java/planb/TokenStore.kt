/*
 * Holds the access and refresh tokens in memory and mirrors them to an auth file, which is read
 * when the object first loads.
 */
package planb

import java.io.File

object TokenStore {
    private val dir = planbDir
    private val file = File(dir, "auth")

    var access: String? = null
        private set
    var refresh: String? = null
        private set

    init { load() }

    fun reload() = load()

    private fun load() {
        // With no file, reload leaves the in-memory tokens untouched.
        if (!file.exists()) return
        val lines = file.readLines()
        // Line one holds the access token and line two the refresh token; a missing or blank line
        // becomes null.
        access = lines.getOrNull(0)?.takeIf { it.isNotBlank() }
        refresh = lines.getOrNull(1)?.takeIf { it.isNotBlank() }
    }

    fun save(accessToken: String, refreshToken: String) {
        access = accessToken
        refresh = refreshToken
        file.writeText("$accessToken\n$refreshToken")
    }

    fun clear() {
        access = null
        refresh = null
        file.delete()
    }

    val isLoggedIn: Boolean get() = !access.isNullOrBlank()
}
