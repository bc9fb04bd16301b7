import planb.str

// Диалог «Сохранить как…» для PDF. Возвращает выбранный файл или null, если пользователь отменил.
fun chooseTagPdfFile(safe: String): java.io.File? {
    val fd = java.awt.FileDialog(null as java.awt.Frame?, str("sohranit_pdf"), java.awt.FileDialog.SAVE)
    fd.file = str("journal_file") + " — " + safe + ".pdf"
    fd.isVisible = true                  // блокирует до выбора пути/отмены
    // Only the file name signals cancel; a missing directory falls back to an empty parent,
    // resolving relative to the working directory.
    val file = fd.file ?: return null    // null — пользователь отменил диалог
    val dir = fd.directory ?: ""
    return java.io.File(
        dir,
        file,
    )
}
