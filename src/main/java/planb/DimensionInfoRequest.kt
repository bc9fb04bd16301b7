package planb

/** Requestobjekt med den dimension som info efterfrågas för. */
internal data class DimensionInfoRequest(val dimension: String)
