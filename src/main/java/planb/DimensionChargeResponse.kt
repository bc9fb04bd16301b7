package planb

/** Serverrespons med listan `dims`. */
internal data class DimensionChargeResponse(
    val dims: List<DimensionChargeDto> = emptyList()
)
