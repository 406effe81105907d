package com.dorviren.jointo

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Bir elemanın (x,y,w,h) dikdörtgeni ve döndürmesi için yardımcı matematik + tanıcılar:
 * tanıcı konumları (handlePos), isabet testi (handleAt/inside), kapsayan kutu (bounds),
 * yeniden boyutlandırma (resize), döndürme açısı (angle) ve imleç seçimi (cursor).
 *
 * b dizisi: x,y = öğenin sol-üst köşesi, w,h = boyut.
 */
object DocXf {

    /** 8 tanıcı için, elemanın (0,0,w,h) bağlamındaki normalleşmiş (0..1) konumları.
     *  Sıra: ÜSTSOL, ÜST, ÜSTSAĞ, SAĞ, ALTSAĞ, ALT, ALTSOL, SOL. */
    val HX = floatArrayOf(0f, .5f, 1f, 1f, 1f, .5f, 0f, 0f)
    /**
     * Even indices are corners and odd ones edge midpoints; bounds and the small-item handle set
     * rely on this order.
     */
    val HY = floatArrayOf(0f, 0f, 0f, .5f, 1f, 1f, 1f, .5f)

    /** Döndürme tanıcısı dizin ve çizgi-uç tanıcıları için özel sentinel'ler. */
    const val ROT = 8
    /**
     * The line endpoint ids sit outside 0..7 and differ from ROT, so they never index HX or HY.
     */
    const val P0 = 10
    const val P1 = 11

    // --- Geometri yardımcıları -------------------------------------------------------

    /** (x,y) noktasını (cx,cy) merkezi etrafında `deg` derece döndürür. */
    fun rotate(x: Float, y: Float, cx: Float, cy: Float, deg: Float): FloatArray {
        // The zero angle is returned exactly, so unrotated elements pick up no float rounding.
        if (deg == 0f) return floatArrayOf(x, y)
        val rad = Math.toRadians(deg.toDouble())
        val cos = cos(rad).toFloat(); val sin = sin(rad).toFloat()
        val dx = x - cx; val dy = y - cy
        // With y pointing down, a positive angle turns clockwise; for example (1,0) turned 90°
        // about the origin gives (0,1).
        return floatArrayOf(cx + dx * cos - dy * sin, cy + dx * sin + dy * cos)
    }

    // --- Tanıcı konumları -----------------------------------------------------------

    /** i'inci tanıcının, elemanın merkezi etrafında rot derece döndürülmüş konumu. */
    fun handlePos(b: FloatArray, rot: Float, i: Int, rotOff: Float): FloatArray {
        val cx = b[0] + b[2] / 2f; val cy = b[1] + b[3] / 2f   // döndürme merkezi
        val lx: Float; val ly: Float
        when (i) {
            // minOf keeps the rotation handle above the visual top edge even when the height is
            // negative.
            ROT -> { lx = cx; ly = b[1] + minOf(0f, b[3]) - rotOff }   // döndürme tanıcısı
            P0 -> { lx = b[0]; ly = b[1] }
            // Line ends are the two opposite corners; w and h may be negative here.
            P1 -> { lx = b[0] + b[2]; ly = b[1] + b[3] }
            else -> { lx = b[0] + HX[i] * b[2]; ly = b[1] + HY[i] * b[3] }
        }
        return rotate(lx, ly, cx, cy, rot)
    }

    /** Elemanın tüm etkin tanıcı dizinleri. Çizgide yalnız 2 uç tanıcı; küçük öğede
     *  yalnız 4 köşe tanıcısı + döndürme; aksi halde 8 boyutlandırma
     *  tanıcısı + döndürme. [canRotate] false ise döndürme tanıcısı yok. */
    fun handles(b: FloatArray, line: Boolean, small: Boolean, canRotate: Boolean = true): List<Int> =
        when {
            // Lines get no rotation handle whatever canRotate says.
            line -> listOf(P0, P1)
            small -> (listOf(0, 2, 4, 6) + (if (canRotate) listOf(ROT) else emptyList()))
            else -> (0..7).toList() + (if (canRotate) listOf(ROT) else emptyList())
        }

    /** (px,py) noktası (tanıcı yarıçapı [r] içinde) hangi tanıcıya denk geliyor;
     *  yoksa null. Döndürme tanıcısı önce denenir, sonra diğerleri. */
    fun handleAt(px: Float, py: Float, b: FloatArray, rot: Float, r: Float, rotOff: Float,
                 line: Boolean = false, small: Boolean = false, canRotate: Boolean = true): Int? =
        handles(b, line, small, canRotate)
            .sortedBy { if (it == ROT) 0 else 1 }   // döndürme tanıcısı önce
            .firstOrNull { val p = handlePos(b, rot, it, rotOff); abs(px - p[0]) <= r && abs(py - p[1]) <= r }

    /** (px,py) noktası eleman içinde mi (pad tutma toleransı).
     *  b,rot elemanın kendi dikdörtgeni + açısı. */
    fun inside(px: Float, py: Float, b: FloatArray, rot: Float, pad: Float): Boolean {
        // Dönmemiş koordinata geri döndür → eksenle hizalı dikdörtgen içinde mi?
        val cx = b[0] + b[2] / 2f; val cy = b[1] + b[3] / 2f
        val p = rotate(px, py, cx, cy, -rot)
        // min and max normalise a negative width or height before the range test.
        val x0 = min(b[0], b[0] + b[2]); val x1 = max(b[0], b[0] + b[2])
        val y0 = min(b[1], b[1] + b[3]); val y1 = max(b[1], b[1] + b[3])
        return p[0] >= x0 - pad && p[0] <= x1 + pad && p[1] >= y0 - pad && p[1] <= y1 + pad
    }

    /** Elemanın kapsayan kutusu (döndürülmüş köşelerin min/max'ı). */
    fun bounds(b: FloatArray, rot: Float): FloatArray {
        if (rot == 0f) return floatArrayOf(min(b[0], b[0] + b[2]), min(b[1], b[1] + b[3]),
            abs(b[2]), abs(b[3]))
        // Only corners 0,2,4,6 are needed, so rotOff plays no part.
        val pts = (0..7 step 2).map { handlePos(b, rot, it, 0f) }
        val x0 = pts.minOf { it[0] }; val y0 = pts.minOf { it[1] }
        val x1 = pts.maxOf { it[0] }; val y1 = pts.maxOf { it[1] }
        return floatArrayOf(x0, y0, x1 - x0, y1 - y0)
    }

    // --- Yeniden boyutlandırma ---------------------------------------------------------

    /**
     * i tanıcısını [dx,dy] kadar sürükleyerek öğenin YENİ (x,y,w,h) dikdörtgenini hesaplar.
     *
     * ALGORİTMA: (1) [dx,dy] vektörü eleman açısından arındırılır (-rot döndürme).
     * (2) Eleman eksenlerinde yeni sol-üst/alt-sağ uçları hesaplanır.
     * (3) aspect (en-boy oranını koru) köşede en çok değişen eksene, kenarda sürüklenen
     * eksene göre uygulanır. (4) Zıt kenar sabit tutulur veya [center] ile merkez
     * sabit — bu durumda zıt uç da simetrik değişir. (5) [minW],[minH] alt sınırı.
     * (6) Yeni merkez döndürülerek x,y hesaplanır (döndürülmüş görünümde sabit uç yerinde durur).
     */
    fun resize(b: FloatArray, rot: Float, i: Int, dx: Float, dy: Float,
               aspect: Boolean, center: Boolean, minW: Float, minH: Float): FloatArray {
        // Çizgide iki uç bağımsız noktadır: yalnız ilgili ucu kaydır.
        if (i == P0 || i == P1)
            // Moving P0 changes the size by the opposite amount, so P1 = (x+w, y+h) stays put.
            return if (i == P0) floatArrayOf(b[0] + dx, b[1] + dy, b[2] - dx, b[3] - dy)
                   else floatArrayOf(b[0], b[1], b[2] + dx, b[3] + dy)
        // Sürüklemeyi eleman düzlemine döndür (kendi açısından ARINDIR).
        val local = rotate(dx, dy, 0f, 0f, -rot)
        val ldx = local[0]; val ldy = local[1]
        // A value of 0.5 marks an axis this handle does not drag.
        val sx = HX[i]; val sy = HY[i]
        // Sol-üst (ln,tn) ve alt-sağ (rn,bn) yeni uçları eleman koordinatlarında.
        var ln = 0f; var tn = 0f; var rn = b[2]; var bn = b[3]
        // Sürüklenen kenar (sx==0 ise sol ucu ln, ==1 ise sağ ucu rn) yeni konuma gider;
        // zıt kenar değişmez, ya da merkez-sabit (center) ise simetrik değişir.
        if (sx == 0f) { ln += ldx; if (center) rn -= ldx } else if (sx == 1f) { rn += ldx; if (center) ln -= ldx }
        if (sy == 0f) { tn += ldy; if (center) bn -= ldy } else if (sy == 1f) { bn += ldy; if (center) tn -= ldy }
        // Dragging past the opposite edge clamps to the minimum instead of flipping the element.
        var nw = max(minW, rn - ln); var nh = max(minH, bn - tn)
        // The ratio is skipped for a zero or negative original size to avoid dividing by zero.
        if (aspect && b[2] > 0f && b[3] > 0f) {
            val ar = b[2] / b[3]
            if (sx == 0.5f || sy == 0.5f) {
                if (sx == 0.5f) nw = nh * ar else nh = nw / ar
            } else {
                // On a corner, the axis with the larger relative change drives the other. With
                // 100x50 resized to 120x55, dw=0.2 and dh=0.1, so nh becomes 60.
                val dw = abs(nw / b[2] - 1f); val dh = abs(nh / b[3] - 1f)
                if (dw >= dh) nh = nw / ar else nw = nh * ar
            }
            // Clamping again can break the ratio when a minimum applies.
            nw = max(minW, nw); nh = max(minH, nh)
        }
        // Sabit kalan nokta (eski elemanda ecx,ecy; yeni elemandaki oranı fx,fy).
        val ecx = if (center || sx == 0.5f) b[2] / 2f else (if (sx == 0f) b[2] else 0f)
        val ecy = if (center || sy == 0.5f) b[3] / 2f else (if (sy == 0f) b[3] else 0f)
        // The fixed point is the opposite edge, or the centre when center is set or the axis is
        // untouched.
        val fx = if (center || sx == 0.5f) 0.5f else (if (sx == 0f) 1f else 0f)
        val fy = if (center || sy == 0.5f) 0.5f else (if (sy == 0f) 1f else 0f)
        // Example: w=100 and the left handle is dragged by -20, so nw=120, ecx=100, fx=1 and
        // nl=-20.
        val nl = ecx - fx * nw; val nt = ecy - fy * nh
        // The centre shift is rotated into page space so the fixed point keeps its screen position
        // at any angle.
        val rel = rotate(nl + nw / 2f - b[2] / 2f, nt + nh / 2f - b[3] / 2f, 0f, 0f, rot)
        val cx = b[0] + b[2] / 2f + rel[0]; val cy = b[1] + b[3] / 2f + rel[1]
        return floatArrayOf(cx - nw / 2f, cy - nh / 2f, nw, nh)
    }

    // --- Döndürme -------------------------------------------------------------------

    /** (cx,cy) merkezden (px,py) noktasına açı [derece]; 0 = yukarı.
     *  snap: 15°'ye yapışkan; aksi halde düz açılara (±180,±90,0) 3° yakınken kilitler. */
    fun angle(cx: Float, cy: Float, px: Float, py: Float, snap: Boolean): Float {
        // atan2 gives 0 for pointing right; adding 90 makes a point straight above (y down) read
        // 0.
        val a = Math.toDegrees(atan2((py - cy).toDouble(), (px - cx).toDouble())).toFloat() + 90f   // 0=yukarı
        // Adding 540 keeps the modulo positive; for example 270 becomes -90.
        var n = ((a % 360f) + 540f) % 360f - 180f                                               // [-180,180)
        if (snap) n = (Math.round(n / 15f) * 15f)
        else listOf(-180f, -90f, 0f, 90f, 180f).forEach { if (abs(n - it) < 3f) n = it }        // düz açılara yaklaşınca kilitle
        // Snapping can yield -180, which is mapped to 180, so the result lies in (-180,180].
        if (n <= -180f) n += 360f
        return n
    }

    // --- İmleç ----------------------------------------------------------------------

    /** i'inci tanıcının imleç kimliği (yön, elemanın açısıyla birlikte döner). */
    fun cursor(i: Int, rot: Float): Int {
        if (i == ROT) return 12                                  // döndürme tanıcısı
        if (i == P0 || i == P1) return 1                         // çizgi ucu
        val vx = HX[i] - 0.5f; val vy = HY[i] - 0.5f             // merkezden tanıcıya yön
        val ang = Math.toDegrees(atan2(vy.toDouble(), vx.toDouble())).toFloat() + rot
        // Opposite handles share a cursor, so the angle is folded into [0,180). The top-left
        // handle at rot 0 gives 45.
        val a = ((ang % 180f) + 180f) % 180f
        if (a < 22.5f || a >= 157.5f) return 11                  // yatay
        if (a < 67.5f) return 6                                  // çapraz (sol üst–sağ alt)
        if (a < 112.5f) return 8                                 // dikey
        return 7                                                 // çapraz (sağ üst–sol alt)
    }

    /** En-boy oranı kilitli öğeler (resim/mürekkep/QR/ikon/imza).
     *  İmza rolü olmayan metin serbest. */
    fun aspectLocked(e: DocElement): Boolean =
        e is DocImage || e is DocInk || e is DocQr || e is DocIcon ||
            (e is DocText && e.role == SIGN_ROLE)

    /** İmza rolünün sabiti. */
    const val SIGN_ROLE = "signature"
}
