/*
 * Plays the bundled /chime.wav on a new daemon thread, so callers never wait for audio; calls
 * within 1500 ms of the last accepted one are dropped.
 */
import java.io.BufferedInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.LineEvent

/** Короткий звуковой сигнал; проигрывается в фоновом daemon-потоке, ошибки игнорируются. */
object Chime {
    @Volatile private var lastMs: Long = 0

    fun play() {
        val now = System.currentTimeMillis()
        if (now - lastMs < 1500) return // недавно уже прозвучало
        lastMs = now
        Thread {
            runCatching {
                val res = Chime::class.java.getResourceAsStream("/chime.wav") ?: return@runCatching
                val stream = AudioSystem.getAudioInputStream(BufferedInputStream(res))
                val clip = AudioSystem.getClip()
                stream.use { clip.open(it) }
                // Closing on STOP frees the audio line once playback ends, since nothing else
                // keeps the clip.
                clip.addLineListener { if (it.type == LineEvent.Type.STOP) clip.close() }
                clip.start()
            }
        }.apply { isDaemon = true }.start()
    }
}
