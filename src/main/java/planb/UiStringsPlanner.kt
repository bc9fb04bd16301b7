package planb

internal val plannerRU = mapOf(
    "rem_pora" to "Пора: ",
)
internal val plannerEN = mapOf(
    "rem_pora" to "Time for: ",
)
