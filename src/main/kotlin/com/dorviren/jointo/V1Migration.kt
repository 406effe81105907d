package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import java.io.File
import kotlin.math.abs

/**
 * Self-test check of [Characters.migrate]: a character saved with the first sprite set (a look
 * without `av`) and parts out of place gets its parts put back at the current layout on every
 * frame, while its bones and poses stay as they were and its look is stamped with
 * [Characters.ASSET_V], so a second migrate leaves it alone. Frame 1 is written to [outDir].
 * Returns the report line; a failed check throws.
 */
internal fun v1Migration(outDir: File): String {
    val p = Characters.previewProject(Characters.presets[0], Motion.WALK)
    val g = p.rig.groups[0]
    fun parts() = p.frames.flatMap { f -> f.layers.flatten() }
        .filterIsInstance<ImageEl>().filter { it.path.startsWith(Characters.RES_PREFIX) }
    fun places() = parts().map { floatArrayOf(it.x, it.y, it.w, it.h, it.rot) }
    val want = places()
    check(want.isNotEmpty()) { "karakterin parçası yok" }
    val bones = p.rig.bones.map { floatArrayOf(it.hx, it.hy, it.tx, it.ty) }
    val poses = p.frames.map { it.pose.angles.toMap() }

    // The look as the first sprite set stored it (no av), with every part shifted off its place.
    g.look = CharacterLook.from(g.look)!!.copy(av = null).json
    fun shift() = parts().forEach { it.x += 37f; it.y -= 21f; it.rot += 9f }
    shift()
    Characters.migrate(p)

    val got = places()
    val off = want.indices.count { i -> (0 until 5).any { abs(want[i][it] - got[i][it]) > 0.5f } }
    check(off == 0) { "$off / ${want.size} parça yerine dönmedi" }
    check(p.rig.bones.map { floatArrayOf(it.hx, it.hy, it.tx, it.ty) }.zip(bones).all { (a, b) -> a.contentEquals(b) }) {
        "kemikler değişti"
    }
    check(p.frames.map { it.pose.angles.toMap() } == poses) { "pozlar değişti" }
    check(CharacterLook.from(g.look)?.av == Characters.ASSET_V) { "görünüm sürümü yazılmadı: ${g.look}" }

    // Stamped with the current set, the look is skipped by a second migrate.
    shift()
    val moved = places()
    Characters.migrate(p)
    check(places().zip(moved).all { (a, b) -> a.contentEquals(b) }) { "güncel karakter yeniden uyarlandı" }

    outDir.mkdirs()
    val b = Renderer.bitmap(p, 0, 540, 540)
    File(outDir, "char-v1-migrate.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    b.recycle()
    return "${want.size} parça × ${p.frames.size} kare yerine oturdu, kemik ve poz korundu, av=${Characters.ASSET_V}"
}
