package com.dorviren.jointo

import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * Bir kayıt geçişinin durumu (saf, test edilebilir). Giriş bloklarına
 * [processInput] (seviye ölçümü + gecikme telafisi + punch kırpması),
 * çıkış bloklarına [renderOutput] (metronom) uygulanır.
 */
class TakeRecorder(
    val config: RecordConfig,
    val metronome: Metronome,
    val countInBars: Int = 1,
    /** Doluysa yalnızca bu bölge kaydedilir (punch-in/out). */
    val punch: PunchRange? = null,
    /** Giriş konumu bu kadar kare geriye kaydırılır (round-trip gecikme telafisi). */
    val latencyFrames: Int = 0,
    /** Kaydın başladığı mutlak konum (kare). */
    val startFrame: Long = 0,
    /** Kayıt sırasında da klik çal; false = klik yalnız count-in'de. */
    val clickWhileRecording: Boolean = true,
    /** Metronom bar ızgarasının başlangıç karesi. */
    val barOrigin: Long = 0,
) {
    val sampleRate get() = config.sampleRate
    /** Count-in bölgesinin uzunluğu (kare). */
    val countInFrames: Long = (countInBars * metronome.framesPerBar(sampleRate)).roundToLong()
    /** Transport bu konumdan başlar (count-in dahil). */
    val transportStart: Long = startFrame - countInFrames

    /**
     * Counts raw input frames. The latency is subtracted only when converting to a position.
     */
    private var inCounter = 0L   // gecikme düşülmeden ilerler (konum = bu - gecikme)
    private var outCounter = 0L
    private val nsel = config.selected.size
    private val recFrom = punch?.inFrame ?: startFrame
    /**
     * Without a punch range, recording starts at startFrame and has no end.
     */
    private val recTo = punch?.outFrame ?: Long.MAX_VALUE
    /**
     * Initial capacity is 4 seconds per selected channel.
     */
    private var data = Array(nsel) { FloatArray(config.sampleRate * 4) }
    private var written = 0

    val meter = LevelMeter(nsel, sampleRate)

    /** Girişin temsil ettiği mutlak konum (gecikme düşülmüş). */
    val inputPosition get() = transportStart + inCounter - latencyFrames
    val outputPosition get() = transportStart + outCounter
    val inCountIn get() = outputPosition < startFrame
    val punchDone get() = punch != null && inputPosition >= recTo

    /** Bir giriş bloğu: seviye ölçümü, gecikme telafisi ve kayıt bölgesine kırpma. */
    fun processInput(block: FloatArray, frames: Int) {
        val stride = config.deviceChannels
        meter.process(block, frames, stride, config.selected)
        // For example, transportStart −48000, inCounter 48256 and latency 256 give base 0.
        val base = transportStart + inCounter - latencyFrames     // bu blok girişinin konumu
        val a = max(recFrom, base)
        val b = min(recTo, base + frames)
        if (b > a) {
            // Frames from recFrom through the end of this block's recorded part.
            val need = (b - recFrom).toInt()
            if (need > data[0].size) {
                // Grows at least twofold, so repeated small blocks don't copy every time.
                data = Array(nsel) { data[it].copyOf(max(need, data[it].size * 2)) }
            }
            for (f in a until b) {
                val bi = (f - base).toInt()
                val di = (f - recFrom).toInt()
                // The block is interleaved with deviceChannels per frame. Selected channel k lands
                // in row k.
                config.selected.forEachIndexed { k, ch -> data[k][di] = block[bi * stride + ch] }
            }
            written = max(written, need)
        }
        inCounter += frames
    }

    /** Çıkış bloğuna metronom kliğini yaz; üretilen klikleri döndür. */
    fun renderOutput(out: FloatArray, frames: Int, channels: Int): List<Click> {
        // The position is read before the counter advances, so p is this block's first frame.
        val p = outputPosition
        outCounter += frames
        val cut = if (clickWhileRecording) Long.MAX_VALUE else startFrame   // klik yalnız count-in'deyse kayıt başında kesilir
        if (p >= cut) return emptyList()
        // Clicks stop exactly at startFrame. For example, p = startFrame−100 with 256 frames
        // renders 100.
        val n = if (cut == Long.MAX_VALUE) frames else min(frames.toLong(), cut - p).toInt()
        return metronome.render(out, n, channels, p, sampleRate, barOrigin)
    }

    /** Sonlandır: yazılmışsa [Take] döndür. */
    fun finish(name: String): Take? {
        // Null when no input frame ever fell inside the recording region.
        if (written == 0) return null
        // Trimmed to written, dropping spare capacity. The take starts at recFrom, which is the
        // punch-in point when a punch range is set.
        val ch = Array(nsel) { data[it].copyOf(written) }
        return Take(UUID.randomUUID().toString(), name, recFrom, sampleRate, ch,
            sourceChannels = config.selected)
    }
}
