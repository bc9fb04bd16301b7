import planb.str

/** Четыре измерения; у каждого своя иконка (см. DimensionArt). */
enum class DimensionKind { PHYSICAL, MENTAL, SPIRIT, SOCIAL }

/** Ключи подписей батарей по измерениям. */
private val dimensionLabelKeys = mapOf(
    DimensionKind.PHYSICAL to "dim_telo", DimensionKind.MENTAL to "dim_razum",
    DimensionKind.SPIRIT to "dim_duh", DimensionKind.SOCIAL to "dim_otnosheniya",
)

/**
 * The dimension's canonical name: trimmed, lower-case, and the name of its [DimensionKind] when it
 * starts with one ("Spiritual" gives "spirit"); anything else is returned trimmed and lower-case.
 */
fun canonicalDimension(dimension: String): String {
    val d = dimension.trim().lowercase()
    return DimensionKind.entries.firstOrNull { d.startsWith(it.name.lowercase()) }?.name?.lowercase() ?: d
}

/** The battery's caption for a canonical dimension; an unknown dimension is shown as it is. */
fun batteryLabel(dimension: String): String =
    DimensionKind.entries.firstOrNull { it.name.lowercase() == dimension }
        ?.let { str(dimensionLabelKeys.getValue(it)) } ?: dimension
