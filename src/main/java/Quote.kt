/*
 * Holds a quote whose shown text and author switch to English only when English is active and the
 * English field is non-empty.
 */
import planb.I18n
import planb.Lang

data class Quote(val text: String, val author: String, val textEn: String = "", val authorEn: String = "") {
    val shownText get() = if (I18n.lang == Lang.EN && textEn.isNotEmpty()) textEn else text
    val shownAuthor get() = if (I18n.lang == Lang.EN && authorEn.isNotEmpty()) authorEn else author
}
