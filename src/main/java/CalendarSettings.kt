import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import planb.ApiClient
import planb.CalendarSourceDto
import planb.str

// State of the calendar section in settings, as its coroutines write it.

internal fun setCalendarSettingsText(field: MutableState<String>, text: String) { field.value = text }

internal fun setCalendarSettingsError(error: MutableState<String>, text: String) { error.value = text }

internal fun setCalendarSettingsBusy(busy: MutableState<Boolean>, on: Boolean) { busy.value = on }

/**
 * Lists the calendar sources from the server into the settings state. A failure keeps the old list
 * and shows a message; success leaves the error alone, so an add's error stays visible.
 */
internal fun reloadCalendarSettings(
    scope: CoroutineScope,
    sources: MutableState<List<CalendarSourceDto>>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    // loading is set inside the coroutine, so it turns on only once the request starts.
    scope.launch {
        loading.value = true
        runCatching { ApiClient.api.calendarSources() }
            .onSuccess { sources.value = it }
            .onFailure { error.value = str("kalendari_ne_zagruzilis") }
        // Reached after both success and failure, since runCatching keeps the exception.
        loading.value = false
    }
}
