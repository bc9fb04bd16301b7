// Записать байты в выбранный файл и открыть его системно. Возвращает true, если всё удалось.
fun saveAndOpenPdf(chosen: java.io.File, bytes: ByteArray): Boolean = runCatching {
    chosen.writeBytes(bytes)
    // If opening fails after a successful write, the result is still false though the file exists.
    java.awt.Desktop.getDesktop().open(chosen)   // сразу открыть в системном просмотрщике
}.isSuccess
