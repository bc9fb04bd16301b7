import planb.ApiClient

// Загрузить PDF-выписку дневника за период; null — при любой ошибке.
suspend fun exportDiaryPdfBytes(id: String?, fromIso: String, toIso: String): ByteArray? = runCatching {
    // A null id throws here and becomes a null result; use closes the response body.
    ApiClient.api.exportDiaryPdf(id!!, fromIso, toIso).use { resp -> resp.bytes() }
}.getOrNull()
