/**
 * Plain value holding one store product's id, display price, title and description.
 */
data class MacStoreProduct(val id: String, val displayPrice: String, val title: String, val desc: String)
