/**
 * Groups rows under a keyed title; net may be null.
 */
internal class HistorySection(val key: String, val title: String, val net: Float?, val rows: List<HistoryRow>)
