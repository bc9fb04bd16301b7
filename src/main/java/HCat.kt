/** Local habit-category model. */
data class HCat(val name: String, val color: String, val habits: List<String>)
