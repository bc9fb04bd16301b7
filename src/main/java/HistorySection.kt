/**
 * net is null when the section shows no total.
 */
private class HistorySection(val key: String, val title: String, val net: Float?, val rows: List<HistoryRow>)
