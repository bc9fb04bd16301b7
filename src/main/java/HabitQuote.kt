import planb.I18n
import planb.Lang

/** Zitat mit optionaler englischer Fassung. */
data class HabitQuote(
    val text: String,
    val author: String,
    val textEn: String = "",
    val authorEn: String = "",
) {
    /** Sprachabhängige Anzeige; ohne englische Fassung gilt das Original. */
    val shownText: String get() = if (I18n.lang == Lang.EN && textEn.isNotEmpty()) textEn else text
    /**
     * Falls back per field, so an English quote text can appear with the original author when only
     * authorEn is empty.
     */
    val shownAuthor: String get() = if (I18n.lang == Lang.EN && authorEn.isNotEmpty()) authorEn else author
}
