import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/** Кладёт текст в системный буфер обмена. */
fun copyToClipboard(text: String) {
    // A null owner means no callback when another program later takes the clipboard.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
}
