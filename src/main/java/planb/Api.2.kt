package planb

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.util.prefs.Preferences

const val API_BASE_URL = "https://api.tasks.example/"

internal suspend fun fetchAuthedBytes(url: String): ByteArray? = withContext(Dispatchers.IO) {
    val full = if (url.startsWith("http")) url else API_BASE_URL.trimEnd('/') + url
    val req = Request.Builder().url(full).apply {
        TokenStore.access?.let { header("Authorization", "Bearer $it") }
    }.build()
    // Any network failure or non-2xx status yields null instead of throwing.
    runCatching {
        OkHttpClient().newCall(req).execute().use { if (it.isSuccessful) it.body?.bytes() else null }
    }.getOrNull()
}

internal suspend fun postDiaryPhoto(diaryId: String, file: File, rotation: Int, caption: String): DiaryPostDto {
    val ext = file.extension.lowercase()
    // Unrecognised extensions, including an empty one, are sent as JPEG.
    val mime = when (ext) {
        "png" -> "image/png"; "gif" -> "image/gif"
        "webp" -> "image/webp"; "heic" -> "image/heic"
        else -> "image/jpeg"
    }
    val part = MultipartBody.Part.createFormData("file", file.name,
        file.readBytes().toRequestBody(mime.toMediaType()))
    return ApiClient.api.createDiaryPhotoPost(diaryId,
        caption.toRequestBody("text/plain".toMediaType()),
        rotation.toString().toRequestBody("text/plain".toMediaType()),
        part)
}

/** Portable `.planb` dir next to the jar, else null. */
private val portableDir: File? by lazy {
    runCatching {
        // Fails, and falls back to the home directory, when the code source has no file location.
        val src = File(TokenStore::class.java.protectionDomain.codeSource.location.toURI())
        val portable = File(src.parentFile, ".planb")
        if (portable.isDirectory) portable else null
    }.getOrNull()
}

/** App data dir: next to the jar in portable mode, else `~/.planb`. */
internal val planbDir: File by lazy {
    (portableDir ?: File(System.getProperty("user.home"), ".planb")).apply { mkdirs() }
}

/** Prefs: file-backed in portable mode, else the OS Preferences store. */
internal val planbPrefs: Preferences by lazy {
    val p = portableDir
    if (p != null) FilePrefs(File(p, "prefs.properties"))
    else Preferences.userRoot().node("ru/impeltech/planb")
}

/** Pause a recurring task until untilJd, or resume it when null. */
internal suspend fun pauseRecurring(id: String, untilJd: Int?) {
    // A null untilJd is written as JSON null, which resumes the task.
    ApiClient.api.pauseRecurringTask(id,
        """{"paused_until":${untilJd ?: "null"}}""".toRequestBody("application/json".toMediaType()))
}

/**
 * The server's transcript field is returned unchanged.
 */
internal suspend fun transcribeWav(wav: ByteArray): String {
    val part = MultipartBody.Part.createFormData("file", "audio.wav",
        wav.toRequestBody("audio/wav".toMediaType()))
    return ApiClient.api.transcribe(part).transcript
}
