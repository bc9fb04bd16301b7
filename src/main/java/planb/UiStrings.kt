/*
 * Looks texts up by key through I18n.ui, either as str(key) or as key.str(). It builds the Russian
 * and English key maps by joining each area's pair of maps. The joined maps are built lazily on
 * first use, and with Map plus a key repeated in a later area replaces the earlier text. The core
 * maps hold the period and weekday words and the texts for sign-in, lock, sync and update notices.
 */
package planb

/** Text for a key in the current language, see [I18n.ui]. */
fun str(key: String): String = I18n.ui(key)

/** Text for this key in the current language. */
@JvmName("strOf") fun String.str(): String = I18n.ui(this)

/** Key-addressed texts; each area of the app keeps its keys in its own UiStrings file. */
val uiRU: Map<String, String> by lazy { coreRU + plannerRU + habitsRU + tagsRU + deedsRU + settingsRU + quotesRU + visualsRU }
/**
 * Joins the areas in the same order as uiRU, so a repeated key resolves to the same area in both
 * languages.
 */
val uiEN: Map<String, String> by lazy { coreEN + plannerEN + habitsEN + tagsEN + deedsEN + settingsEN + quotesEN + visualsEN }

/**
 * Texts with %d or %s are filled through format, so each language's text must keep the same
 * placeholders.
 */
internal val coreRU = mapOf(
    "sync_podpiska_zakonchilas" to "Подписка закончилась — изменения ждут отправки",
    "den" to "день", "nedelyu" to "неделю", "mesyac" to "месяц", "god" to "год",
    "kazhdyy_den" to "каждый день", "kazhduyu_nedelyu" to "каждую неделю",
    "kazhdyy_mesyac" to "каждый месяц", "kazhdyy_god" to "каждый год",
    "pn" to "пн", "vt" to "вт", "sr" to "ср", "cht" to "чт", "pt" to "пт", "sb" to "сб", "vs" to "вс",
    // sign-in, lock and the app shell
    "zapomnit_menya" to "Запомнить меня",
    "zabyli_parol" to "Забыли пароль?",
    "zablokirovano" to "Plan B заблокирован",
    "razblokirovat" to "Разблокировать",
    "citaty" to "Цитаты",
    "sinhronizirovano" to "Синхронизировано",
    "sinhronizaciya" to "Синхронизация…",
    "ne_otpravleno" to "Не отправлено: %d",
    "dostupna_versiya" to "Доступна версия %s",
    "ustanovit" to "Установить",
    "skryt" to "Скрыть",
    "skachivaem_obnovlenie" to "Скачиваем обновление… %s",
    "ustanavlivaem_obnovlenie" to "Устанавливаем обновление…",
    "obnovlenie_ne_udalos" to "Обновление не удалось",
)
/**
 * Holds the same keys as coreRU, each with the same placeholders.
 */
internal val coreEN = mapOf(
    "sync_podpiska_zakonchilas" to "Subscription ended — changes are waiting to be sent",
    "den" to "day", "nedelyu" to "week", "mesyac" to "month", "god" to "year",
    "kazhdyy_den" to "every day", "kazhduyu_nedelyu" to "every week",
    "kazhdyy_mesyac" to "every month", "kazhdyy_god" to "every year",
    "pn" to "Mon", "vt" to "Tue", "sr" to "Wed", "cht" to "Thu", "pt" to "Fri", "sb" to "Sat", "vs" to "Sun",
    "zapomnit_menya" to "Remember me",
    "zabyli_parol" to "Forgot password?",
    "zablokirovano" to "Plan B is locked",
    "razblokirovat" to "Unlock",
    "citaty" to "Quotes",
    "sinhronizirovano" to "Synced",
    "sinhronizaciya" to "Syncing…",
    "ne_otpravleno" to "Not sent: %d",
    "dostupna_versiya" to "Version %s is available",
    "ustanovit" to "Install",
    "skryt" to "Dismiss",
    "skachivaem_obnovlenie" to "Downloading the update… %s",
    "ustanavlivaem_obnovlenie" to "Installing the update…",
    "obnovlenie_ne_udalos" to "The update failed",
)
