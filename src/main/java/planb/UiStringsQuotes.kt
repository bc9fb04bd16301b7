package planb

internal val quotesRU = mapOf<String, String>()
internal val quotesEN = mapOf<String, String>()
