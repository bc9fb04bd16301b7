/*
 * Builds the app's single Retrofit `Api` on an OkHttp client that adds a bearer token, language
 * and client headers to every request, and answers 401 responses by refreshing tokens.
 * Interceptors run in the order they are added, so the auth headers go on first. The authenticator
 * runs one thread at a time on `refreshLock`, so calls that fail together with the same stale
 * token trigger only one refresh. Calls that wait simply retry with the newer token. `TokenStore`
 * and `Session` are the shared state read and written here.
 */
package planb

import com.google.gson.Gson
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object ApiClient {
    private val authInterceptor = Interceptor { chain ->
        val b = chain.request().newBuilder()
        // The token is read on every request, so a token saved by the authenticator applies to
        // later calls without rebuilding the client.
        TokenStore.access?.let { b.header("Authorization", "Bearer $it") }
        b.header("Accept-Language", I18n.lang.name.lowercase())
        chain.proceed(b.build())
    }

    private val refreshLock = Any()

    private val refreshAuthenticator = Authenticator { _, response ->
        val originalToken = response.request.header("Authorization")?.removePrefix("Bearer ")
        synchronized(refreshLock) {
            val current = TokenStore.access
            // If another thread has already replaced the token this request was sent with, skip
            // the refresh and retry with the current token.
            if (current.isNullOrBlank() || current == originalToken) {
                var count = 0; var r: okhttp3.Response? = response.priorResponse
                // Walks the `priorResponse` chain; once three earlier attempts exist, it returns
                // null instead of retrying forever.
                while (r != null) { count++; r = r.priorResponse }
                if (count >= 3) return@synchronized null
                val rt = TokenStore.refresh ?: return@synchronized null
                val body = """{"refresh_token":"$rt"}""".toRequestBody("application/json".toMediaType())
                val req = Request.Builder().url(API_BASE_URL + "api/auth/refresh").post(body).build()
                // The refresh goes through a new plain `OkHttpClient` with no interceptors or
                // authenticator, so it carries no bearer header and cannot re-enter this block.
                val resp = try { OkHttpClient().newCall(req).execute() } catch (e: Exception) { return@synchronized null }
                resp.use {
                    if (it.isSuccessful) {
                        val json = it.body?.string() ?: return@synchronized null
                        val auth = runCatching { Gson().fromJson(json, AuthResponse::class.java) }.getOrNull() ?: return@synchronized null
                        TokenStore.save(auth.accessToken, auth.refreshToken)
                        Session.expired = false
                        response.request.newBuilder().header("Authorization", "Bearer ${auth.accessToken}").build()
                    } else {
                        if (it.code == 401) {
                            TokenStore.reload()
                            // Reload first, then clear tokens and mark the session expired only if
                            // the stored refresh token is still the rejected one.
                            if (TokenStore.refresh == rt) { TokenStore.clear(); Session.expired = true }
                        }
                        null
                    }
                }
            } else {
                response.request.newBuilder().header("Authorization", "Bearer $current").build()
            }
        }
    }

    private val clientInterceptor = Interceptor { chain ->
        chain.proceed(
            chain.request().newBuilder()
                .header("X-Client-Platform", "macos")
                .header("X-Client-Version", System.getProperty("planb.version") ?: "")
                .build()
        )
    }

    private val client = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .addInterceptor(clientInterceptor)
        .authenticator(refreshAuthenticator)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    internal val api: Api = Retrofit.Builder()
        .baseUrl(API_BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(Api::class.java)
}
