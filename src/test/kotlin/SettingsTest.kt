/*
 * Exercises the settings handlers against TestServer: calendar sources, mail address rotation, the
 * Telegram link, subscription, holidays, language, batteries, dimension order and account
 * deletion. answer() picks each canned reply by HTTP method. seen() and body() then give the calls
 * in order and their bodies, which are compared whole. Handlers that take a scope run inside
 * coroutineScope so that their reloads finish first. The others are called straight from
 * runBlocking and are done when they return. Several tests also read the global objects the
 * handlers update, such as Holidays, UiPrefs and planbPrefs.
 */
import androidx.compose.runtime.mutableStateOf
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import planb.CalendarSourceDto
import planb.Lang
import planb.MailInfoDto
import planb.SubscriptionDto
import planb.TgBusinessDto
import planb.planbPrefs
import planb.str

/** The settings tab's jobs, through the handlers its views call, against the local server. */
class SettingsTest {
    /**
     * One "METHOD path" string per recorded request, in arrival order.
     */
    private fun seen() = TestServer.requests.map { "${it.method} ${it.path}" }
    /**
     * clone() leaves the recorded body unread, so the same body can be read more than once, as the
     * calendar test does.
     */
    private fun body(i: Int) = TestServer.requests[i].body.clone().readUtf8()
    /**
     * Replies depend only on the method. Any method not listed gets other, which by default is
     * "{}". Each answer() starts a fresh step: seen() afterwards lists only the new calls.
     */
    private fun answer(vararg byMethod: Pair<String, MockResponse>, other: MockResponse = TestServer.json("{}")) {
        val m = byMethod.toMap(); TestServer.reset { m[it.method] ?: other }
    }

    /**
     * The calendar list the reloads write into.
     */
    private val sources = mutableStateOf(emptyList<CalendarSourceDto>())
    private val calError = mutableStateOf("")
    private val loading = mutableStateOf(false)
    /**
     * Starts true so that the tests can see a handler clear it.
     */
    private val busy = mutableStateOf(true)
    /**
     * A one-source list with events_count 3, used as the reply to the reload GET.
     */
    private val list = TestServer.json("""[{"id":"c1","name":"Work","url":"http://h/c.ics","events_count":3}]""")

    @Test fun calendarAddClearsTheFormOnlyWhenTheServerAccepts() = runBlocking {
        // The four fields in order: url, name, login, password.
        val form = List(4) { mutableStateOf("") }
        // Refills the form before each call, so every round starts from the same filled form,
        // whatever the last round cleared.
        suspend fun add(scope: CoroutineScope) {
            listOf("http://h/c.ics", "Work", "me", "pw").forEachIndexed { i, v -> form[i].value = v }
            addCalendarSourceAndReload(form[0].value, form[1].value, form[2].value, form[3].value,
                form[0], form[1], form[2], form[3], calError, busy, scope, sources, loading)
        }
        // The POST is accepted, and the reload GET gets the list.
        answer("POST" to TestServer.json("""{"id":"c1"}"""), other = list)
        coroutineScope { add(this) }
        assertEquals(listOf("POST /api/calendar/sources", "GET /api/calendar/sources"), seen())
        // The credentials travel in the body under login and password.
        assertTrue(body(0).contains("\"login\":\"me\"") && body(0).contains("\"password\":\"pw\""))
        assertEquals(listOf("", "", "", ""), form.map { it.value })
        // The reload parsed events_count into eventsCount.
        assertEquals(3, sources.value.single().eventsCount)
        assertEquals("", calError.value)

        // A 400 with error text: that text is shown as it is, the form is kept and busy is
        // cleared.
        answer("POST" to TestServer.json("""{"error":"Not a calendar"}""", 400), other = list)
        coroutineScope { add(this) }
        assertEquals(listOf("http://h/c.ics", "Work", "me", "pw"), form.map { it.value })
        assertEquals("Not a calendar", calError.value)
        assertFalse(busy.value)

        // A 500 without error text falls back to the localized message.
        answer("POST" to TestServer.json("{}", 500), other = list)
        coroutineScope { add(this) }
        assertEquals(str("kalendar_ne_dobavili"), calError.value)
        assertEquals("http://h/c.ics", form[0].value)
    }

    @Test fun calendarDeleteReloadsTheListEvenWhenRefused() = runBlocking {
        // The DELETE is refused, yet the reload still runs, and its empty list replaces the one
        // source.
        answer("DELETE" to TestServer.json("{}", 500), other = TestServer.json("[]"))
        sources.value = listOf(CalendarSourceDto(id = "c1"))
        coroutineScope { deleteCalendarSourceAndReload(sources.value[0], this, sources, calError, loading) }
        assertEquals(listOf("DELETE /api/calendar/sources/c1", "GET /api/calendar/sources"), seen())
        assertTrue(sources.value.isEmpty())
    }

    @Test fun calendarSyncClearsBusyAndReloads() = runBlocking {
        // The sync reply's counts are not checked here; only the reload that follows matters.
        answer("POST" to TestServer.json("""{"events_count":3,"errors":[]}"""), other = list)
        coroutineScope { syncCalendarsAndReload(busy, this, sources, calError, loading) }
        assertEquals(listOf("POST /api/calendar/sync", "GET /api/calendar/sources"), seen())
        assertFalse(busy.value)
        assertEquals("Work", sources.value.single().name)
    }

    @Test fun mailRotateShowsTheErrorAndReloadsEitherWay() = runBlocking {
        val info = mutableStateOf<MailInfoDto?>(null)
        val error = mutableStateOf<String?>(null)
        // The rotation fails, but the GET still reloads the info, which keeps the old address.
        answer("POST" to TestServer.json("{}", 500), other = TestServer.json("""{"address":"old@x","senders":[]}"""))
        // MailRotation is built and invoked in one step.
        coroutineScope { MailRotation(error, this, info, loading)() }
        assertEquals(listOf("POST /api/mail/rotate", "GET /api/mail"), seen())
        assertEquals(str("ne_udalos_smenit_adres"), error.value)
        assertEquals("old@x", info.value?.address)

        error.value = null
        // This time the POST gets the default "{}", which counts as success and leaves error null.
        answer(other = TestServer.json("""{"address":"new@x","senders":[{"id":"s","address":"a@b"}]}"""))
        coroutineScope { MailRotation(error, this, info, loading)() }
        assertEquals(null, error.value)
        assertEquals("new@x", info.value?.address)
        assertFalse(loading.value)
    }

    @Test fun telegramConnectAsksForACodeOnlyWhenNotLinked() = runBlocking {
        System.setProperty("java.awt.headless", "true")
        var row: TgBusinessDto? = null
        // Only the generate-code path returns a code; every other call gets a state that is not
        // linked.
        TestServer.reset {
            if (it.path!!.endsWith("generate-code")) TestServer.json("""{"code":"123456","bot_username":"planb_bot"}""")
            else TestServer.json("""{"available":true,"linked":false,"consent":true,"paused":true}""")
        }
        // Not linked, so after saving consent the handler asks for a code.
        telegramRowConnect({ row = it }, busy, "planb_bot")
        assertEquals(listOf("POST /api/telegram/business", "POST /api/telegram/generate-code"), seen())
        // The consent save sends paused and consent as true.
        assertEquals("""{"paused":true,"consent":true}""", body(0))
        assertEquals(false, row?.linked)
        assertFalse(busy.value)

        // Once the server reports linked, no code is requested.
        answer(other = TestServer.json("""{"available":true,"linked":true,"consent":true}"""))
        telegramRowConnect({ row = it }, busy, "planb_bot")
        assertEquals(listOf("POST /api/telegram/business"), seen())
        assertEquals(true, row?.linked)
    }

    @Test fun telegramDisconnectReportsTheServersState() = runBlocking {
        var row: TgBusinessDto? = TgBusinessDto(linked = true, consent = true)
        // The DELETE is refused, and the other calls get a state with consent off.
        answer("DELETE" to TestServer.json("{}", 500), other = TestServer.json("""{"available":true,"linked":true,"consent":false}"""))
        telegramRowDisconnect({ row = it }, busy)
        // Consent off is posted first, then the disconnect, then the state is read back.
        assertEquals(listOf("POST /api/telegram/business", "DELETE /api/telegram/connect", "GET /api/telegram/business"), seen())
        assertEquals("""{"consent":false}""", body(0))
        // The row ends as the server's reply, not as the state it started with.
        assertEquals(TgBusinessDto(available = true, linked = true, consent = false), row)
        assertFalse(busy.value)
    }

    @Test fun couponAndPurchaseGoToCheckoutWhileTheStoreIsUnavailable() = runBlocking {
        // The checkout calls below only happen while MacStore.available() is false in the test
        // JVM.
        val storeReady = mutableStateOf(MacStore.available())
        // The padded code checks trimming in the bodies and shows when the code field is kept or
        // cleared.
        val plan = mutableStateOf("year"); val code = mutableStateOf(" SALE "); val note = mutableStateOf("")
        val sub = mutableStateOf<SubscriptionDto?>(null)
        answer(other = TestServer.json("""{"message":"Coupon ok"}"""))
        SubscriptionCouponCheck(code, plan, note, busy)
        // The coupon check sends the trimmed code, then the plan.
        assertEquals("""{"code":"SALE","plan":"year"}""", body(0))
        assertEquals("Coupon ok", note.value)

        // A 402 with an error text on checkout.
        answer(other = TestServer.json("""{"error":"Card declined"}""", 402))
        SubscriptionPurchase(storeReady, plan, note, sub, code, busy)
        assertEquals(listOf("POST /api/subscription/checkout"), seen())
        assertEquals("""{"plan":"year","code":"SALE"}""", body(0))
        // The refused purchase shows the server's text, keeps the code as typed and leaves sub
        // unset.
        assertEquals("Card declined", note.value)
        assertEquals(" SALE ", code.value)
        assertEquals(null, sub.value)

        // A 200 reply carrying an expired status: its message is shown, the code is cleared and
        // sub is set inactive.
        answer(other = TestServer.json("""{"status":"expired","message":"Unpaid"}"""))
        SubscriptionPurchase(storeReady, plan, note, sub, code, busy)
        assertEquals("Unpaid", note.value)
        assertEquals("", code.value)
        assertFalse(sub.value!!.active)

        // The store path, were it ever marked ready, has no product here: nothing is bought.
        answer()
        SubscriptionPurchase(mutableStateOf(true), plan, note, sub, code, busy)
        // The store path made no server call.
        assertTrue(TestServer.requests.isEmpty())
        assertEquals(str("pokupka_ne_udalas"), note.value)
        assertFalse(busy.value)
    }

    @Test fun refreshRestoresThroughTheServer() = runBlocking {
        val sub = mutableStateOf<SubscriptionDto?>(null); val note = mutableStateOf("")
        answer(other = TestServer.json("""{"status":"trial","days_left":5,"message":"Nothing to restore"}"""))
        // Refreshing posts to restore and takes the subscription from the reply, with days_left
        // becoming daysLeft.
        subscriptionSettingsRefresh(mutableStateOf(MacStore.available()), sub, note, busy)
        assertEquals(listOf("POST /api/subscription/restore"), seen())
        assertEquals(5, sub.value?.daysLeft)
        assertEquals("Nothing to restore", note.value)

        // A bare 500 shows the server-error text filled in with the status code.
        answer(other = MockResponse().setResponseCode(500))
        subscriptionSettingsRefresh(mutableStateOf(false), sub, note, busy)
        assertEquals(str("oshibka_servera").format(500), note.value)
        assertFalse(busy.value)
    }

    @Test fun holidaysCountrySetAndCleared() = runBlocking {
        // Holidays are fetched for this year and the next.
        val y = LocalDate.now().year
        answer("PUT" to TestServer.json("""{"country_code":"DE"}"""),
            other = TestServer.json("""{"country_code":"DE","holidays":[{"day":20000}],"ready":true}"""))
        setHolidaysCountry("DE")
        // The country is saved, then both years are read.
        assertEquals(listOf("PUT /api/holidays/country", "GET /api/holidays/?year=$y", "GET /api/holidays/?year=${y + 1}"), seen())
        assertEquals("""{"country_code":"DE"}""", body(0))
        assertEquals("DE", Holidays.country)
        // Both reads return day 20000, and the set keeps it once.
        assertEquals(setOf(20000), Holidays.days)

        // The PUT is refused, so the country stays the one set before.
        answer("PUT" to TestServer.json("{}", 500))
        setHolidaysCountry("FR")
        assertEquals("DE", Holidays.country)

        // Every call gets "{}".
        answer()
        clearHolidaysCountry()
        // Clearing only sends the PUT and reads no holidays.
        assertEquals(listOf("PUT /api/holidays/country"), seen())
        // Clearing is sent as an empty country_code, and the local country and days are emptied.
        assertEquals("""{"country_code":""}""", body(0))
        assertEquals("", Holidays.country)
        assertTrue(Holidays.days.isEmpty())
    }

    @Test fun languageIsSentLowercase() = runBlocking {
        answer(other = TestServer.json("""{"lang":"en"}"""))
        // Lang.EN is sent as "en".
        setLang(Lang.EN)
        assertEquals(listOf("POST /api/auth/lang"), seen())
        assertEquals("""{"lang":"en"}""", body(0))
    }

    @Test fun batteriesRollBackWhenTheServerRefuses() = runBlocking {
        UiPrefs.batteriesEnabled = true
        answer(other = TestServer.json("{}", 500))
        // The flag is true but the body sends false: saveBatteries sends the flipped value. On a
        // 500 the flag stays as it was.
        saveBatteries(UiPrefs.batteriesEnabled)
        assertEquals("""{"batteries_enabled":false}""", body(0))
        assertTrue(UiPrefs.batteriesEnabled)

        // When the server accepts, the flag takes the new value.
        answer(other = TestServer.json("""{"batteries_enabled":false}"""))
        saveBatteries(UiPrefs.batteriesEnabled)
        assertFalse(UiPrefs.batteriesEnabled)
    }

    @Test fun dimensionOrderIsSavedLocallyEvenWhenTheServerFails() = runBlocking {
        val order = listOf("social", "physical", "mental", "spirit")
        answer(other = TestServer.json("{}", 500))
        // The server refuses, yet the order is still kept in UiPrefs and in planbPrefs.
        saveDimensionOrder(order)
        assertEquals(listOf("POST /api/auth/prefs"), seen())
        assertEquals("""{"dimension_order":["social","physical","mental","spirit"]}""", body(0))
        assertEquals(order, UiPrefs.dimensionOrder)
        // Stored locally as one string joined by "|".
        assertEquals("social|physical|mental|spirit", planbPrefs.get("dimension_order", ""))
    }

    @Test fun deleteAccountLogsOutOnlyOnSuccess() = runBlocking {
        var loggedOut = false
        val ask = mutableStateOf(true); val err = mutableStateOf("")
        // Deletion is refused: the error shows, the dialog stays open, no logout happens and busy
        // is cleared.
        answer(other = TestServer.json("{}", 500))
        deleteAccount({ loggedOut = true }, busy, ask, err)
        assertEquals(listOf("DELETE /api/auth/me"), seen())
        assertEquals(str("ne_udalos_udalit_akkaunt"), err.value)
        assertTrue(ask.value && !loggedOut && !busy.value)

        // A 204 closes the dialog and runs the logout callback.
        answer(other = MockResponse().setResponseCode(204))
        deleteAccount({ loggedOut = true }, busy, ask, err)
        assertTrue(!ask.value && loggedOut)
    }
}
