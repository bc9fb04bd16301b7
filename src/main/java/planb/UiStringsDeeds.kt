package planb

internal val deedsRU = mapOf<String, String>()
internal val deedsEN = mapOf<String, String>()
