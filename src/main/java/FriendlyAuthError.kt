import planb.str
import retrofit2.HttpException

/**
 * The server's own "error" text for a failed request; without one, an HTTP failure names its
 * status code and anything else counts as no connection to the server.
 */
internal fun friendlyAuthError(e: Throwable): String =
    serverMessage(e) ?: if (e is HttpException) str("oshibka_servera").format(e.code()) else str("net_svyazi_s_serverom")
