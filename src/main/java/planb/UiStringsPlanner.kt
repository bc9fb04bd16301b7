package planb

internal val plannerRU = mapOf<String, String>()
internal val plannerEN = mapOf<String, String>()
