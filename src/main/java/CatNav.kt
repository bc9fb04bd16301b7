/** Под-экраны вкладки: главный, список, настройка. */
private enum class CatNav { MAIN, LIST, SETUP }
