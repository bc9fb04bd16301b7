package planb

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/** Простой i18n без внешних бандлеров: переключаемый язык + набор строк. */
object I18n {
  private val prefs = planbPrefs
  private const val KEY = "ui_lang"

  /**
   * Compose state, so reading lang recomposes observers when set() changes it.
   */
  var lang: Lang by mutableStateOf(initialLang())

  /** Сохранённый язык (при ошибке — RU), иначе язык системы. */
  private fun initialLang(): Lang =
    runCatching { prefs.get(KEY, "") }.getOrDefault("").let { s -> if (s.isNotEmpty()) runCatching { Lang.valueOf(s) }.getOrDefault(Lang.RU) else
        if (Locale.getDefault().language == "ru") Lang.RU else Lang.EN }

  /** Колбэк на смену языка — вызывается ПОСЛЕ сохранения. */
  var onChange: ((Lang) -> Unit)? = null

  /** Сменить язык: стейт + запись выбора + оповестить. */
  fun set(l: Lang) {
    // State changes before persistence, so a failed write still switches the UI.
    lang = l
    runCatching { prefs.put(KEY, l.name) }
    // Listener failures are swallowed so they cannot break the language switch.
    runCatching { onChange?.invoke(l) }
  }

  private val all = mapOf(Lang.RU to stringsRU, Lang.EN to stringsEN)

  /**
   * Falls back to RU strings if a Lang lacks an entry.
   */
  val s: Strings get() = all[lang] ?: stringsRU

  /** Ключ-строка для кейсов, не покрытых полями Strings; для EN запасной вариант — RU, затем сам ключ. */
  fun ui(key: String): String = (if (lang == Lang.EN) uiEN[key] else null) ?: uiRU[key] ?: key
}
