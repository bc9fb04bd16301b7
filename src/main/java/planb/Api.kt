/*
 * Declares the backend's REST routes as a Retrofit interface, plus top-level helpers for requests
 * that need hand-built bodies and for locating local app data. Callers reach the routes through
 * ApiClient.api, an implementation of this interface; Retrofit turns each annotated suspend method
 * into an HTTP request and converts the reply body into the declared return type. The helpers
 * build multipart parts for diary photos and WAV audio, and a raw JSON body for pausing recurring
 * tasks, before calling into ApiClient.api. fetchAuthedBytes bypasses Retrofit and attaches the
 * bearer token from TokenStore itself. planbDir and planbPrefs both read the lazily cached
 * portableDir, so a `.planb` folder beside the jar switches data files and preferences together.
 */
package planb

import java.io.File
import java.util.prefs.Preferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Each method maps to one backend route, and every path is written without a leading slash.
 * Methods whose return type is Response<Unit> let the caller check the status code, and a non-2xx
 * reply does not throw. Every other suspend method, including those that return nothing, throws
 * Retrofit's HttpException from the call on a non-2xx status, so callers must catch it.
 */
internal interface Api {
    @POST("api/auth/register") suspend fun register(@Body req: RegisterRequest): AuthResponse
    @POST("api/auth/login") suspend fun login(@Body req: LoginRequest): AuthResponse
    @POST("api/auth/forgot-password") suspend fun forgotPassword(@Body req: ForgotPasswordRequest): MessageResponse
    @GET("api/auth/me") suspend fun me(): UserDto
    @POST("api/auth/prefs") suspend fun setPrefs(@Body req: Map<String, Boolean>): Map<String, Boolean>
    /**
     * setPrefs and setDimensionOrder post to the same route and differ only in body shape: a map
     * of boolean flags in setPrefs, a DimensionOrderRequest here.
     */
    @POST("api/auth/prefs") suspend fun setDimensionOrder(@Body req: DimensionOrderRequest): DimensionOrderResponse
    @GET("api/desktop-version") suspend fun desktopVersion(@Query("platform") platform: String): DesktopVersionDto
    @DELETE("api/auth/me") suspend fun deleteAccount()

    @POST("api/auth/lang") suspend fun setLang(@Body req: Map<String, String>): Map<String, String>

    @GET("api/tasks") suspend fun tasks(@Query("today") today: Int): List<TaskDto>
    @GET("api/watch/devices") suspend fun watchDevices(): List<WatchDeviceDto>
    @POST("api/watch/open") suspend fun watchOpen(): Response<Unit>
    @POST("api/watch/pair-all") suspend fun watchPairAll(): Response<Unit>
    @GET("api/tasks/{id}/mail") suspend fun taskMail(@Path("id") id: String): TaskMailDto
    @GET("api/tasks/search") suspend fun searchTasks(@Query("q") q: String): List<TaskDto>
    @POST("api/tasks") suspend fun createTask(@Body req: CreateTaskRequest): TaskDto
    @Multipart @POST("api/tasks/from-file") suspend fun createTaskFromFile(@Part file: MultipartBody.Part): TaskDto
    @POST("api/tasks/parse") suspend fun parseTask(@Body req: ParseTaskReq): TaskDto
    @POST("api/notifications") suspend fun createNotification(@Body req: CreateNotificationReq): NotificationDto
    @GET("api/notifications") suspend fun notifications(): List<NotificationDto>
    @DELETE("api/notifications/{id}") suspend fun deleteNotification(@Path("id") id: String)
    @PUT("api/tasks/{id}") suspend fun updateTask(@Path("id") id: String, @Body req: UpdateTaskRequest): TaskDto
    @POST("api/tasks/{id}/dimension")
    suspend fun setTaskDimension(@Path("id") id: String, @Body req: Map<String, String>): TaskDimensionResponse

    @GET("api/calendar/sources") suspend fun calendarSources(): List<CalendarSourceDto>
    @POST("api/calendar/sources") suspend fun addCalendarSource(@Body req: AddCalendarReq): Map<String, Any>
    @DELETE("api/calendar/sources/{id}") suspend fun deleteCalendarSource(@Path("id") id: String)
    @POST("api/calendar/sync") suspend fun syncCalendars(): CalendarSyncResp
    /**
     * When scope is null Retrofit leaves the parameter out of the query string, so the default
     * call sends a bare DELETE; the same holds for `before` in chargeHistory and `withTasks` in
     * deleteUserTag.
     */
    @DELETE("api/tasks/{id}") suspend fun deleteTask(@Path("id") id: String, @Query("scope") scope: String? = null)
    @POST("api/habits/suggest") suspend fun suggestActivities(@Body req: SuggestActivitiesRequest): SuggestActivitiesResponse
    @POST("api/habits/dimension-info") suspend fun dimensionInfo(@Body req: DimensionInfoRequest): DimensionInfoResponse

    @POST("api/tasks/{id}/share") suspend fun shareTask(@Path("id") id: String): ShareResp
    @GET("api/habits") suspend fun habits(@Query("date") date: Int): List<HabitDto>
    @POST("api/habits/state") suspend fun setHabitState(@Body req: SetHabitStateRequest)
    @GET("api/habits/state") suspend fun habitStates(): Map<String, Map<String, Boolean>>
    @PATCH("api/habits/{id}/pause") suspend fun pauseHabit(@Path("id") id: String, @Body req: PauseHabitRequest)
    @GET("api/habits/substitutions") suspend fun habitSubstitutions(): Map<String, Map<String, String>>
    @POST("api/habits/substitute") suspend fun substituteHabit(@Body req: SubstituteHabitRequest)
    @GET("api/habits/usage") suspend fun usageHistory(): Map<String, Map<String, Int>>
    @GET("api/dimensions/charge") suspend fun dimensionCharge(@Query("date") date: Int): DimensionChargeResponse
    @POST("api/habits/charge-weights") suspend fun chargeWeights(@Body req: Map<String, Any>): ChargeWeightsResponse
    @GET("api/dimensions/inflow") suspend fun chargeInflow(@Query("date") date: Int): ChargeInflowResponse
    @POST("api/dimensions/inflow/seen") suspend fun inflowSeen(@Body body: Map<String, @JvmSuppressWildcards List<String>>): Response<Unit>
    @POST("api/deeds/quote") suspend fun deedQuote(@Body req: Map<String, @JvmSuppressWildcards Any>): QuoteDto
    @POST("api/habits/how-to") suspend fun activityHowTo(@Body req: Map<String, String>): DimensionInfoResponse
    @GET("api/announcements") suspend fun announcements(): AnnouncementsResponse
    @POST("api/announcements/read") suspend fun readAnnouncements(@Body req: ReadAnnouncementsRequest)
    @POST("api/deeds/ideas") suspend fun deedIdeas(@Body req: DeedIdeasRequest): DeedIdeasResponse
    @POST("api/deeds/preview") suspend fun deedPreview(@Body req: DeedPreviewRequest): DeedsListResponse
    @POST("api/deeds/commit") suspend fun deedCommit(@Body req: DeedCommitRequest): DeedsListResponse
    @GET("api/deeds/favorites") suspend fun deedFavorites(): DeedFavoritesResponse
    @POST("api/deeds/favorites") suspend fun addDeedFavorite(@Body f: DeedFavoriteDto): DeedFavoriteDto
    @DELETE("api/deeds/favorites/{id}") suspend fun deleteDeedFavorite(@Path("id") id: String)
    @GET("api/dimensions/history") suspend fun chargeHistory(@Query("dimension") dimension: String, @Query("date") date: Int, @Query("before") before: Int?): ChargeHistoryResponse
    @GET("api/stats") suspend fun stats(): StatsDto
    // Подписка / оплата — /api/subscription/*
    @GET("api/subscription/") suspend fun subscription(): SubscriptionDto
    @GET("api/subscription/plans") suspend fun subscriptionPlans(): PlansDto
    @POST("api/subscription/restore") suspend fun restorePurchase(): SubscriptionDto
    @POST("api/subscription/coupon") suspend fun checkCoupon(@Body req: CouponReq): MessageResponse
    @POST("api/subscription/checkout") suspend fun checkout(@Body req: CheckoutReq): SubscriptionDto
    @POST("api/subscription/apple") suspend fun applePurchase(@Body req: AppleReceiptReq): SubscriptionDto
    // Тэги пользователя
    @PUT("api/user-tags/{name}") suspend fun renameUserTag(@Path("name") name: String, @Body req: Map<String, String>): List<UserTagDto>
    /**
     * Tag names go into the URL path, and Retrofit percent-encodes them, including spaces and
     * slashes, so a name such as a/b stays a single path segment.
     */
    @POST("api/tags/{name}/read") suspend fun markTagRead(@Path("name") name: String)
    @POST("api/tags/{name}/done") suspend fun markTagDone(@Path("name") name: String, @Body req: Map<String, String>)
    @POST("api/tags/{name}/reset-context") suspend fun resetTagContext(@Path("name") name: String): MessageResponse
    // Облачная синхронизация: версия изменений пользователя
    @GET("api/sync/version") suspend fun syncVersion(): SyncVersionDto
    @GET("api/tags/{name}/status") suspend fun tagStatus(@Path("name") name: String): TagStatusDto
    @GET("api/mail") suspend fun mailInfo(): MailInfoDto
    @POST("api/mail/rotate") suspend fun rotateMailAddress(): MailInfoDto
    @POST("api/mail/senders") suspend fun addMailSender(@Body req: AddMailSenderReq): MailSenderDto
    @DELETE("api/mail/senders/{id}") suspend fun deleteMailSender(@Path("id") id: String)
    @POST("api/telegram/generate-code") suspend fun telegramGenerateCode(): TelegramCodeDto
    @GET("api/telegram/status") suspend fun telegramStatus(): TelegramStatusDto
    @GET("api/telegram/business") suspend fun telegramBusiness(): TgBusinessDto
    @POST("api/telegram/business") suspend fun telegramBusinessSet(@Body req: TgBusinessSetReq): TgBusinessDto
    @DELETE("api/telegram/connect") suspend fun telegramDisconnect()
    @GET("api/telegram/mappings") suspend fun telegramMappings(): List<TelegramMappingDto>
    @DELETE("api/telegram/mappings/{contact}") suspend fun telegramDeleteMapping(@Path("contact") contact: String)
    @GET("api/quotes") suspend fun quotes(@Query("seed") seed: Long, @Query("page") page: Int, @Query("lang") lang: String): QuotesPageDto
    @GET("api/quotes/favorites") suspend fun favoriteQuotes(@Query("lang") lang: String): QuotesPageDto
    @POST("api/quotes/favorites") suspend fun addFavoriteQuote(@Body req: QuoteDto): QuoteDto
    @DELETE("api/quotes/favorites/{id}") suspend fun deleteFavoriteQuote(@Path("id") id: String)
    @POST("api/quotes/{id}/share") suspend fun shareQuote(@Path("id") id: String): ShareResp
    // Голосовой ввод: аудио → текст.
    @Multipart @POST("api/voice/transcribe")
    suspend fun transcribe(@Part file: MultipartBody.Part): TranscriptResp

    // Подтэги: списки и записи
    @GET("api/tags/{name}/subtags") suspend fun subtags(@Path("name") name: String): List<SubtagDto>
    @POST("api/tags/{name}/subtags") suspend fun createSubtag(@Path("name") name: String, @Body req: SubtagCreateReq): SubtagDto
    @PATCH("api/subtags/{id}") suspend fun updateSubtag(@Path("id") id: String, @Body req: SubtagUpdateReq): SubtagDto
    @DELETE("api/subtags/{id}") suspend fun deleteSubtag(@Path("id") id: String)
    @POST("api/subtags/{id}/share") suspend fun shareSubtag(@Path("id") id: String): ShareResp
    @POST("api/subtags/shared/{token}/accept") suspend fun acceptSubtagShare(@Path("token") token: String): SubtagDto
    @GET("api/subtags/{id}/entries") suspend fun subtagEntries(@Path("id") id: String): List<SubtagEntryDto>
    @POST("api/subtags/{id}/entries") suspend fun addSubtagEntry(@Path("id") id: String, @Body req: SubtagEntryReq): SubtagEntryDto
    @PATCH("api/subtags/entries/{id}") suspend fun editSubtagEntry(@Path("id") id: String, @Body req: SubtagEntryReq): SubtagEntryDto
    @DELETE("api/subtags/entries/{id}") suspend fun deleteSubtagEntry(@Path("id") id: String)

    /**
     * Trailing slashes on this route and on the user-tags and recurring-tasks roots are sent
     * exactly as written, because Retrofit does not normalize them.
     */
    @GET("api/holidays/") suspend fun holidays(@Query("year") year: Int): HolidaysResponse
    @PUT("api/holidays/country") suspend fun setCountry(@Body req: SetCountryRequest): SetCountryRequest
    @GET("api/user-tags/") suspend fun userTags(): List<UserTagDto>
    @POST("api/user-tags/") suspend fun saveUserTag(@Body req: UserTagDto): UserTagDto
    @POST("api/user-tags/reorder") suspend fun reorderUserTags(@Body req: ReorderTagsReq): List<UserTagDto>
    @POST("api/user-tags/reset-moods") suspend fun resetTagMoods()
    @DELETE("api/user-tags/{name}") suspend fun deleteUserTag(@Path("name") name: String, @Query("with_tasks") withTasks: Int? = null)
    @POST("api/habits") suspend fun createHabit(@Body req: HabitCreateReq): HabitDto
    @DELETE("api/habits/{id}") suspend fun deleteHabit(@Path("id") id: String)

    @GET("api/recurring-tasks/") suspend fun recurringTasks(): List<RecurringTaskDto>
    @POST("api/recurring-tasks/") suspend fun createRecurringTask(@Body req: RecurringCreateReq): RecurringTaskDto
    @DELETE("api/recurring-tasks/{id}") suspend fun deleteRecurringTask(@Path("id") id: String)
    /**
     * Takes a raw RequestBody instead of a converted DTO, so the body is sent exactly as
     * pauseRecurring builds it, including a literal JSON null for the resume case.
     */
    @PATCH("api/recurring-tasks/{id}") suspend fun pauseRecurringTask(@Path("id") id: String, @Body body: okhttp3.RequestBody)

    @GET("api/device-apps") suspend fun deviceApps(): List<DeviceAppDto>
    @GET("api/tasks/{id}/checklist")
    suspend fun checklist(@Path("id") id: String): List<ChecklistItemDto>

    @PATCH("api/checklist/{id}")
    suspend fun updateChecklistItem(@Path("id") id: String, @Body req: ChecklistUpdateReq)
    // Дневники: тред сообщений (посты)
    @GET("api/diaries") suspend fun diaries(): List<DiaryDto>
    @POST("api/diaries") suspend fun createDiary(@Body req: CreateDiaryReq): DiaryDto
    @DELETE("api/diaries/{id}") suspend fun deleteDiary(@Path("id") id: String)
    // Узлы mind-map цели
    @GET("api/diaries/{id}/nodes") suspend fun goalNodes(@Path("id") id: String): List<GoalNodeDto>
    @POST("api/diaries/{id}/nodes") suspend fun createNode(@Path("id") id: String, @Body req: NodeCreateReq): GoalNodeDto
    @PATCH("api/diaries/{id}/nodes/{nid}") suspend fun updateNode(@Path("id") id: String, @Path("nid") nid: String, @Body req: NodeUpdateReq): GoalNodeDto
    @DELETE("api/diaries/{id}/nodes/{nid}") suspend fun deleteNode(@Path("id") id: String, @Path("nid") nid: String)
    @POST("api/diaries/{id}/nodes/{nid}/generate") suspend fun generateNodes(@Path("id") id: String, @Path("nid") nid: String): List<GoalNodeDto>
    @PATCH("api/habits/{id}") suspend fun updateHabit(@Path("id") id: String, @Body req: HabitUpdateReq): HabitDto
    @POST("api/ai/complete") suspend fun aiComplete(@Body req: AiCompleteRequest): AiCompleteResponse

    @GET("api/diaries/{id}/posts") suspend fun diaryPosts(@Path("id") id: String): List<DiaryPostDto>
    @POST("api/diaries/{id}/messages") suspend fun addDiaryMessage(@Path("id") id: String, @Body req: DiaryMessageReq): DiaryPostDto
    @DELETE("api/diaries/{id}/posts/{pid}") suspend fun deleteDiaryPost(@Path("id") id: String, @Path("pid") pid: String)
    @PUT("api/diaries/{id}/posts/{pid}") suspend fun updateDiaryPost(@Path("id") id: String, @Path("pid") pid: String, @Body req: DiaryUpdateReq): DiaryPostDto
    /**
     * content and rotation go out as named text/plain parts and file as the image part;
     * postDiaryPhoto builds all three, so callers should go through it.
     */
    @Multipart @POST("api/diaries/{id}/posts") suspend fun createDiaryPhotoPost(@Path("id") id: String, @Part("content") content: RequestBody, @Part("rotation") rotation: RequestBody, @Part file: MultipartBody.Part): DiaryPostDto
    // Экспорт дневника в PDF. ResponseBody в @Streaming → тело потоком,
    // а не целиком в памяти.
    @Streaming @GET("api/diaries/{id}/pdf")
    suspend fun exportDiaryPdf(@Path("id") id: String, @Query("from") from: String?, @Query("to") to: String?): ResponseBody
}

/** The backend's address: the system property `planb.api`, else the production server. */
val API_BASE_URL: String = System.getProperty("planb.api") ?: "https://api.tasks.example/"

/**
 * Downloads a resource with the current access token and returns the whole body as bytes. It
 * returns null on a non-2xx status, a missing body, or any exception while the call executes. A
 * url beginning with "http" is used as is; any other url is treated as a path and appended to the
 * base URL after the base's trailing slash is trimmed, so "/img/1" gets exactly one joining slash.
 * The work runs on Dispatchers.IO because execute() blocks the calling thread.
 */
internal suspend fun fetchAuthedBytes(url: String): ByteArray? = withContext(Dispatchers.IO) {
    val full = if (url.startsWith("http")) url else API_BASE_URL.trimEnd('/') + url
    val req = Request.Builder().url(full).apply {
        // The header is added only when TokenStore holds an access token, so with no login the
        // request goes out without credentials and usually comes back as a failure, which becomes
        // null.
        TokenStore.access?.let { header("Authorization", "Bearer $it") }
    }.build()
    runCatching {
        // use closes the response on every path, success or not. bytes() reads the entire body
        // into memory, so very large resources cost that much heap.
        OkHttpClient().newCall(req).execute().use { if (it.isSuccessful) it.body?.bytes() else null }
    }.getOrNull()
}

/**
 * Uploads an image file as a new post in the given diary, with a caption and a rotation. The MIME
 * type follows the lowercased extension: "photo.PNG" gets image/png, while a missing or unknown
 * extension falls back to image/jpeg. The whole file is read into memory before sending. Read
 * errors and HttpException from a non-2xx reply propagate to the caller.
 */
internal suspend fun postDiaryPhoto(diaryId: String, file: File, rotation: Int, caption: String): DiaryPostDto {
    val ext = file.extension.lowercase()
    val mime = when (ext) {
        "png" -> "image/png"; "gif" -> "image/gif"
        "webp" -> "image/webp"; "heic" -> "image/heic"
        else -> "image/jpeg"
    }
    // The form field is named file and carries the local file name, so the server sees the
    // original name in the part's Content-Disposition header.
    val part = MultipartBody.Part.createFormData("file", file.name,
        file.readBytes().toRequestBody(mime.toMediaType()))
    // The rotation travels as its decimal text: 90 becomes a text/plain part whose body is "90".
    // The caption is sent as is, even when it is empty.
    return ApiClient.api.createDiaryPhotoPost(diaryId,
        caption.toRequestBody("text/plain".toMediaType()),
        rotation.toString().toRequestBody("text/plain".toMediaType()),
        part)
}

/** Portable `.planb` dir next to the jar, else null. */
private val portableDir: File? by lazy {
    // Finds where TokenStore's class was loaded from (the jar, or a classes directory) and looks
    // for a `.planb` folder in its parent directory. Any exception while resolving that location,
    // such as a code source that is not a file URI, yields null, which means non-portable mode.
    // Because the value is lazy, this check runs once per process.
    runCatching {
        val src = File(TokenStore::class.java.protectionDomain.codeSource.location.toURI())
        val portable = File(src.parentFile, ".planb")
        // Only a folder that already exists counts. Nothing here creates it, so portable mode
        // applies only when `.planb` is already present beside the jar.
        if (portable.isDirectory) portable else null
    }.getOrNull()
}

/** App data dir: next to the jar in portable mode, else `~/.planb`. */
internal val planbDir: File by lazy {
    (portableDir ?: File(System.getProperty("user.home"), ".planb")).apply { mkdirs() }
}

/** Prefs: file-backed in portable mode, else the OS Preferences store. */
internal val planbPrefs: Preferences by lazy {
    // Reads the same cached portableDir as planbDir, so data files and preferences can never
    // disagree about portable mode within one run.
    val p = portableDir
    // In portable mode preferences live in prefs.properties inside the portable folder and go
    // through FilePrefs. Otherwise they use a per-user node of the Java Preferences store, which
    // the operating system keeps outside the app directory.
    if (p != null) FilePrefs(File(p, "prefs.properties"))
    else Preferences.userRoot().node("ru/impeltech/planb")
}

/** Pause a recurring task until untilJd, or resume it when null. */
internal suspend fun pauseRecurring(id: String, untilJd: Int?) {
    // The JSON is built by string interpolation rather than through a converter: untilJd 123
    // produces {"paused_until":123}, and null produces {"paused_until":null}. The raw body is sent
    // as application/json.
    ApiClient.api.pauseRecurringTask(id,
        """{"paused_until":${untilJd ?: "null"}}""".toRequestBody("application/json".toMediaType()))
}

/**
 * Sends the raw WAV bytes as a multipart part named file with the fixed filename audio.wav, and
 * returns only the transcript text from the reply. The bytes are labelled audio/wav without being
 * inspected, so callers must pass a complete WAV file, header included. HttpException on failure
 * propagates to the caller.
 */
internal suspend fun transcribeWav(wav: ByteArray): String {
    val part = MultipartBody.Part.createFormData("file", "audio.wav",
        wav.toRequestBody("audio/wav".toMediaType()))
    return ApiClient.api.transcribe(part).transcript
}
