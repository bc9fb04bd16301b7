/*
 * Holds one quote with its text, author and a fav flag that defaults to false.
 */
package planb

data class QuoteDto(
    val id: String = "",
    val text: String = "",
    val author: String = "",
    val fav: Boolean = false
)
