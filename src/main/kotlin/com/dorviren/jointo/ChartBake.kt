package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import java.io.File
import java.io.FileOutputStream

/** Görsel şeması (ChartSpec) → önbelleklenmiş PNG.
 *  Dosya adı şemanın içeriğinden ve pişirme boyutundan türer; şema değişirse ad değişir. */
object ChartBake {
    private val dir: File
        get() = File(AppDirs.files, "images").apply { mkdirs() }

    fun fileFor(spec: ChartSpec, w: Float, h: Float): File {
        val (bw, bh) = ChartRender.bakeSize(w, h)
        return File(dir, "chart-${spec.hash()}-${bw}x${bh}.png")
    }

    /** Gerekirse pişirir ve `path`'i günceller; yol güncellendiyse true döner. */
    fun ensure(e: ImageEl): Boolean {
        val spec = e.chart ?: return false
        val f = fileFor(spec, e.w, e.h)
        // The path already points at the existing baked file, so nothing changes.
        if (e.path == f.absolutePath && f.isFile) return false
        if (!f.isFile) runCatching {
            val (bw, bh) = ChartRender.bakeSize(e.w, e.h)
            val bmp = ChartRender.bitmap(spec, bw, bh)
            // Writing to a temp file and then renaming keeps a half-written PNG from appearing
            // under the final name.
            val tmp = File(f.parentFile, f.name + ".tmp")
            FileOutputStream(tmp).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            bmp.recycle()
            // If the rename fails, the target is deleted and the rename is retried once.
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        }.onFailure { System.err.println("Jointo: çizelge pişirilemedi: $it"); return false }
        e.path = f.absolutePath
        return true
    }

    /** Pişirir, şemayı ve yolu aynı kimlikli kopyalara yazar. */
    fun rebake(p: Project, e: ImageEl) {
        ensure(e)
        // Copies are matched by id, and the source element itself is skipped.
        for (f in p.frames) for (l in f.layers) for (x in l) if (x is ImageEl && x !== e && x.id == e.id) {
            x.chart = e.chart?.copy(); x.path = e.path
        }
    }
}
