package com.dorviren.jointo.scene3d

import com.dorviren.jointo.AppDirs
import com.dorviren.jointo.ImageEl
import com.dorviren.jointo.Project
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import javax.swing.SwingUtilities
import org.jetbrains.skia.EncodedImageFormat

/**
 * 3B sahneyi kare kare görsellere pişirir: her kare için off-screen render
 * ([Scene3DRuntime]) → WebP görsel; katman `role="scene3d"` görsele döner.
 * UI iş parçacığı dışından çağrılır (UI iş parçacığında senkron render veto edilir).
 */
object Scene3DBake {

    /** Görsel sürümü: hash'e girer, değişirse eski bake'ler geçersiz olur. */
    const val RENDER_VERSION = 1

    /** Çıktı uzun kenarı üst sınırı. */
    const val MAX_SIDE = 1920

    /** Pişirilmiş görsellerin rolü. */
    const val ROLE = "scene3d"

    private val imgDir: File get() = File(AppDirs.files, "images").also { it.mkdirs() }

    /** Bake piksel boyutu (en-boy korunur, üst sınır bağlanır). */
    fun size(p: Project): Pair<Int, Int> {
        // Scale never exceeds 1, so small projects are not upscaled; for example 3840×2160 gives
        // scale 0.5 and a 1920×1080 bake.
        val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(p.width, p.height))
        // Each side has a floor of 16 pixels, even for very thin or tiny documents.
        return (p.width * scale).toInt().coerceAtLeast(16) to
                (p.height * scale).toInt().coerceAtLeast(16)
    }

    /** Ortak kare zamanları. */
    fun times(p: Project): FloatArray = FloatArray(p.frames.size) { p.timeOf(it) }

    /** Render işinin fingerprint'i: içerik + boyut + bake parametreleri. */
    fun hash(p: Project): String {
        // Without a scene the fingerprint is empty, and no rendering happens.
        val m = p.scene3d ?: return ""
        val (w, h) = size(p)
        val md = MessageDigest.getInstance("SHA-1")
        md.update(m.contentJson().toByteArray())
        // Frame times use four decimals and Locale.ROOT, so the same project hashes the same
        // whatever the system locale's decimal separator.
        md.update(
            "$w×$h|$RENDER_VERSION|${p.fps}|${
                times(p).joinToString(",") { "%.4f".format(Locale.ROOT, it) }
            }".toByteArray()
        )
        // The 20-byte SHA-1 digest becomes 40 lowercase hex characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    class Result(val hash: String, val w: Int, val h: Int, val files: List<String>)

    fun layerIndex(p: Project): Int {
        val m = p.scene3d ?: return -1
        return p.layerIndex(m.layer)
    }

    /** Hash ve kare sayısı tutuyor ve her karede pişirilmiş görsel yerindeyse
     *  yeniden render gereksizdir. */
    fun needed(p: Project): Boolean {
        val m = p.scene3d ?: return false
        val li = layerIndex(p)
        if (li < 0) return false        // katman yok
        if (m.bake.hash == hash(p) && m.bake.n == p.frames.size) {
            // Hash tutsa bile görselin ya da dosyanın kaybolmuş olabilmesi
            // ihtimaline karşı dosyaların yerinde olduğu kontrol edilir.
            return p.frames.any {
                // Only the first element of the layer is inspected; a missing, non-image or
                // foreign-role element forces a rebake.
                val e = it.layers.getOrNull(li)?.firstOrNull() as? ImageEl
                e == null || e.role != ROLE || !File(e.path).isFile
            }
        }
        return true
    }

    /**
     * Kareleri sıralı render edip diske yazar. [cancel] true dönerse null döner.
     * @throws IllegalStateException EDT'den çağrılırsa
     */
    fun render(
        p: Project,
        progress: (Float) -> Unit = {},
        cancel: () -> Boolean = { false }
    ): Result? {
        val m = p.scene3d ?: return null
        check(!SwingUtilities.isEventDispatchThread()) {
            "pişirme UI iş parçacığında çalışmaz"
        }
        if (!Gl3D.available()) return null      // GL yok
        val hash = hash(p)
        val (w, h) = size(p)
        val ts = times(p)
        val snap = m.copy()                     // UI mutasyonlarından kopuk veri
        val files = ArrayList<String>(ts.size)
        // File names carry the first 8 hash characters, so frames already written by an earlier
        // run with the same fingerprint are reused by the existence check below.
        val tag = hash.take(8)
        for (i in ts.indices) {
            if (cancel()) return null
            val f = File(imgDir, "${p.id}-s3d-$tag-%04d.webp".format(i))
            if (!f.isFile) {
                val img = Scene3DRuntime.renderSync(snap, ts[i], w, h)
                try {
                    // WebP kodlanamazsa PNG'ye düşülür.
                    val data = img.encodeToData(EncodedImageFormat.WEBP, 82)
                        ?: img.encodeToData(EncodedImageFormat.PNG)
                        ?: error("görüntü kodlanamadı")
                    // atomik yazım: yarım dosya görülmesin
                    val tmp = File(imgDir, f.name + ".tmp")
                    tmp.writeBytes(data.bytes)
                    // If rename fails, the temporary file is copied over the target and then
                    // removed.
                    if (!tmp.renameTo(f)) { tmp.copyTo(f, true); tmp.delete() }
                } finally {
                    img.close()
                }
            }
            files += f.absolutePath
            // Progress is the fraction of frames done; the third of four frames reports 0.75.
            progress((i + 1f) / ts.size)
        }
        return Result(hash, w, h, files)
    }

    /**
     * Sonucu projeye uygular: her karede katmanı belge boyunda pişirilmiş görselle değiştirir.
     * Geçersiz sonuç (kare sayısı/hash uyuşmazlığı/katman yok) sessizce reddedilir.
     * @return uygulandı mı
     */
    fun apply(p: Project, r: Result): Boolean {
        val m = p.scene3d ?: return false
        val li = layerIndex(p)
        // A result whose hash no longer matches means the project changed after rendering, so it
        // is not applied.
        if (li < 0 || r.files.size != p.frames.size || hash(p) != r.hash) return false
        for ((i, f) in p.frames.withIndex()) {
            // Pads missing layer lists so the indexed assignment below cannot go out of range.
            while (f.layers.size <= li) f.layers.add(mutableListOf())
            f.layers[li] = mutableListOf(
                ImageEl(
                    path = r.files[i],
                    x = p.width / 2f,
                    y = p.height / 2f,
                    w = p.width.toFloat(),
                    h = p.height.toFloat(),
                    role = ROLE
                )
            )
            f.rev++
        }
        m.bake = BakeInfo(imgDir.absolutePath, "webp", r.w, r.h, r.hash, r.files.size)
        // Runs only after the new bake info is stored; it deletes this project's files with any
        // other tag.
        cleanup(p, r.hash.take(8))
        return true
    }

    /** Geride kalmış bake dosyalarını sil (projeye ait, aynı etiket değil). */
    fun cleanup(p: Project, keepTag: String) {
        // The trailing dash keeps a tag from matching a longer tag with the same prefix.
        val keep = "${p.id}-s3d-$keepTag-"
        imgDir.listFiles { f ->
            f.name.startsWith("${p.id}-s3d-") && !f.name.startsWith(keep)
        }?.forEach { it.delete() }
    }

    /** Gerekliyse render et ve uygula; false ⇒ pişirilemedi. */
    fun ensure(p: Project, progress: (Float) -> Unit = {}): Boolean {
        // Nothing to do counts as success.
        if (!needed(p)) return true
        val r = render(p, progress) ?: return false
        return apply(p, r)
    }
}
