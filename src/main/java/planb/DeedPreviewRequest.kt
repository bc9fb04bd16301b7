/*
 * Pairs a transcript with a dimension; neither has a default, so both must be given.
 */
package planb

data class DeedPreviewRequest(
    val transcript: String,
    val dimension: String
)
