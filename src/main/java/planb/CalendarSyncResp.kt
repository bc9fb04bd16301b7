package planb

import com.google.gson.annotations.SerializedName

/** Résultat de la synchronisation d'une source de calendrier. */
data class CalendarSyncResp(
    @SerializedName("events_count") val eventsCount: Int = 0,
    val errors: List<String> = emptyList(),
)
