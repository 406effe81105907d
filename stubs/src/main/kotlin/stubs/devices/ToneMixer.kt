// Stand-in for a microphone: the mixer of the tone microphone (see ToneMixerProvider). It holds
// one capture line, a ToneLine, in 16-bit signed PCM at any rate, mono or stereo.
package stubs.devices

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Control
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.LineListener
import javax.sound.sampled.LineUnavailableException
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine

/** A mixer whose only line is a [ToneLine] playing [hz]. */
class ToneMixer(private val hz: Double) : Mixer {
    private val lines = mutableListOf<ToneLine>()

    override fun getMixerInfo(): Mixer.Info = INFO
    override fun getSourceLineInfo(): Array<Line.Info> = emptyArray()
    override fun getTargetLineInfo(): Array<Line.Info> = arrayOf(LINE_INFO)
    override fun getSourceLineInfo(info: Line.Info?): Array<Line.Info> = emptyArray()
    override fun getTargetLineInfo(info: Line.Info?): Array<Line.Info> =
        if (info == null || info.matches(LINE_INFO)) arrayOf(LINE_INFO) else emptyArray()
    override fun isLineSupported(info: Line.Info?): Boolean = info != null && info.matches(LINE_INFO)

    override fun getLine(info: Line.Info?): Line {
        if (!isLineSupported(info)) throw LineUnavailableException("not supported: $info")
        val want = (info as? DataLine.Info)?.formats?.firstOrNull { f -> FORMATS.any { f.matches(it) } }
        return ToneLine(hz, want ?: AudioFormat(44100f, 16, 1, true, false), LINE_INFO).also { lines += it }
    }

    override fun getMaxLines(info: Line.Info?): Int = if (isLineSupported(info)) AudioSystem.NOT_SPECIFIED else 0
    override fun getSourceLines(): Array<Line> = emptyArray()
    override fun getTargetLines(): Array<Line> = lines.filter { it.isOpen }.toTypedArray()
    override fun synchronize(lines: Array<out Line>?, maintainSync: Boolean) =
        throw IllegalArgumentException("synchronization is not supported")
    override fun unsynchronize(lines: Array<out Line>?) = Unit
    override fun isSynchronizationSupported(lines: Array<out Line>?, maintainSync: Boolean) = false

    // The mixer itself has nothing to open.
    override fun getLineInfo(): Line.Info = Line.Info(Mixer::class.java)
    override fun open() = Unit
    override fun close() = lines.forEach { it.close() }
    /**
     * Always true in this stub, before open() and after close() alike, unlike a Java Sound mixer,
     * which reports false until it is opened and again once it is closed.
     */
    override fun isOpen(): Boolean = true
    override fun getControls(): Array<Control> = emptyArray()
    override fun isControlSupported(control: Control.Type?) = false
    override fun getControl(control: Control.Type?): Control = throw IllegalArgumentException("no controls")
    /**
     * Listeners are dropped in this stub, so no OPEN or CLOSE event for the mixer ever reaches
     * them, whereas a Java Sound line notifies its listeners of such changes.
     */
    override fun addLineListener(listener: LineListener?) = Unit
    override fun removeLineListener(listener: LineListener?) = Unit

    companion object {
        val INFO = object : Mixer.Info(
            "Jointo test microphone", "stubs", "Stand-in microphone that plays a sine tone", "1",
        ) {}

        private val N = AudioSystem.NOT_SPECIFIED.toFloat()

        /** 16-bit signed PCM, any rate, mono or stereo, either byte order. */
        val FORMATS = listOf(1, 2).flatMap { ch ->
            listOf(false, true).map { be ->
                AudioFormat(AudioFormat.Encoding.PCM_SIGNED, N, 16, ch, ch * 2, N, be)
            }
        }
        val LINE_INFO = DataLine.Info(TargetDataLine::class.java, FORMATS.toTypedArray(), 2048, 1 shl 20)
    }
}
