/*
 * Turns files and images that are dropped onto a marked area or pasted with Cmd/Ctrl+V into tasks
 * created on the server. Both entry points go through take, which starts one background coroutine
 * per item. Image data is scaled and re-encoded as JPEG, other files are read as raw bytes, and
 * every payload is posted by send as a multipart upload. A returned task is added to PlannerStore
 * on the main dispatcher. The observable fields dragging, busy and note are shared with the UI;
 * note is set by show, whose timer clears it only while no upload is running.
 */
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import java.awt.Color
import java.awt.Image
import java.awt.RenderingHints
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File

import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import planb.ApiClient
import planb.TokenStore
import planb.str

object FileToTask {
    var dragging by mutableStateOf(false)

    /**
     * Count of uploads in flight, changed under the object's monitor in send; while it is nonzero,
     * the delayed clear in show leaves the note in place.
     */
    var busy by mutableIntStateOf(0)
    var note: String? by mutableStateOf(null)
    /**
     * SupervisorJob keeps one failed upload from cancelling the others or the note timer.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Pending auto-hide of note; each show cancels it so an older timer cannot erase a newer
     * message.
     */
    private var noteJob: Job? = null

    private const val MAX_FILES = 5
    /**
     * 25 MiB, which is 26,214,400 bytes, checked against the file length before anything is read.
     */
    private const val MAX_BYTES = 25L * 1024 * 1024
    /**
     * Longest allowed edge, in pixels, of the JPEG produced by jpeg.
     */
    private const val MAX_SIDE = 1600
    /**
     * heic is missing from this set, so such files skip re-encoding and go up raw with the
     * image/heic type from mimes.
     */
    private val imageExt = setOf("png", "jpg", "jpeg", "gif", "bmp", "tif", "tiff", "webp")
    private val mimes = mapOf(
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png",
        "gif" to "image/gif", "webp" to "image/webp", "heic" to "image/heic",
        "pdf" to "application/pdf", "txt" to "text/plain",
        "doc" to "application/msword",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xls" to "application/vnd.ms-excel",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "ppt" to "application/vnd.ms-powerpoint",
        "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "rtf" to "application/rtf", "csv" to "text/csv",
    )

    /** Идёт ввод задачи — непустую текстовую вставку ⌘V не перехватываем. */
    var typingTask by mutableStateOf(false)

    /**
     * Used both to allow a drag to start and to decide whether a paste is handled here.
     */
    private fun canTake(t: Transferable) =
        t.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ||
            t.isDataFlavorSupported(DataFlavor.imageFlavor)

    /** Обработать перенесённое/вставленное содержимое. true — если поняли и взяли в работу. */
    fun take(t: Transferable): Boolean {
        // Without a login nothing is accepted, so the drop or key event falls through.
        if (!TokenStore.isLoggedIn) return false
        return try {
            if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                @Suppress("UNCHECKED_CAST")
                val files = (t.getTransferData(DataFlavor.javaFileListFlavor) as List<File>)
                    .filter { it.isFile }
                if (files.isNotEmpty()) {
                    // Only the first five files are sent, each in its own coroutine, so uploads
                    // run in parallel and may finish in any order.
                    files.take(MAX_FILES).forEach { f -> scope.launch { sendFile(f) } }
                    return true
                }
            }
            if (t.isDataFlavorSupported(DataFlavor.imageFlavor)) {
                // A payload that is not an Image rejects the whole transfer.
                val image = t.getTransferData(DataFlavor.imageFlavor) as? Image ?: return false
                scope.launch { sendImage(toBuffered(image), "Screenshot_${stamp()}.jpg") }
                true
            } else false
        } catch (_: Throwable) { false }
    }

    /**
     * ⌘V/Ctrl+V: файлы и картинки из системного буфера превращаем в задачи. Чистый текст
     * не трогаем; если идёт ввод задачи и в буфере есть непустой текст (без файлов),
     * вставка тоже остаётся полю ввода.
     */
    fun onKey(e: KeyEvent): Boolean {
        if (e.type != KeyEventType.KeyDown || e.key != Key.V) return false
        if (!(e.isMetaPressed || e.isCtrlPressed)) return false
        val clip = runCatching { Toolkit.getDefaultToolkit().systemClipboard.getContents(null) }.getOrNull()
            ?: return false
        // Plain text alone, with no image or file flavor, skips the block and returns false,
        // leaving the paste to the focused field.
        val hasText = clip.isDataFlavorSupported(DataFlavor.stringFlavor)
        if (!hasText || clip.isDataFlavorSupported(DataFlavor.imageFlavor) ||
            clip.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
        ) {
            // While a task is being typed, non-blank text with no file list is left to the field
            // even when an image flavor is also offered; a blank or unreadable string does not
            // count.
            val fromTyping = typingTask && hasText &&
                !clip.isDataFlavorSupported(DataFlavor.javaFileListFlavor) &&
                runCatching { (clip.getTransferData(DataFlavor.stringFlavor) as String).isNotBlank() }
                    .getOrDefault(false)
            if (!fromTyping && canTake(clip) && take(clip)) return true
        }
        return false
    }

    private suspend fun sendFile(f: File) {
        val ext = f.extension.lowercase()
        if (f.length() > MAX_BYTES) { show(str("fail_bolshoy")); return }
        if (ext in imageExt) {
            // A null result or an exception from the reader sends the file on as a raw upload
            // below.
            val img = runCatching { ImageIO.read(f) }.getOrNull()
            if (img != null) {
                // The name gets a .jpg extension because the bytes are re-encoded as JPEG.
                sendImage(img, f.nameWithoutExtension + ".jpg")
                return
            }
        }
        val bs = runCatching { f.readBytes() }.getOrNull() ?: run { show(str("fail_oshibka")); return }
        // Extensions not found in mimes are sent as application/octet-stream.
        send(bs, f.name, mimes[ext] ?: "application/octet-stream")
    }

    private suspend fun sendImage(img: BufferedImage, name: String) =
        send(jpeg(img), name, "image/jpeg")

    private suspend fun send(bytes: ByteArray, name: String, mime: String) {
        // Incremented before the request so that any pending note timer sees the upload and keeps
        // the note.
        synchronized(this) { busy++ }
        // hold leaves this message up until the next call to show replaces it.
        show(str("fail_razbor"), hold = true)
        val part = MultipartBody.Part.createFormData("file", name, bytes.toRequestBody(mime.toMediaType()))
        val res = runCatching { ApiClient.api.createTaskFromFile(part) }
        // Decremented before the result is shown, so the timer started by that message can clear
        // it once this was the last upload.
        synchronized(this) { busy-- }
        res.onSuccess { dto ->
                withContext(Dispatchers.Main) {
                    // Runs on Main before touching PlannerStore, and skips the add if a task with
                    // the same id is already present.
                    if (PlannerStore.tasks.none { it.id == dto.id }) PlannerStore.add(dto)
                }
                show(str("fail_gotovo").replace("%s", dto.title))
            }
            .onFailure { show(str("fail_oshibka")) }
    }

    private fun show(text: String, hold: Boolean = false) {
        noteJob?.cancel()
        note = text
        // After 4.5 seconds the note clears only if busy is zero; otherwise it stays as it is.
        if (!hold) noteJob = scope.launch { delay(4500); if (busy == 0) note = null }
    }

    private fun jpeg(src: BufferedImage): ByteArray {
        val side = maxOf(src.width, src.height)
        // Scale factor: a 3200×1800 image gives k = 1600/3200 = 0.5, so the output is 1600×900; an
        // 800×600 image keeps k = 1.
        val k = if (side > MAX_SIDE) MAX_SIDE.toDouble() / side else 1.0
        val w = maxOf(1, (src.width * k).toInt())
        val h = maxOf(1, (src.height * k).toInt())
        // The RGB target has no alpha, so it is filled white first and transparent areas come out
        // white instead of black.
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        out.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            color = Color.WHITE; fillRect(0, 0, w, h)
            drawImage(src, 0, 0, w, h, null); dispose()
        }
        val bos = ByteArrayOutputStream()
        // Takes the first JPEG writer that ImageIO offers.
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val param = writer.defaultWriteParam.apply {
            compressionMode = ImageWriteParam.MODE_EXPLICIT
            // Explicit compression mode is required before a custom quality of 0.85 takes effect.
            compressionQuality = 0.85f
        }
        ImageIO.createImageOutputStream(bos).use {
            writer.output = it
            writer.write(null, IIOImage(out, null, null), param)
        }
        writer.dispose()
        return bos.toByteArray()
    }

    private fun toBuffered(img: Image): BufferedImage {
        if (img is BufferedImage) return img
        // getWidth and getHeight return -1 for an image that is not loaded yet; maxOf guarantees
        // at least 1×1.
        val b = BufferedImage(maxOf(1, img.getWidth(null)), maxOf(1, img.getHeight(null)), BufferedImage.TYPE_INT_ARGB)
        b.createGraphics().apply { drawImage(img, 0, 0, null); dispose() }
        return b
    }

    private fun stamp(): String =
        java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))

    /**
     * Зона приёма drag-and-drop: брошенные файлы и изображения отправляются на сервер,
     * который заводит из них задачу. Пока над зоной тянут, выставлен dragging.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun Modifier.acceptsFiles(): Modifier = this.dragAndDropTarget(
        shouldStartDragAndDrop = { ev -> TokenStore.isLoggedIn && canTake(ev.awtTransferable) },
        target = object : DragAndDropTarget {
            // dragging is set on entry and cleared on exit, end and drop, so the highlight cannot
            // stick after any of these.
            override fun onEntered(event: DragAndDropEvent) { dragging = true }
            override fun onExited(event: DragAndDropEvent) { dragging = false }
            override fun onEnded(event: DragAndDropEvent) { dragging = false }
            // The drop counts as consumed only if take accepted the transfer.
            override fun onDrop(event: DragAndDropEvent): Boolean { dragging = false; return take(event.awtTransferable) }
        },
    )
}
