/*
 * Texts for the quotes tab, the announcements list and today's reminders board, joined into uiRU
 * and uiEN.
 */
package planb

internal val quotesRU = mapOf(
    // quotes tab
    "quotes_izbrannye" to "Избранные цитаты",
    "quotes_pusto" to "Избранных цитат пока нет",
    "quotes_podelitsya" to "Поделиться",
    // announcements
    "obyavleniya" to "Объявления",
    "obyavleniya_neprochitannyh" to "Объявления · непрочитанных: %d",
    "obyavleniy_net" to "Объявлений нет",
    // notifications board
    "napominaniya_segodnya" to "Напоминания на сегодня",
    "napominaniy_net" to "Открытых напоминаний на сегодня нет",
    "zakryt" to "Закрыть",
)

/**
 * Same keys as quotesRU; the unread text keeps its %d for the count.
 */
internal val quotesEN = mapOf(
    "quotes_izbrannye" to "Favourite quotes",
    "quotes_pusto" to "No favourite quotes yet",
    "quotes_podelitsya" to "Share",
    "obyavleniya" to "Announcements",
    "obyavleniya_neprochitannyh" to "Announcements · unread: %d",
    "obyavleniy_net" to "No announcements",
    "napominaniya_segodnya" to "Today's reminders",
    "napominaniy_net" to "No open reminders today",
    "zakryt" to "Close",
)
