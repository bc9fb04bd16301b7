package planb

internal val tagsRU = mapOf(
    "ssylka_skopirovana" to "Ссылка скопирована",
    "sohranit_pdf" to "Сохранить PDF",
    "journal_file" to "Журнал",
)
internal val tagsEN = mapOf(
    "ssylka_skopirovana" to "Link copied",
    "sohranit_pdf" to "Save PDF",
    "journal_file" to "Journal",
)
