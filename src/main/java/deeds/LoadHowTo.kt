import planb.ApiClient

/** Loads the "how to do this" text for a deed title from the backend; empty on failure. */
suspend fun loadHowTo(title: String, dimension: String): String =
    runCatching { ApiClient.api.activityHowTo(mapOf("title" to title, "dimension" to dimension)).text }
        .getOrDefault("")
