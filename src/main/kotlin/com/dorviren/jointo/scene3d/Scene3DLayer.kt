package com.dorviren.jointo.scene3d

import com.dorviren.jointo.Project
import com.dorviren.jointo.gfx.Canvas
import javax.swing.SwingUtilities
import kotlin.math.abs
import kotlin.math.sqrt
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect

/**
 * 3B sahneyi tuvale katman olarak çizer.
 */
object Scene3DLayer {
    /** Çizim uzun kenarı üst sınırı. */
    const val MAX_SIDE = 2560

    /** Tuvalin cihaz ölçeğine göre çizim piksel boyutu (en-boy korunur,
     *  [MAX_SIDE] ile sınırlı). */
    fun pixelSize(c: Canvas, p: Project): Pair<Int, Int> {
        val m = c.localToDevice()
        // The square root of the 2×2 determinant gives a uniform scale; a 2× zoom has determinant
        // 4 and scale 2. The 0.05 floor guards against a degenerate matrix.
        val scale = sqrt(abs(m[0] * m[4] - m[1] * m[3]).toDouble()).toFloat()
            .coerceAtLeast(0.05f)
        var w = p.width * scale
        var h = p.height * scale
        // Caps the long side; 3000×1500 becomes 2560×1280.
        val f = minOf(1f, MAX_SIDE / maxOf(w, h))
        w *= f; h *= f
        return w.toInt().coerceAtLeast(16) to h.toInt().coerceAtLeast(16)
    }

    /**
     * Sahneyi [c]ye belge birimlerinde çizer.
     * @param live EDT'de canlı önizleme yolunu kullanır; false ise EDT çağrısında
     *   render yapılmadan döner.
     * @return çizildi mi
     */
    fun draw(c: Canvas, p: Project, t: Float, live: Boolean): Boolean {
        val m = p.scene3d ?: return false
        val edt = SwingUtilities.isEventDispatchThread()
        if (edt && !live) return false       // EDT'de yalnız canlı modda çizilir
        if (Gl3D.failed) return false        // kalıcı GL hatası
        val (w, h) = pixelSize(c, p)
        val img = if (edt) {
            // EDT'de canlı önizleme görüntüsü kullanılır; bu görüntü burada kapatılmaz.
            Scene3DLive.imageFor(p, m, t, w, h) ?: return false
        } else {
            if (!Gl3D.available()) return false
            // Render hatası yalnız bu katmanı atlar.
            runCatching { Scene3DRuntime.renderSync(m, t, w, h) }
                .onFailure { System.err.println("Jointo 3B: kare çizilemedi: $it") }
                .getOrNull() ?: return false
        }
        try {
            // The whole image maps onto the document rectangle, so the pixel size chosen above
            // only affects sharpness, not placement.
            c.sk.drawImageRect(
                img,
                Rect.makeWH(img.width.toFloat(), img.height.toFloat()),
                Rect.makeWH(p.width.toFloat(), p.height.toFloat()),
                FilterMipmap(FilterMode.LINEAR, MipmapMode.NONE), paint.get(), true
            )
        } finally {
            // Only images rendered here are closed; the live preview image stays owned by
            // Scene3DLive.
            if (!edt) img.close()
        }
        return true
    }

    // İş parçacığı başına ayrı Paint.
    private val paint = ThreadLocal.withInitial { Paint().apply { isAntiAlias = true } }
}
