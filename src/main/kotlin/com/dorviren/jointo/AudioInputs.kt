package com.dorviren.jointo

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine
import kotlin.math.roundToInt

/**
 * Input-device discovery, line opening and PCM conversion on top of javax.sound.
 */
object AudioInputs {

    /** Sample rates probed on each device. */
    val COMMON_RATES = listOf(44100, 48000, 88200, 96000)

    private val CHANNEL_TRIES = listOf(1, 2, 4, 6, 8, 16)

    /** A signed little-endian PCM format, 16-bit unless [bits] says otherwise. */
    fun format(sampleRate: Int, channels: Int, bits: Int = 16) = AudioFormat(
        AudioFormat.Encoding.PCM_SIGNED,
        sampleRate.toFloat(),
        bits,
        channels,
        channels * bits / 8,
        sampleRate.toFloat(),
        false,
    )

    /**
     * Every mixer that exposes at least one capture line and supports at least one probed channel
     * count at 48 kHz or 44.1 kHz. Rates are probed at the smallest supported channel count; if none
     * match, 44.1 kHz is reported.
     */
    fun devices(): List<AudioInputDevice> {
        // Any failure while enumerating reports no devices rather than throwing.
        return runCatching {
            AudioSystem.getMixerInfo().mapNotNull { mi ->
                val mixer = runCatching { AudioSystem.getMixer(mi) }.getOrNull() ?: return@mapNotNull null
                // Mixers without a TargetDataLine are skipped.
                if (mixer.targetLineInfo.none { it.lineClass == TargetDataLine::class.java }) {
                    return@mapNotNull null
                }
                // A channel count counts as supported if either rate accepts it.
                val supported = CHANNEL_TRIES.filter { ch ->
                    mixer.isLineSupported(DataLine.Info(TargetDataLine::class.java, format(48000, ch))) ||
                    mixer.isLineSupported(DataLine.Info(TargetDataLine::class.java, format(44100, ch)))
                }
                if (supported.isEmpty()) return@mapNotNull null
                // supported is non-empty here, so min() cannot throw.
                val rates = COMMON_RATES.filter { r ->
                    mixer.isLineSupported(DataLine.Info(TargetDataLine::class.java, format(r, supported.min())))
                }
                AudioInputDevice(
                    id = mi.vendor + "|" + mi.name,
                    name = mi.name,
                    description = mi.description,
                    maxChannels = supported.max(),
                    sampleRates = rates.ifEmpty { listOf(44100) },
                    mixer = mi,
                )
            }
        }.getOrDefault(emptyList())
    }

    /** Looks up a device by id; null for "default", a null id or no match. */
    fun find(id: String?): AudioInputDevice? =
        if (id == null || id == "default") null else devices().firstOrNull { it.id == id }

    /** Opens the capture line on this device's mixer, or the system default when there is none. */
    internal fun openTarget(dev: AudioInputDevice?, fmt: AudioFormat, bufferBytes: Int): TargetDataLine {
        val info = DataLine.Info(TargetDataLine::class.java, fmt)
        val mixerInfo = dev?.mixer
        // Without a mixer, AudioSystem picks the default capture line.
        val line = if (mixerInfo != null) {
            AudioSystem.getMixer(mixerInfo).getLine(info) as TargetDataLine
        } else {
            AudioSystem.getLine(info) as TargetDataLine
        }
        line.open(fmt, bufferBytes)
        return line
    }

    /** Opens the default playback line. */
    internal fun openSource(fmt: AudioFormat, bufferBytes: Int): SourceDataLine {
        val line = AudioSystem.getLine(DataLine.Info(SourceDataLine::class.java, fmt))
            as SourceDataLine
        line.open(fmt, bufferBytes)
        return line
    }

    // --- PCM conversion ---------------------------------------------------------------------

    /**
     * Decodes interleaved signed little-endian PCM into normalised float, one sample per channel,
     * no mixdown. 16-bit samples are read as such; any other width is read as 24-bit.
     */
    fun pcmToFloat(src: ByteArray, bytes: Int, bits: Int, dst: FloatArray): Int {
        // Samples are read in pairs of bytes unless bits is 16; any other width is read as three
        // bytes.
        val bps = bits / 8
        var i = 0
        // A trailing partial sample is dropped, e.g. 5 bytes at 16 bits gives 2 samples.
        val n = bytes / bps
        for (o in 0 until n) {
            dst[o] = when (bps) {
                // Only the low byte is masked, so the high byte carries the sign; 0x00,0x80 gives
                // -32768, which is -1.0.
                2 -> ((src[i].toInt() and 0xFF) or (src[i + 1].toInt() shl 8)).toShort() / 32768f
                else -> {
                    // The top byte is left unmasked so it sign-extends; dividing by 2^23 maps
                    // 0xFF,0xFF,0x7F (8388607) to just under 1.0.
                    val v = (src[i].toInt() and 0xFF) or
                        ((src[i + 1].toInt() and 0xFF) shl 8) or
                        (src[i + 2].toInt() shl 16)
                    v / 8388608f
                }
            }
            i += bps
        }
        return n
    }

    /**
     * Encodes [n] float samples to 16-bit little-endian PCM, clamping to [-1, 1].
     */
    fun floatToPcm16(src: FloatArray, n: Int, dst: ByteArray) {
        for (k in 0 until n) {
            // Scaling by 32767 keeps the output symmetric, so -1 maps to -32767 and -32768 is
            // never written; 0.5 rounds to 16384, written as 0x00, 0x40.
            val v = (src[k].coerceIn(-1f, 1f) * 32767f).roundToInt()
            dst[2 * k] = v.toByte()
            dst[2 * k + 1] = (v shr 8).toByte()
        }
    }
}
