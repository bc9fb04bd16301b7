import planb.ApiClient
import planb.ChargeHistoryResponse

/** Loads a charge-history page; null on failure. */
suspend fun loadChargeHistory(dimension: String, before: Int?): ChargeHistoryResponse? =
    runCatching { ApiClient.api.chargeHistory(dimension, todayJd, before) }.getOrNull()
