/*
 * Covers sign-in through submitAuth, the token refresh ApiClient makes after a 401, and the
 * deep-link handling of a single running instance. signedOut runs before and after each test. It
 * resets TestServer to 404s and clears TokenStore, CredStore and Session.expired, so tokens and
 * credentials do not carry over between tests. Form holds the sign-in states and counts the
 * success callback in authed. The deep-link test starts a second JVM on MainKt, and that JVM hands
 * its token over through the mailbox.
 */
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import planb.ApiClient
import planb.CredStore
import planb.Session
import planb.TokenStore
import planb.str
import retrofit2.HttpException

/** The start: sign-in, the refresh authenticator, and one instance with its deep links. */
class StartTest {
    /**
     * Reused both as the /me reply and inside each auth reply.
     */
    private val user = """{"id":"u1","email":"a@b.c","display_name":"Ann","created_at":"2026-01-01T00:00:00Z"}"""
    private fun auth(access: String, refresh: String) =
        """{"access_token":"$access","refresh_token":"$refresh","user":$user}"""

    // TestServer first: it points planb.api at itself before the app's files read it.
    @BeforeTest @AfterTest fun signedOut() {
        // Any call a test does not expect gets a 404.
        TestServer.reset { MockResponse().setResponseCode(404) }
        TokenStore.clear(); CredStore.clear(); Session.expired = false
    }

    /** The sign-in form's states, submitted the way SignInScreen does. */
    private class Form(login: Boolean, remember: Boolean) {
        val isLogin = mutableStateOf(login)
        val email = mutableStateOf(" a@b.c ")
        val password = mutableStateOf("pw1")
        val name = mutableStateOf(" Ann ")
        val rememberMe = mutableStateOf(remember)
        val error = mutableStateOf("")
        /**
         * Starts true so that the tests see submit clear it.
         */
        val loading = mutableStateOf(true)
        /**
         * Counts calls of the success callback.
         */
        var authed = 0
        suspend fun submit() = submitAuth({ authed++ }, isLogin, email, password, name, rememberMe, error, loading)
    }

    @Test fun signInSavesTheTokensAndWithRememberMeTheCredentials() = runBlocking {
        // Every request gets the tokens acc1 and ref1.
        TestServer.reset { TestServer.json(auth("acc1", "ref1")) }
        val f = Form(login = true, remember = true)
        f.submit()
        val req = TestServer.requests.single()
        assertEquals("/api/auth/login", req.path)
        // The login body holds only the trimmed email and the password.
        assertEquals("""{"email":"a@b.c","password":"pw1"}""", req.body.readUtf8())
        assertEquals(1, f.authed); assertEquals("", f.error.value); assertFalse(f.loading.value)
        // Loads the stored tokens again before the check.
        TokenStore.reload()
        assertEquals("acc1" to "ref1", TokenStore.access to TokenStore.refresh)
        assertEquals("a@b.c" to "pw1", CredStore.email to CredStore.password)

        // Registering without remember me: the name goes along, the remembered credentials go.
        TestServer.reset { TestServer.json(auth("acc2", "ref2")) }
        val r = Form(login = false, remember = false)
        r.submit()
        val reg = TestServer.requests.single()
        assertEquals("/api/auth/register", reg.path)
        // Registering sends the trimmed name as display_name.
        assertTrue(reg.body.readUtf8().contains("\"display_name\":\"Ann\""))
        assertEquals(1, r.authed)
        assertEquals("acc2", TokenStore.access)
        // Without remember me, the credentials saved in the first step are cleared.
        assertFalse(CredStore.remembered)
    }

    @Test fun failedSignInShowsAReadableMessageAndSavesNothing() = runBlocking {
        TestServer.reset { TestServer.json("""{"error":"Wrong email or password"}""", 401) }
        val f = Form(login = true, remember = true)
        f.submit()
        // Without a refresh token the 401 is not retried.
        assertEquals(1, TestServer.requests.size)
        assertEquals("Wrong email or password", f.error.value)
        assertEquals(0, f.authed); assertFalse(f.loading.value)
        // Neither tokens nor credentials were stored.
        assertNull(TokenStore.access); assertFalse(CredStore.remembered)
        // No "auth" file was written under planbDir.
        assertFalse(File(planb.planbDir, "auth").exists())

        // No "error" text: the status code; no answer at all: no connection.
        TestServer.reset { MockResponse().setResponseCode(500) }
        // A bare 500 shows the server-error text with the code.
        f.submit()
        assertEquals(str("oshibka_servera").format(500), f.error.value)
        // The connection drops before any answer, which gives the no-connection message.
        TestServer.reset { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }
        f.submit()
        assertEquals(str("net_svyazi_s_serverom"), f.error.value)
        assertEquals(0, f.authed)
        assertNull(TokenStore.access)
    }

    @Test fun a401IsRetriedOnceWithTheRefreshedToken() = runBlocking {
        TokenStore.save("old", "r1")
        TestServer.reset { req ->
            when {
                req.path == "/api/auth/refresh" -> TestServer.json(auth("new", "r2"))
                // Only the refreshed bearer token gets the user; everything else gets 401.
                req.getHeader("Authorization") == "Bearer new" -> TestServer.json(user)
                else -> TestServer.json("""{"error":"token expired"}""", 401)
            }
        }
        assertEquals("Ann", ApiClient.api.me().displayName)
        // /me fails, the refresh runs, and /me is retried once.
        assertEquals(listOf("/api/auth/me", "/api/auth/refresh", "/api/auth/me"), TestServer.requests.map { it.path })
        // The refresh sends the stored refresh token.
        assertEquals("""{"refresh_token":"r1"}""", TestServer.requests[1].body.readUtf8())
        assertEquals("new" to "r2", TokenStore.access to TokenStore.refresh)
        assertFalse(Session.expired)
    }

    @Test fun aRefusedRefreshClearsTheTokensAndExpiresTheSession() = runBlocking {
        TokenStore.save("old", "r1")
        TestServer.reset { TestServer.json("""{"error":"token expired"}""", 401) }
        // The refresh itself gets 401, so the caller sees the original 401 and no further retry
        // follows.
        assertEquals(401, assertFailsWith<HttpException> { ApiClient.api.me() }.code())
        assertEquals(listOf("/api/auth/me", "/api/auth/refresh"), TestServer.requests.map { it.path })
        assertTrue(Session.expired)
        TokenStore.reload()
        // The stored tokens were wiped, not just the ones in memory.
        assertNull(TokenStore.access); assertNull(TokenStore.refresh)
    }

    @Test fun deepLinksAreParsedAndASecondStartHandsItsTokenOver() {
        // Clears any token left pending.
        DeepLink.consume()
        // This JVM takes the instance lock and keeps the link's token.
        assertTrue(DeepLink.start(arrayOf("--flag", "PLNB://n/Tok9?x=1#top")))
        // Extra flags are skipped, the scheme matches in any case, and the query and fragment are
        // dropped from the token.
        assertEquals("Tok9", DeepLink.pendingToken)
        // Each is refused: the wrong host, an empty token, a hyphen in the token, and another
        // scheme.
        for (bad in listOf("plnb://x/abc", "plnb://n/", "plnb://n/ab-c", "https://n/abc")) {
            DeepLink.consume()
            DeepLink.start(arrayOf(bad))
            assertNull(DeepLink.pendingToken, bad)
        }

        // A second start of the app leaves its token in the mailbox and ends without a window.
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The same class path and user.home, so the child sees this JVM's lock and mailbox. It
        // runs headless.
        val second = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
            "-Duser.home=" + System.getProperty("user.home"), "-Djava.awt.headless=true",
            "MainKt", "plnb://n/fromSecond").redirectErrorStream(true).start()
        assertTrue(second.waitFor(60, TimeUnit.SECONDS))
        // The child must exit with 0. Its output becomes the failure message.
        assertEquals(0, second.exitValue(), second.inputStream.bufferedReader().readText())
        DeepLink.pickUpFromMailbox()
        assertEquals("fromSecond", DeepLink.pendingToken)
        DeepLink.consume()
        DeepLink.pickUpFromMailbox()
        // After the first pickup, the mailbox holds nothing more to pick up.
        assertNull(DeepLink.pendingToken)
    }
}
