/*
 * Saves the bytes to a temp .jpg, opens it with the desktop's default app, and ignores any errors.
 */
import java.awt.Desktop
import java.io.File

internal suspend fun openPhoto(b: ByteArray) {
    runCatching {
        val f = File.createTempFile("planb_photo_", ".jpg")
        f.writeBytes(b)
        f.deleteOnExit()
        Desktop.getDesktop().open(f)
    }
}
