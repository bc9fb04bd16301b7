/*
 * Sends the chosen language's lowercase name to the server and ignores any failure.
 */
import kotlin.collections.mapOf
import planb.ApiClient
import planb.Lang

internal suspend fun setLang(lang: Lang) {
    runCatching { ApiClient.api.setLang(mapOf("lang" to lang.name.lowercase())) }
}
