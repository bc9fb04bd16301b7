package planb

/** Partial subtag update; every field is optional. */
data class SubtagUpdateReq(
    val title: String? = null,
    val status: String? = null,
    val archived: Boolean? = null,
)
