import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * One local server for the whole test run: `planb.api` points the real ApiClient at it before the
 * client is first used. Each test sets [reply] and reads the requests it got from [requests].
 */
object TestServer {
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Volatile because tests set it while the server's own thread reads it; until reset, every
     * call gets 404.
     */
    @Volatile var reply: (RecordedRequest) -> MockResponse = { MockResponse().setResponseCode(404) }
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // The request is recorded before reply runs, so it is listed even when reply throws.
            override fun dispatch(request: RecordedRequest): MockResponse { requests += request; return reply(request) }
        }
        start()
    }
    init { System.setProperty("planb.api", server.url("/").toString()) }

    /** Starts a test: no requests seen yet, and every call answered by [reply]. */
    fun reset(reply: (RecordedRequest) -> MockResponse) { requests.clear(); this.reply = reply }

    fun json(body: String, code: Int = 200): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)
}
