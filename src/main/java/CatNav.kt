/** Под-экраны вкладки: главный, список, настройка. */
internal enum class CatNav { MAIN, LIST, SETUP }
