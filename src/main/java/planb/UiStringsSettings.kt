package planb

internal val settingsRU = mapOf(
    // sign-in and subscription errors
    "oshibka_servera" to "Ошибка сервера (%d)",
    "net_svyazi_s_serverom" to "Нет связи с сервером",
    "pismo_so_ssylkoy_otpravleno" to "Письмо со ссылкой отправлено",
    "pokupka_ne_udalas" to "Покупка не удалась",
    "pokupka_zhdet" to "Покупка ожидает подтверждения",
    "ne_udalos_udalit_akkaunt" to "Не удалось удалить аккаунт",
    // calendars and mail
    "kalendar_ne_dobavili" to "Не удалось добавить календарь",
    "kalendari_ne_zagruzilis" to "Не удалось загрузить календари",
    "ne_udalos_smenit_adres" to "Не удалось сменить адрес",
    "pochta_ne_zagruzilas" to "Не удалось загрузить настройки почты",
    // files to tasks
    "fail_bolshoy" to "Файл больше 25 МБ",
    "fail_oshibka" to "Не удалось отправить файл",
    "fail_razbor" to "Разбираем файл…",
    "fail_gotovo" to "Задача создана: %s",
    // popups and announcements
    "ya" to "я",
    "rem_zadacha_v" to "Задача в %s",
    "rem_zadacha_cherez" to "Задача через %d мин",
    "nazad" to "← Назад",
)

internal val settingsEN = mapOf(
    "oshibka_servera" to "Server error (%d)",
    "net_svyazi_s_serverom" to "No connection to the server",
    "pismo_so_ssylkoy_otpravleno" to "We sent you an email with a link",
    "pokupka_ne_udalas" to "Purchase failed",
    "pokupka_zhdet" to "Purchase is awaiting approval",
    "ne_udalos_udalit_akkaunt" to "Could not delete the account",
    "kalendar_ne_dobavili" to "Could not add the calendar",
    "kalendari_ne_zagruzilis" to "Could not load calendars",
    "ne_udalos_smenit_adres" to "Could not change the address",
    "pochta_ne_zagruzilas" to "Could not load mail settings",
    "fail_bolshoy" to "File is larger than 25 MB",
    "fail_oshibka" to "Could not send the file",
    "fail_razbor" to "Reading the file…",
    "fail_gotovo" to "Task created: %s",
    "ya" to "me",
    "rem_zadacha_v" to "Task at %s",
    "rem_zadacha_cherez" to "Task in %d min",
    "nazad" to "← Back",
)
