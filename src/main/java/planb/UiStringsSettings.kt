package planb

internal val settingsRU = mapOf<String, String>()
internal val settingsEN = mapOf<String, String>()
