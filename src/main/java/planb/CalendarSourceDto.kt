package planb

import com.google.gson.annotations.SerializedName

/**
 * Source iCal de planning décrite par le serveur. Le mot de passe n'est pas
 * dans le payload : `hasAuth` signale seulement qu'une authentification est posée.
 */
data class CalendarSourceDto(
    val id: String = "",
    val name: String = "",
    val url: String = "",
    @SerializedName("tag_name") val tagName: String = "",
    @SerializedName("tag_color") val tagColor: String = "",
    val enabled: Boolean = true,
    @SerializedName("last_sync_at") val lastSyncAt: String? = null,
    @SerializedName("last_error") val lastError: String = "",
    @SerializedName("events_count") val eventsCount: Int = 0,
    @SerializedName("auth_user") val authUser: String = "",
    @SerializedName("has_auth") val hasAuth: Boolean = false,
)
