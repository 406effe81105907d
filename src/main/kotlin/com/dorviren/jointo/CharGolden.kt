package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import java.io.File
import kotlin.math.abs

/**
 * Golden renders of the bundled characters: every preset look walks and dances in its preview
 * project, sampled frames are written as PNG and compared with same-named reference images when
 * the reference folder has them (for example the ones made on the other platform).
 */
object CharGolden {

    /** The motions rendered for every preset. */
    val MOTIONS = listOf(Motion.WALK, Motion.DANCE)

    /** Render size in pixels (square preview project). */
    const val SIZE = 360

    /** A pixel differs when one of its R, G, B channels is off by more than this. */
    private const val PIXEL_TOL = 32

    /** A render matches its reference when at most this share of its pixels differs. */
    private const val MAX_DIFF_SHARE = 0.01

    /**
     * Renders every preset look in [MOTIONS] to [outDir] and compares each image with the
     * same-named PNG in [refDir]. Returns the report and whether the run passed: every render must
     * show the character, each motion must move it, and every render that has a reference must
     * match it. When [refDir] holds no reference at all, nothing is compared and the report says
     * so; the renders are left in [outDir] to be reviewed or copied in as references.
     */
    fun run(outDir: File, refDir: File): Pair<String, Boolean> {
        outDir.mkdirs()
        val problems = ArrayList<String>()
        val compared = ArrayList<String>()
        var written = 0
        Characters.presets.forEachIndexed { i, look ->
            for (motion in MOTIONS) {
                val p = Characters.previewProject(look, motion)
                val n = p.frames.size
                // First frame, a quarter and half of the cycle: enough to see the motion.
                val frames = listOf(0, n / 4, n / 2).distinct()
                val px = HashMap<Int, IntArray>()
                for (f in frames) {
                    val b = Renderer.bitmap(p, f, SIZE, SIZE)
                    val name = "${slug(i, look)}_${motion.name.lowercase()}_f${f + 1}.png"
                    val out = File(outDir, name)
                    out.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    written++
                    val a = pixels(b)
                    b.recycle()
                    px[f] = a
                    val inked = a.count { it and 0xFFFFFF != 0xFFFFFF }
                    // A character covers a good part of its square preview; under 1 % is an empty render.
                    if (inked < a.size / 100) problems += "$name: karakter çizilmedi ($inked piksel)"
                    val ref = File(refDir, name)
                    if (ref.isFile) {
                        val r = Bitmap.decode(ref.readBytes())
                        if (r == null) { problems += "$name: referans okunamadı"; continue }
                        if (r.width != SIZE || r.height != SIZE) {
                            problems += "$name: referans boyutu ${r.width}×${r.height}"
                            r.recycle(); continue
                        }
                        val share = diffShare(a, pixels(r))
                        r.recycle()
                        compared += "$name %.2f%%".format(share * 100)
                        if (share > MAX_DIFF_SHARE) problems += "$name: %%%.2f piksel farklı".format(share * 100)
                    }
                }
                // The sampled frames of one motion must not all be the same picture.
                val first = px[frames.first()]!!
                if (frames.drop(1).all { diffShare(first, px[it]!!) == 0.0 })
                    problems += "${slug(i, look)} ${motion.name}: kareler aynı, hareket uygulanmadı"
            }
        }
        if (written == 0) problems += "hazır karakter yok"
        val head = "${Characters.presets.size} karakter × ${MOTIONS.joinToString("/") { it.name }}, " +
            "$written görüntü → ${outDir.path}"
        val refs = if (compared.isEmpty()) "; referans bulunamadı (${refDir.path}), karşılaştırma yapılmadı"
        else "; ${compared.size} referansla karşılaştırıldı (en çok %%%.2f fark izinli)".format(MAX_DIFF_SHARE * 100)
        val report = head + refs + if (problems.isEmpty()) "" else "; SORUNLAR: " + problems.joinToString("; ")
        return report to problems.isEmpty()
    }

    /** File-name stem of preset [i]: its index and its id reduced to letters and digits. */
    private fun slug(i: Int, look: CharacterLook): String =
        "%02d_%s".format(i + 1, look.id.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-'))

    private fun pixels(b: Bitmap): IntArray {
        val a = IntArray(b.width * b.height)
        b.getPixels(a, 0, b.width, 0, 0, b.width, b.height)
        return a
    }

    /** Share of pixels whose largest R, G or B difference exceeds [PIXEL_TOL]. */
    private fun diffShare(a: IntArray, b: IntArray): Double {
        var big = 0
        for (i in a.indices) {
            var d = 0
            for (sh in intArrayOf(16, 8, 0)) d = maxOf(d, abs(((a[i] shr sh) and 0xFF) - ((b[i] shr sh) and 0xFF)))
            if (d > PIXEL_TOL) big++
        }
        return if (a.isEmpty()) 0.0 else big.toDouble() / a.size
    }
}
