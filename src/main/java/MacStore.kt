/**
 * App Store access on the desktop. There is no store bridge here, so the store
 * reports itself as unavailable, offers no products and restores nothing.
 */
object MacStore {
    /**
     * Product ids are fixed strings, and ALL lists exactly these three in this order.
     */
    const val MONTHLY = "ru.impeltech.plnb.sub.monthly"
    const val YEARLY = "ru.impeltech.plnb.sub.yearly"
    const val LIFETIME = "ru.impeltech.plnb.lifetime"
    val ALL = listOf(MONTHLY, YEARLY, LIFETIME)

    /** No store bridge → no App Store products. */
    suspend fun loadProducts(): Pair<List<MacStoreProduct>, String?> = emptyList<MacStoreProduct>() to null

    /** Native IAP isn't usable here. */
    suspend fun available(): Boolean = false

    /**
     * Returns (transaction, error); here the transaction is always null and the error always set.
     */
    suspend fun purchase(productId: String): Pair<String?, String?> = null to "store unavailable"

    /** No App Store product exists for any plan. */
    fun productFor(planId: String): String? = null

    /** Re-asserted App Store entitlements by product id (always empty: no bridge). */
    suspend fun restore(): List<String> = emptyList()
}
