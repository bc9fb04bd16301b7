import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate
import planb.ApiClient
import planb.SetCountryRequest

/** Feiertage: Ländercode + Feiertage des aktuellen und nächsten Jahres.
 *  Wochenenden zählen in [isDayOff] immer als frei. */
object Holidays {
    var days by mutableStateOf(emptySet<Int>()); private set   // epochDay der Feiertage
    /** Ländercode, den der Server meldet. */
    var country by mutableStateOf(""); private set

    /**
     * ISO weekday values 6 and 7 are Saturday and Sunday, so weekends always count as free.
     */
    fun isDayOff(d: LocalDate) = d.dayOfWeek.value >= 6 || d.toEpochDay().toInt() in days

    /** Lädt Feiertage. Der Ländercode kommt aus den Server-Daten. Schlägt der Server fehl,
     *  bleibt der zuletzt bekannte Code stehen statt zu verschwinden. */
    suspend fun load() {
        val year = LocalDate.now().year
        val found = mutableSetOf<Int>()
        var code = country
        var loaded = false
        for (y in listOf(year, year + 1)) {
            // Each year is fetched independently; a failed year is skipped, so days may hold only
            // one year.
            runCatching { ApiClient.api.holidays(y) }
                .onSuccess { r ->
                    loaded = true
                    code = r.countryCode
                    found += r.holidays.map { it.day }
                }
        }
        // If both requests fail, country and days keep their old values.
        country = code
        if (loaded) days = found
    }

    suspend fun setCountry(code: String) {
        runCatching { ApiClient.api.setCountry(SetCountryRequest(code)) }
            .onFailure { return }
        country = code; days = emptySet()
        // A blank code clears holidays and skips the reload.
        if (code.isNotBlank()) load()
    }
}
