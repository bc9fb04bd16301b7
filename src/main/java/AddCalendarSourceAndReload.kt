/*
 * Sends a new calendar source to the server, then clears the busy flag and reloads the source list
 * whether or not the request succeeded. On success, each of the four input states is given empty
 * text. On failure, the error state gets the server's message or a fallback string.
 */
import androidx.compose.runtime.MutableState

import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope

import planb.AddCalendarReq
import planb.ApiClient
import planb.CalendarSourceDto
import planb.str

import retrofit2.HttpException

internal suspend fun addCalendarSourceAndReload(
  url: String,
  name: String,
  login: String,
  pass: String,
  link: MutableState<String>,
  nameState: MutableState<String>,
  loginState: MutableState<String>,
  passState: MutableState<String>,
  error: MutableState<String>,
  busy: MutableState<Boolean>,
  scope: CoroutineScope,
  sources: MutableState<List<CalendarSourceDto>>,
  loading: MutableState<Boolean>,
) {
  runCatching {
    ApiClient.api.addCalendarSource(
      AddCalendarReq(
        url = url,
        name = name,
        login = login,
        password = pass,
      ),
    )
  }.onSuccess {
    setCalendarSettingsText(link, "")
    setCalendarSettingsText(nameState, "")
    setCalendarSettingsText(loginState, "")
    setCalendarSettingsText(passState, "")
  }.onFailure {
    setCalendarSettingsError(error, serverMessage(it) ?: str("kalendar_ne_dobavili"))
  }
  // This runs after both outcomes, so a failed request still clears the busy flag and triggers a
  // reload.
  setCalendarSettingsBusy(busy, false)
  reloadCalendarSettings(scope, sources, error, loading)
}

/** The "error" text of an HTTP failure's JSON body; null when the server gave none. */
internal fun serverMessage(e: Throwable): String? {
  // A non-HTTP error, a missing error body or a failed read all yield null here.
  val body = runCatching { (e as? HttpException)?.response()?.errorBody()?.string() }.getOrNull() ?: return null
  return runCatching { Gson().fromJson(body, Map::class.java)?.get("error")?.toString() }.getOrNull()?.takeIf { it.isNotBlank() }
}
