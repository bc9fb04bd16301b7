package planb

import com.google.gson.annotations.SerializedName

/**
 * One page of the seeded quote feed.
 */
data class QuotesPageDto(
    val quotes: List<QuoteDto> = emptyList(),
    val seed: Long = 0L,
    val page: Int = 0,
    val total: Int = 0,
    @SerializedName("has_more") val hasMore: Boolean = false
)
