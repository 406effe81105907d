package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import java.io.Closeable
import java.io.File
import java.util.TreeMap
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.Picture

/**
 * Tembel kareli video okuyucu (JCodec): yalnızca talep edilen zamandaki kareyi verir ve
 * aradaki kareleri atlar.
 */
class VideoReader(path: String) : Closeable {
    private val ch = NIOUtils.readableChannel(File(path))
    private val grab = try { FrameGrab.createFrameGrab(ch) } catch (e: Throwable) { NIOUtils.closeQuietly(ch); throw e }

    // `pic` şu anki kare, `buf` önceden okunmuş sonraki kareler (zaman damgasına göre).
    private var pic: Picture? = null
    private var picT = -1.0
    private var picDur = 1.0 / 30.0
    private val buf = TreeMap<Double, Pair<Picture, Double>>()

    private var eof = false

    /**
     * Videodaki `t` (saniye) anını kapsayan kare. Geri sarma ya da 1.5 s'den büyük ileri
     * sıçramada yeniden konumlanır (seekToSecondSloppy); aksi hâlde kareler sırayla okunur.
     */
    fun pictureAt(t: Double): Picture? {
        val cur = pic
        // The 2 ms tolerance absorbs rounding between i / FPS and stream timestamps.
        if (cur != null && t >= picT - 0.002 && t < picT + picDur - 0.002) return cur
        if (cur == null || t < picT - 0.002 || t - picT > 1.5) {
            // A failed seek is ignored, and reading continues from the grabber's current position.
            runCatching { grab.seekToSecondSloppy(t.coerceAtLeast(0.0)) }
            buf.clear(); eof = false; pic = null; picT = -1.0
            // Konumlanma sonrası ilk kareyi al; yoksa eldeki kareyi döndür.
            if (!nextDisplay()) return cur
        }
        var guard = 0
        // Caps sequential reading at 2000 frames per call.
        while (picT + picDur <= t + 0.002 && guard++ < 2000) {
            if (!nextDisplay()) break
        }
        return pic
    }

    /** Bir sonraki kareyi önbellekten alır (gerekirse önbelleği doldurur). */
    private fun nextDisplay(): Boolean {
        while (!eof && buf.size < DEPTH) {
            // Any read exception is treated as end of stream.
            val m = runCatching { grab.nativeFrameWithMetadata }.getOrNull()
            val p = m?.picture
            if (m == null || p == null) { eof = true; break }
            // Önbelleğe almadan önce kareyi kopyala.
            buf[m.timestamp] = Picture.copyPicture(p) to m.duration
        }
        val e = buf.pollFirstEntry() ?: return false
        pic = e.value.first; picT = e.key
        // A non-positive duration keeps the previous picDur, which starts at 1/30 s.
        if (e.value.second > 0) picDur = e.value.second
        return true
    }

    /**
     * `t` karesini **ölçeklenmiş** BGRA bitmape çevirir. Kısa kenarı [side]'ın altına
     * düşmeyen en büyük 2^k altörneklemesi seçilir. `null`: kare yok.
     */
    fun bitmapAt(t: Double, side: Int = Int.MAX_VALUE): Bitmap? {
        val pic = pictureAt(t) ?: return null
        var div = 1
        val min = Math.min(pic.croppedWidth, pic.croppedHeight)
        while (min / (div * 2) >= side) div *= 2
        val (w, h, px) = Yuv.toBgra(pic, div)
        return Yuv.bitmap(w, h, px)
    }

    override fun close() = NIOUtils.closeQuietly(ch)

    private companion object {
        /** Önbellekte tutulan önceden okunmuş kare sayısı (ekrandaki hariç). */
        const val DEPTH = 6
    }
}
