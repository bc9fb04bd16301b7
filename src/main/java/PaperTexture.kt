/*
 * Loads a classpath JPEG once and exposes it as observable Compose state holding a brush that
 * tiles the image in both directions.
 */
package planb

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.toComposeImageBitmap

import org.jetbrains.skia.Image

object PaperTexture {
    /** brush pronto a caricamento riuscito; resta null se il caricamento fallisce */
    var brush: ShaderBrush? by mutableStateOf(null)
        private set

    /** carica l'immagine dal classpath. Idempotente. */
    fun load() {
        // After a failed load brush stays null, so a later call retries.
        if (brush != null) return
        // A missing resource (the !! throws) or a decode error is swallowed here, leaving brush
        // null.
        runCatching {
            val bytes = PaperTexture::class.java.getResourceAsStream("/paper_old.jpg")!!
                .use { it.readBytes() }
            val image = Image.makeFromEncoded(bytes).toComposeImageBitmap()
            brush = ShaderBrush(ImageShader(image, TileMode.Repeated, TileMode.Repeated))
        }
    }
}
