/** One measured value shown as a small pill under a history line, e.g. "km 5". */
internal class MetricPill(val label: String, val value: String)
