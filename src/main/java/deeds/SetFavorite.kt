import planb.QuoteDto

/** Marks or unmarks a quote as favourite in the store. */
suspend fun setFavorite(store: DeedsStore, q: QuoteDto, fav: Boolean) {
    // Suspends until the store call returns; any exception is not caught here.
    store.setQuoteFavorite(q, fav)
}
