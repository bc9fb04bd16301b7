/*
 * Draws a diary's posts into an A4 PDF with PDFBox. The local helpers share the open page, its
 * content stream and the y position. They start a new page when a line or photo would cross the
 * bottom margin, and they wrap words by the font's measured width. The stream is closed before the
 * document is saved.
 */
package planb.stub

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.util.Matrix
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate

/** The diary's posts in the period as a PDF: a title line, then each post's time, text and photo. */
fun diaryPdf(d: Diary, posts: List<DiaryPost>, from: LocalDate?, to: LocalDate?): ByteArray = PDDocument().use { doc ->
    val fontFile = File(Settings.pdfFont)
    // A TrueType font with Cyrillic when the machine has one; otherwise Helvetica, which shows only Latin-1.
    val font: PDFont = if (fontFile.isFile) PDType0Font.load(doc, fontFile) else PDType1Font(Standard14Fonts.FontName.HELVETICA)
    fun printable(s: String) = if (font is PDType0Font) s else s.map { if (it.code in 32..255) it else '?' }.joinToString("")
    val margin = 50f; val width = PDRectangle.A4.width - 2 * margin
    var page = PDPage(PDRectangle.A4).also { doc.addPage(it) }
    var cs = PDPageContentStream(doc, page)
    var y = PDRectangle.A4.height - margin

    fun ensure(h: Float) {
        if (y - h >= margin) return
        cs.close(); page = PDPage(PDRectangle.A4).also { doc.addPage(it) }
        cs = PDPageContentStream(doc, page); y = PDRectangle.A4.height - margin
    }
    fun line(text: String, size: Float) {
        ensure(size * 1.4f)
        cs.beginText(); cs.setFont(font, size); cs.newLineAtOffset(margin, y - size); cs.showText(text); cs.endText()
        y -= size * 1.4f
    }
    fun paragraph(text: String, size: Float) {
        for (raw in printable(text).replace("\t", " ").split("\n")) {
            var cur = ""
            for (word in raw.split(" ")) {
                val next = if (cur.isEmpty()) word else "$cur $word"
                if (cur.isNotEmpty() && font.getStringWidth(next) / 1000 * size > width) { line(cur, size); cur = word } else cur = next
            }
            line(cur, size)
        }
    }

    paragraph(d.name, 18f)
    paragraph("${from ?: "…"} — ${to ?: "…"}", 10f)
    y -= 10f
    if (posts.isEmpty()) paragraph(if (font is PDType0Font) "Нет записей за этот период. / No posts in this period." else "No posts in this period.", 12f)
    for (p in posts) {
        val at = java.time.Instant.parse(p.createdAt).atZone(java.time.ZoneId.systemDefault()).toLocalDateTime()
        paragraph(at.toString().replace('T', ' ').take(16) + "  (" + p.role + ")", 9f)
        if (p.content.isNotBlank()) paragraph(p.content, 12f)
        val file = p.fileId?.let { Store.files[it] }
        if (file != null && file.mime.startsWith("image/")) runCatching {
            val img = PDImageXObject.createFromByteArray(doc, file.bytes, p.id)
            // The post's rotation (degrees, clockwise) turns the photo about its centre.
            val rot = Math.floorMod(p.rotation, 360)
            val (bw, bh) = if (rot == 90 || rot == 270) img.height.toFloat() to img.width.toFloat() else img.width.toFloat() to img.height.toFloat()
            val scale = minOf(1f, width / bw, 300f / bh)
            val w = bw * scale; val h = bh * scale
            ensure(h + 6f)
            cs.saveGraphicsState()
            cs.transform(Matrix.getTranslateInstance(margin + w / 2, y - h / 2))
            cs.transform(Matrix.getRotateInstance(-Math.toRadians(rot.toDouble()), 0f, 0f))
            cs.drawImage(img, -img.width * scale / 2, -img.height * scale / 2, img.width * scale, img.height * scale)
            cs.restoreGraphicsState()
            y -= h + 6f
        }
        y -= 8f
    }
    cs.close()
    ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
}
