import com.google.gson.Gson
import planb.str
import retrofit2.HttpException

// Shared JSON parsing instance
internal val gson = Gson()

// Текст поля "error" из тела HTTP-ответа; если его нет — стандартное сообщение.
fun paymentMessage(e: Throwable?): String {
    // A failed or non-HTTP error yields an empty body, so the fallback message is used.
    val body = runCatching { (e as? HttpException)?.response()?.errorBody()?.string() }.getOrNull().orEmpty()
    // A body that is not a JSON object, or has no "error" field, leaves this null.
    val api = runCatching { Gson().fromJson(body, Map::class.java)?.get("error")?.toString() }.getOrNull()
    return if (!api.isNullOrBlank()) api else str("sync_podpiska_zakonchilas")
}
