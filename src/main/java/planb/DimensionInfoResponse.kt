package planb

/** Serverrespons – objektet innehåller fältet `text` med info. */
internal data class DimensionInfoResponse(val text: String = "")
