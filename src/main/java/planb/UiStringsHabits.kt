package planb

internal val habitsRU = mapOf<String, String>()
internal val habitsEN = mapOf<String, String>()
