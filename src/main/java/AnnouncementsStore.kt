import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import planb.AnnouncementDto
import planb.ApiClient
import planb.ReadAnnouncementsRequest

/**
 * Загружает объявления и показывает в колокольчике. На загрузке также
 * передаёт их в [DesktopPopups].
 *
 * read(id) — оптимистично помечает локально + серверно. Защита от зацикливания:
 * read(id) ничего не делает, если объявления с таким id нет или оно уже read (локально).
 * Колокольчик `unread` считает только локальный флаг — без параллельных запросов.
 */
object AnnouncementsStore {
    /**
     * Main dispatcher so items is written on the UI thread; SupervisorJob keeps one failed launch
     * from cancelling later loads or reads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    var items by mutableStateOf<List<AnnouncementDto>>(emptyList())
        private set

    val unread: Int get() = items.count { !it.read }

    fun load() {
        scope.launch {
            // Null items become an empty list; on any failure the previous list is kept and no
            // popups are shown.
            runCatching { ApiClient.api.announcements().items.orEmpty() }.onSuccess { list ->
                items = list
                DesktopPopups.announce(list)
            }
        }
    }

    fun read(id: String) {
        // Защита от дренажа: если уже прочитано локально — не дёргаем сеть.
        if (items.none { it.id == id && !it.read }) return
        // Local flag flips before the request, so unread drops at once and a repeated read(id)
        // returns early.
        items = items.map { if (it.id == id) it.copy(read = true) else it }
        scope.launch {
            // Request failure is swallowed; the item stays read locally even if the server never
            // recorded it.
            runCatching { ApiClient.api.readAnnouncements(ReadAnnouncementsRequest(listOf(id))) }
        }
    }
}
