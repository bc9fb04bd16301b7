/*
 * Captures microphone audio through Java Sound into an in-memory PCM buffer and packages it as
 * WAV. start() opens a line and starts a daemon thread that copies reads into the shared buffer
 * while the volatile recording flag is true. stopToWav() or cancel() clears the flag, waits
 * briefly for the thread and closes the line; only start() resets the buffer.
 */
package planb

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine

/**
 * 桌面端麦克风录音：使用 Java Sound。
 * 录制 16kHz/16-bit/mono PCM，start() 启动、stopToWav() 停止并返回标准 WAV 字节。
 */
object VoiceRecorder {
    /**
     * 16000 Hz, 16-bit signed, mono, little-endian, so each frame is 2 bytes.
     */
    private val format = AudioFormat(16000f, 16, 1, true, false)
    private var line: TargetDataLine? = null
    @Volatile private var recording = false
    private var thread: Thread? = null
    private val buffer = ByteArrayOutputStream()

    val isRecording: Boolean get() = recording

    fun start(): Boolean {
        // A second start while recording reports success without opening another line.
        if (recording) return true
        val info = DataLine.Info(TargetDataLine::class.java, format)
        if (!AudioSystem.isLineSupported(info)) return false
        // Any exception from getLine, open or start makes this return false.
        return runCatching {
            val l = AudioSystem.getLine(info) as TargetDataLine
            l.open(format)
            l.start()
            line = l
            buffer.reset()
            recording = true
            thread = Thread {
                val buf = ByteArray(4096)
                // The loop ends only after the current read returns, which is why the stop paths
                // join the thread.
                while (recording) {
                    val n = l.read(buf, 0, buf.size)
                    if (n > 0) synchronized(buffer) { buffer.write(buf, 0, n) }
                }
            }.apply { isDaemon = true; start() }
            true
        }.getOrDefault(false)
    }

    /** 停止录音，返回 WAV 字节；未在录音或无数据时返回 null。 */
    fun stopToWav(): ByteArray? {
        if (!recording) return null
        recording = false
        // The join is capped at 1500 ms so stopping cannot hang on a blocked read.
        runCatching { thread?.join(1500) }
        runCatching { line?.stop(); line?.close() }
        line = null
        thread = null
        val pcm = synchronized(buffer) { buffer.toByteArray() }
        if (pcm.isEmpty()) return null
        // The length is given in frames: 32000 bytes / 2 = 16000 frames, one second of audio.
        val ais = AudioInputStream(ByteArrayInputStream(pcm), format, (pcm.size / format.frameSize).toLong())
        val out = ByteArrayOutputStream()
        AudioSystem.write(ais, AudioFileFormat.Type.WAVE, out)
        return out.toByteArray()
    }

    /**
     * Drops the take without building a WAV; the leftover bytes are cleared by the next start().
     */
    fun cancel() {
        if (recording) {
            recording = false
            runCatching { thread?.join(500) }
            runCatching { line?.stop(); line?.close() }
            line = null
            thread = null
        }
    }
}
