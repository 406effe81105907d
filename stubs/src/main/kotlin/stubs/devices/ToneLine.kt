// Stand-in for a microphone: the capture line of the tone microphone (see ToneMixerProvider).
// Once started it yields a sine tone at the clock's pace: a read blocks until the audio for the
// bytes asked has "arrived", as a real capture line does.
package stubs.devices

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.Control
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.LineEvent
import javax.sound.sampled.LineListener
import javax.sound.sampled.TargetDataLine
import kotlin.math.PI
import kotlin.math.sin

/** A capture line that plays a sine of [hz] at half scale in [format]. */
class ToneLine(private val hz: Double, private var format: AudioFormat, private val info: DataLine.Info) :
    TargetDataLine {
    private val listeners = mutableListOf<LineListener>()
    private var open = false
    private var running = false
    private var bufferBytes = 8192
    /** Frames handed out so far, and the clock time (ns) when frame [startFrame] was due. */
    private var frames = 0L
    private var startNanos = 0L
    private var startFrame = 0L

    override fun open(format: AudioFormat, bufferSize: Int) {
        this.format = format
        bufferBytes = bufferSize.coerceAtLeast(format.frameSize)
        open = true
        fire(LineEvent.Type.OPEN)
    }
    override fun open(format: AudioFormat) = open(format, (format.sampleRate / 2).toInt() * format.frameSize)
    override fun open() = open(format)
    override fun close() { stop(); open = false; fire(LineEvent.Type.CLOSE) }
    override fun isOpen() = open

    override fun start() {
        if (running) return
        running = true; startNanos = System.nanoTime(); startFrame = frames
        fire(LineEvent.Type.START)
    }
    override fun stop() { if (running) { running = false; fire(LineEvent.Type.STOP) } }
    override fun isRunning() = running
    override fun isActive() = running
    override fun drain() = Unit
    override fun flush() { if (running) { startNanos = System.nanoTime(); startFrame = frames } }

    /** Frames the clock has made since start that nobody has read yet, capped at the buffer. */
    private fun arrived(): Long {
        if (!running) return 0
        val due = startFrame + (System.nanoTime() - startNanos) * format.sampleRate.toDouble() / 1e9
        return (due.toLong() - frames).coerceIn(0, (bufferBytes / format.frameSize).toLong())
    }

    override fun available(): Int = (arrived() * format.frameSize).toInt()

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val fs = format.frameSize
        var want = len / fs
        var done = 0
        while (want > 0 && open) {
            val n = minOf(arrived(), want.toLong()).toInt()
            if (n == 0) { if (!running) break; Thread.sleep(2); continue }
            write(b, off + done * fs, n)
            done += n; want -= n
        }
        return done * fs
    }

    /** Writes the next [n] frames of the tone into [b] at [at]. */
    private fun write(b: ByteArray, at: Int, n: Int) {
        val ch = format.channels
        var p = at
        for (i in 0 until n) {
            val s = (sin(2 * PI * hz * (frames + i) / format.sampleRate) * 16383).toInt()
            repeat(ch) {
                val lo = (s and 0xff).toByte(); val hi = ((s shr 8) and 0xff).toByte()
                if (format.isBigEndian) { b[p] = hi; b[p + 1] = lo } else { b[p] = lo; b[p + 1] = hi }
                p += 2
            }
        }
        frames += n
    }

    override fun getFormat(): AudioFormat = format
    override fun getBufferSize() = bufferBytes
    override fun getFramePosition() = frames.toInt()
    override fun getLongFramePosition() = frames
    override fun getMicrosecondPosition() = (frames * 1_000_000.0 / format.sampleRate).toLong()
    override fun getLevel() = if (running) 0.5f else 0f
    override fun getLineInfo(): Line.Info = info
    override fun getControls(): Array<Control> = emptyArray()
    override fun isControlSupported(control: Control.Type?) = false
    override fun getControl(control: Control.Type?): Control = throw IllegalArgumentException("no controls")
    override fun addLineListener(listener: LineListener) { listeners += listener }
    override fun removeLineListener(listener: LineListener) { listeners -= listener }

    private fun fire(type: LineEvent.Type) {
        val e = LineEvent(this, type, frames)
        listeners.toList().forEach { it.update(e) }
    }
}
