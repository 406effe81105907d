/*
 * Runs a series of named self-checks on motion paths through the caller's `check(name, block)`
 * callback. Each block builds or loads a project and drives EditorState path calls: applying,
 * editing, retiming, undo and redo. It also exercises shape sampling, JSON round trips,
 * translation tables and rendered images. Each block ends by returning a one-line summary string.
 * Inside the blocks, calls whose first argument is a Boolean resolve to Kotlin's standard `check`,
 * which throws IllegalStateException with the lazy message. The blocks switch `I18n` language and
 * restore it in `finally`, and delete the project files they may have written.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import org.json.JSONObject
import java.io.File
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Hareket yolu v2 öz denetimleri.
 */
object PathV2SelfTest {

    /**
     * Each block runs only through the supplied callback, and the callback's String first
     * parameter keeps it distinct from the standard `check(Boolean)` used inside. `outDir`
     * receives only the PNG images written by the last block.
     */
    fun run(outDir: File, check: (name: String, block: () -> String) -> Unit) {
        check("hareket yolu v2: daire yolunda N karede tam tur, sabit yarıçap, döngülü kapalı yol") {
            // The sun part sits at (500,200). With the circle centre at (500,500), the path radius
            // is 300.
            val (st, target) = sunProject("daire yolu")
            val start = st.pathAnchor(target, 0)!!
            check(near(start, floatArrayOf(500f, 200f))) { "çapa: ${start.toList()}" }
            val center = floatArrayOf(500f, 500f)
            val s = PathShape(PathKind.CIRCLE).apply {
                sx = start[0]; sy = start[1]; cx = center[0]; cy = center[1]
            }
            // A non-looping full turn spends its first and last frames on the same point, so 33
            // frames give 32 equal steps of 11.25° each.
            val n = 33
            val p = MotionPath.newId()
            // Applying the record must also grow the single-frame project to exactly `n` frames.
            check(st.applyPathRec(MotionPath(p, target, s, len = n))) {
                "daire uygulanmadı: ${st.message}"
            }
            check(st.project.frames.size == n) { "kare sayısı ${st.project.frames.size} ≠ $n" }
            val pos = (0 until n).map { st.pathAnchor(target, it)!! }
            // The last frame only needs to be within 1 px of the start, because sampling a closed
            // circle can leave a small rounding gap.
            check(near(pos.first(), start) && near(pos.last(), start, 1f)) {
                "tam turda ilk / son konum: ${pos.first().toList()} ${pos.last().toList()}"
            }
            // Distance from the centre for every sampled frame; every one of them must stay within
            // 1.2 px of 300.
            val radii = pos.map { Math.hypot((it[0] - center[0]).toDouble(), (it[1] - center[1]).toDouble()).toFloat() }
            check(radii.all { abs(it - 300f) < 1.2f }) {
                "yarıçap sabit değil: ${radii.minOrNull()}–${radii.maxOrNull()}"
            }
            // saat yönü (y aşağı): çeyrek turda merkezin sağında olmalı
            val quarter = pos[(n - 1) / 4]
            // Index (33-1)/4 = 8, and 8 × 11.25° = 90°. Going clockwise on screen (y grows
            // downward) from the top point therefore reaches about (800,500).
            check(quarter[0] > center[0] + 250f && abs(quarter[1] - center[1]) < 30f) {
                "saat yönü çeyrek tur: ${quarter.toList()}"
            }
            // açı adımları eşit (fark −π..π aralığına sarılır)
            val ang = pos.map { atan2((it[1] - center[1]).toDouble(), (it[0] - center[0]).toDouble()).toFloat() }
            // `b - a + 3π` is at least π because atan2 stays in [-π, π], so `%` never sees a
            // negative value. For example, a = 3.0 and b = -3.0 give (-6.0 + 9.42) % 6.28 - π ≈
            // 0.28, a small positive step across the atan2 seam.
            val steps = ang.zipWithNext { a, b -> ((b - a + 3 * Math.PI) % (2 * Math.PI) - Math.PI).toFloat() }
            check(steps.all { abs(it - steps[0]) < 0.01f }) { "açısal adım tekdüze değil" }
            // tek geri alma
            st.undo()
            // One undo must remove both the record and the frames it added, leaving nothing
            // further to undo.
            check(st.project.frames.size == 1 && st.project.paths.isEmpty() && !st.canUndo) {
                "daire geri al: ${st.project.frames.size} kare, ${st.project.paths.size} yol"
            }

            // döngülü: son kare başlangıcın dikişsiz devamı
            val lp = MotionPath(MotionPath.newId(), target, s.copy(), len = 24, loop = true)
            check(st.applyPathRec(lp))
            val l = (0 until 24).map { st.pathAnchor(target, it)!! }
            val d01 = Math.hypot((l[1][0] - l[0][0]).toDouble(), (l[1][1] - l[0][1]).toDouble()).toFloat()
            val dWrap = Math.hypot((l[0][0] - l.last()[0]).toDouble(), (l[0][1] - l.last()[1]).toDouble()).toFloat()
            // The seam from the last frame back to the first must equal a normal step, which is a
            // 15° chord of 2·300·sin(7.5°) ≈ 78 px. Requiring more than 10 px rules out a last
            // frame sitting on the start.
            check(abs(d01 - dWrap) < 0.5f && dWrap > 10f) {
                "döngü dikişi: adım $d01, son→ilk $dWrap"
            }
            // Angle -π/2 + 2π·23/24 is 255°. With y down that gives (500 + 300·cos 255°, 500 +
            // 300·sin 255°) ≈ (422.4, 210.2), just left of the top.
            val expectedLast = floatArrayOf(
                center[0] + 300f * cos(-Math.PI / 2 + 2 * Math.PI * (24 - 1) / 24).toFloat(),
                center[1] + 300f * sin(-Math.PI / 2 + 2 * Math.PI * (24 - 1) / 24).toFloat(),
            )
            check(near(l.last(), expectedLast, 1.2f)) {
                "döngülü son kare: ${l.last().toList()} ≠ ${expectedLast.toList()}"
            }
            // `s` keeps its default turn settings here, and the shape must report itself as
            // closed.
            check(s.closed) { "tam tur kapalı sayılmadı" }
            st.undo()

            // yarım tur: açık yol, ters yön
            val half = s.copy().apply { deg = 180f; cw = false }
            check(!half.closed) { "yarım tur kapalı sayıldı" }
            val hp = MotionPath(MotionPath.newId(), target, half, len = 12)
            check(st.applyPathRec(hp))
            // The last of 12 frames lies opposite the start across the centre: (500, 500 + 300).
            check(near(st.pathAnchor(target, 11)!!, floatArrayOf(500f, 800f), 1f)) {
                "yarım tur son: ${st.pathAnchor(target, 11)!!.toList()}"
            }
            // ters yön: 5. karede merkezin solunda
            check(st.pathAnchor(target, 5)!![0] < 300f) {
                "ters yön: ${st.pathAnchor(target, 5)!!.toList()}"
            }
            // Deletes only the saved project file; the half-turn path stays in memory and is
            // dropped with `st`.
            removeProject(st)
            "33 karede tam tur (yarıçap 300 ± 1,2, açı adımı eşit), döngülü 24 kare dikişsiz, yarım tur ters yönde; tek geri alma"
        }

        // Pure geometry checks, with no editor state involved.
        check("hareket yolu v2: elips eksenleri ve tutamaç kısıtı, yay, Bezier yay uzunluğunda tekdüze dağılım") {
            // The start point (800,500) is the right end of the 300-wide horizontal radius, so
            // sampling begins and ends there.
            val e = PathShape(PathKind.ELLIPSE).apply {
                sx = 800f; sy = 500f; cx = 500f; cy = 500f; rx = 300f; ry = 120f
            }
            // The polyline is a flat array of alternating x and y values, which the index-parity
            // filters below split apart.
            val pl = e.polyline()
            val xs = pl.filterIndexed { i, _ -> i % 2 == 0 }
            val ys = pl.filterIndexed { i, _ -> i % 2 == 1 }
            // The extents must match the diameters: 2·300 = 600 wide and 2·120 = 240 tall.
            check(abs(xs.max() - xs.min() - 600f) < 1f && abs(ys.max() - ys.min() - 240f) < 1f) {
                "elips eksenleri: ${xs.max() - xs.min()} × ${ys.max() - ys.min()}"
            }
            // The first point must equal the start exactly, and the last must return within 0.5
            // px, closing the ellipse.
            check(abs(pl[0] - 800f) < 1e-3f && abs(pl[1] - 500f) < 1e-3f &&
                near(floatArrayOf(pl[pl.size - 2], pl[pl.size - 1]), floatArrayOf(800f, 500f), 0.5f)) {
                "elips uçları"
            }
            // her nokta denklemi sağlamalı
            for (i in 0 until pl.size / 2) {
                // Normalised coordinates. Every sample must satisfy u² + v² = 1 within 0.01.
                val u = (pl[i * 2] - 500f) / 300f
                val v = (pl[i * 2 + 1] - 500f) / 120f
                check(abs(u * u + v * v - 1f) < 0.01f) { "elips dışı nokta $i" }
            }
            // tutamaç kısıtı: (dx, dy) noktası elips üzerinde kalır
            val (rx, ry) = PathShape.otherRadius(260f, 120f, -90f, 50f)
            check(abs((120f / rx) * (120f / rx) + (-90f / ry) * (-90f / ry) - 1f) < 1e-3f) {
                "elips kısıtı: rx $rx ry $ry"
            }

            // yay: bulge 0.5 → yarım çember, yukarı kavis
            val arc = PathShape(PathKind.ARC).apply {
                // The chord runs from x = 100 to x = 500 (length 400). A bulge of 0.5 is expected
                // to give a half circle of radius 200 above it.
                sx = 100f; sy = 500f; ex = 500f; ey = 500f; bulge = 0.5f
            }
            val ap = arc.polyline()
            check(near(floatArrayOf(ap[0], ap[1]), floatArrayOf(100f, 500f), 1e-2f) &&
                near(floatArrayOf(ap[ap.size - 2], ap[ap.size - 1]), floatArrayOf(500f, 500f), 1e-2f)) {
                "yay uçları"
            }
            // Only the y values of the arc samples.
            val hodoY = ap.filterIndexed { i, _ -> i % 2 == 1 }
            // No sample may drop below the chord line (allowing 0.5 px). The top must reach 500 -
            // 200 = 300.
            check(hodoY.all { it <= 500.5f } && abs(hodoY.min() - 300f) < 1f) {
                "yay tepesi (yukarı kavis): ${hodoY.min()}"
            }
            // 628.31854 is π·200, the length of the half circle.
            check(abs(PathGeom.length(ap) - 628.31854f) < 2f) {
                "yarım çember uzunluğu: ${PathGeom.length(ap)}"
            }

            // Bezier: yay uzunluğunda tekdüze 40 adım, S eğrisi
            val curve = PathShape(PathKind.CURVE).apply {
                // The curve's outgoing handle starts at (240, -300). `nodes` holds four floats per
                // node, which is why one node gives a size of 4 and two give 8 later on.
                sx = 0f; sy = 0f; h0x = 240f; h0y = -300f
                nodes = floatArrayOf(600f, 0f, 240f, -300f)
            }
            val sp = curve.polyline()
            // The polyline must end on the single node at (600,0).
            check(near(floatArrayOf(sp[sp.size - 2], sp[sp.size - 1]), floatArrayOf(600f, 0f), 1e-2f)) {
                "eğri ucu"
            }
            // 41 samples give 40 steps. Each step must be within 2% of total/40, which shows
            // spacing by arc length rather than by curve parameter.
            val n = 41
            val tr = PathMotion.objectTrack(sp, PathSpec(PathGait.GLIDE), n)
            val steps = tr.zipWithNext { a, b -> Math.hypot((b[0] - a[0]).toDouble(), (b[1] - a[1]).toDouble()).toFloat() }
            val total = PathGeom.length(sp)
            val want = total / (n - 1)
            check(steps.all { abs(it - want) / want < 0.02f }) {
                "Bezier adımları tekdüze değil: ${steps.minOrNull()}–${steps.maxOrNull()} (beklenen $want)"
            }
            // Indices 10 and 30 must lie on opposite sides of y = 0 by more than 20 px, giving the
            // two bends of an S.
            check(tr[n / 4][1] < -20f && tr[3 * n / 4][1] > 20f) { // iki büküm: S biçimi
                "S biçimi değil: ${tr[n / 4][1]}, ${tr[3 * n / 4][1]}"
            }

            // yola göre döndür: tam turda açı 360° artar
            val c = PathShape(PathKind.CIRCLE).apply { sx = 0f; sy = -100f; cx = 0f; cy = 0f }
            // With `turn = true`, element [2] of each track entry carries a heading angle. 37
            // samples give 36 steps of 10°, so index 18 reaches 180° and the last reaches 360°
            // without wrapping back to 0.
            val rot = PathMotion.objectTrack(c.polyline(), PathSpec(PathGait.GLIDE, turn = true), 37)
            check(abs(rot.last()[2] - 360f) < 3f && abs(rot[18][2] - 180f) < 3f) {
                "yola göre dönüş: ${rot[18][2]}, ${rot.last()[2]}"
            }
            "elips 600×240 (kısıt korunur), yarım çember uzunluğu πr, S eğrisinde 40 adım ±%2, tam turda 360° dönüş"
        }

        check("hareket yolu v2: öğe (kukla olmayan) yolu, eksik kopyalar oluşur, anahtar kipi, tek geri alma") {
            // Three frames, each holding its own copy of the sun part.
            val (st, target) = sunProject("öğe yolu", frames = 3)
            // 1. kareyi boşalt: orada yalnız kullanıcı çizgisi kalsın
            val l1 = st.project.frames[1].layers[0]
            // After this, frame 1 has no copy of the target part, and the path must recreate it
            // there.
            l1.clear()
            l1.add(Stroke(floatArrayOf(10f, 10f, 40f, 40f), 0xFF000000.toInt(), 4f, seed = 77))

            val a = st.pathAnchor(target, 0)!!
            // A free path with a single point, giving an offset of (+300, +100) from the anchor.
            val s = PathShape(PathKind.FREE).apply {
                sx = a[0]; sy = a[1]; pts = floatArrayOf(a[0] + 300f, a[1] + 100f)
            }
            // `scale = 2f` should double the part by the last frame: its size value 50 becomes
            // 100.
            val p = MotionPath(MotionPath.newId(), target, s, len = 10, scale = 2f)
            check(st.applyPathRec(p))
            // Applying grows the project from 3 frames to the path length of 10.
            check(st.project.frames.size == 10) { "kare sayısı ${st.project.frames.size}" }
            val l1b = st.project.frames[1].layers[0]
            // Frame 1 now holds the user stroke plus one recreated part.
            check(l1b.size == 2 && l1b.any { it is Part }) { "eksik kopya oluşmadı: ${l1b.size}" }
            // Every frame holds exactly one Part, so the copies that already existed in frames 0
            // and 2 were not duplicated.
            check(st.project.frames.all { f -> f.layers[0].count { it is Part } == 1 }) {
                "kopya sayısı"
            }
            check(near(st.pathAnchor(target, 9)!!, floatArrayOf(a[0] + 300f, a[1] + 100f))) {
                "öğe varış: ${st.pathAnchor(target, 9)!!.toList()}"
            }
            // son karede boyut 2×, kullanıcı çizgisi korunur
            val p9 = st.project.frames[9].layers[0].filterIsInstance<Part>().first()
            // `nums[2]` was 50 in `sunProject`. Doubled, it must be 100.
            check(abs(p9.nums[2] - 100f) < 0.5f) { "bitişte boyut 2×: ${p9.nums[2]}" }
            check(st.project.frames[1].layers[0].any { l -> l is Stroke && l.seed == 77 }) {
                "1. karedeki çizgi silindi"
            }
            // kayıt
            val rec = st.project.paths.single()
            // The record must remember the item target, the start frame 0 and the length 10.
            check(rec.target is PathTarget.Items && rec.from == 0 && rec.len == 10) { "kayıt" }
            // tek geri alma
            st.undo()
            // One undo restores all of it: the three frames, no records, an empty undo stack and
            // the original anchor.
            check(st.project.frames.size == 3 && st.project.paths.isEmpty() && !st.canUndo &&
                near(st.pathAnchor(target, 0)!!, a)) { "tek geri alma" }
            // Frame 1 is back to holding only the user stroke.
            check(st.project.frames[1].layers[0].size == 1) { "geri almada 1. kare" }

            // anahtar kipi: 16 kare, 2 sn
            st.keyMode = true
            // Puts the playhead at frame 0 before applying.
            st.seek(0)
            val p2 = MotionPath(MotionPath.newId(), target, s.copy(), len = 16)
            check(st.applyPathRec(p2))
            check(st.project.frames.size >= 16 && st.project.duration >= 1.999f) {
                "anahtar kipi kareleri: ${st.project.frames.size}, ${st.project.duration} sn"
            }
            check(near(st.pathAnchor(target, 15)!!, floatArrayOf(a[0] + 300f, a[1] + 100f))) {
                "anahtar kipinde öğe varışı"
            }
            st.undo()
            removeProject(st)
            "serbest yolda 10 kare, eksik kopya oluştu, 2× boyut, kullanıcı çizgisi korundu, anahtar kipinde kare kare (16 kare); tek geri alma"
        }

        check("hareket yolu v2: bütün katman yolu (katman dönüşüm anahtarları) + geri al") {
            val st = sunProject("katman yolu").first
            // This targets the whole first layer instead of individual items.
            val target = PathTarget.LayerAll(st.project.layers[0].id)
            // The layer holds only the sun part, so the centre of its content is (500,200).
            val a = st.pathAnchor(target, 0)!!
            // çapa: katman içeriğinin ortası
            check(near(a, floatArrayOf(500f, 200f))) { "katman çapası (içeriğin ortası): ${a.toList()}" }
            // The negative bulge bends the arc the opposite way from the earlier positive case,
            // below the chord.
            val s = PathShape(PathKind.ARC).apply {
                sx = a[0]; sy = a[1]; ex = a[0] + 400f; ey = a[1]; bulge = -0.3f
            }
            val p = MotionPath(MotionPath.newId(), target, s, turn = PathTurn.TANGENT, len = 20)
            check(st.applyPathRec(p))
            // A layer path writes transform keys into the layer's track rather than editing frame
            // contents. Three or more keys are required.
            val tr = st.project.tracks.firstOrNull { it.layer == target.layer }
            check(tr != null && tr.keys.size >= 3) { "katman izine anahtar yazılmadı: ${tr?.keys?.size}" }
            // Frame 19, the last of 20, must arrive 400 px to the right within 0.6 px.
            check(near(st.pathAnchor(target, 19)!!, floatArrayOf(a[0] + 400f, a[1]), 0.6f)) {
                "katman varışı: ${st.pathAnchor(target, 19)!!.toList()}"
            }
            // yayın ortası çapanın altında
            val mid = st.pathAnchor(target, 10)!!
            // The middle frame must sit more than 60 px below the anchor, showing the downward
            // bend.
            check(mid[1] > a[1] + 60f) {
                "yay kavisi: ${mid.toList()}"
            }
            // yola göre döndür: başta açı sıfır, ortada dönmüş
            val v0 = tr!!.valueAt(0f)!!
            // `timeOf` converts frame 10 to a time on the track's axis.
            val vm = tr.valueAt(st.project.timeOf(10))!!
            check(abs(v0[3]) < 0.5f && abs(vm[3]) > 5f) { "yola göre dönüş (katman açısı): ${v0[3]}, ${vm[3]}" }
            st.undo()
            // Undo must remove the whole track for the layer and the added frames.
            check(st.project.tracks.none { it.layer == target.layer } && st.project.frames.size == 1) {
                "katman yolu geri al"
            }
            removeProject(st)
            "yay yolunda katman izine ${tr.keys.size} anahtar, varış ±0,6 px, yola göre dönüş; tek geri alma"
        }

        check("hareket yolu v2: hareket bloğu süresi / başlangıcı (kare sayısı, son konum, ayak adımı, tek geri alma)") {
            // Builds a template project with a puppet; the 8 matches the 8 fps used in the later
            // frame-count arithmetic.
            val project = Templates.create(TemplateKind.PITIR, "blok süresi", Aspect.SQUARE, 8, -1, null)
            val st = EditorState(project, ProjectStore())
            val grp = project.rig.puppets[0]
            val legIndex = grp.start + 6
            // `gh` is passed to `suggestFrames` below, so the expected frame count depends on this
            // value.
            val gh = Templates.motionScale(project, grp).second
            st.seek(0)
            // Root position of puppet 0 at frame 0.
            val r0 = st.puppetRootAt(0, 0)!!
            val baseFrames = project.frames.size
            // 1) başlat: 320 piksel yürüyüş → önerilen kare sayısı
            val goal = floatArrayOf(r0[0] + 320f, r0[1])
            // `+` on FloatArray concatenates, so `r0 + goal` is a two-point polyline [x0, y0, x1,
            // y1] running 320 px to the right.
            check(st.applyPathMotion(0, r0 + goal, PathSpec(PathGait.WALK)))
            val p = project.paths.single()
            val n = p.len
            // Without an explicit frame count, the record's length must equal the suggestion for
            // 320 px of walking at normal pace.
            check(n == PathMotion.suggestFrames(320f, gh, PathGait.WALK, PathPace.NORMAL)) {
                "kayıt kare sayısı ${p.len}"
            }
            // geri alma yığınının derinliği: hepsini geri al, sonra yeniden yap
            val undoDepth = {
                var k = 0
                while (st.canUndo) {
                    // Counts undo steps by emptying the stack. The matching redos afterwards are
                    // meant to put the state back before measuring continues.
                    st.undo()
                    k++
                }
                repeat(k) { st.redo() }
                k
            }
            // Baseline depth, so later drags can be shown to add exactly one step.
            val depthAfterStart = undoDepth()
            // 2) uzat: 2n kare, varış konumu aynı yerde
            check(st.beginPathRetime(p.id))
            check(st.retimePath(p.id, 0, n * 2))
            // The project grows only as far as needed and never shrinks below its original frame
            // count, hence `max`.
            check(project.frames.size == max(baseFrames, n * 2)) {
                "uzatınca kare sayısı ${project.frames.size}"
            }
            // Stretching keeps the destination: frame 2n-1 must still be at `goal`.
            check(near(st.puppetRootAt(0, n * 2 - 1)!!, goal)) {
                "uzatınca son konum ${st.puppetRootAt(0, n * 2 - 1)!!.toList()}"
            }
            check(near(st.puppetRootAt(0, 0)!!, r0)) { "uzatınca başlangıç" }
            // ayak adımı deseni: bacak açısının işaret değişimi 2..40 kez
            val legs = (0 until n * 2).map { project.frames[it].pose.angles[legIndex] ?: 0f }
            // Counts sign changes of the leg angle between consecutive frames; a missing angle
            // counts as 0. Between 2 and 40 flips shows the stepping pattern was regenerated over
            // the longer span.
            val flips = legs.zipWithNext().count { (a, b) -> (a <= 0f) != (b <= 0f) }
            check(flips in 2 until 41) { "adım deseni" }
            // 3) kısalt: yeniden n kare
            check(st.retimePath(p.id, 0, n))
            check(project.frames.size == max(baseFrames, n)) { "kısaltınca kare sayısı ${project.frames.size}" }
            check(near(st.puppetRootAt(0, n - 1)!!, goal)) { "kısaltınca son konum" }
            // 4) başlangıcı kaydır: 3 kare sonra
            check(st.retimePath(p.id, 3, n))
            check(near(st.puppetRootAt(0, 2)!!, r0) && near(st.puppetRootAt(0, n + 2)!!, goal)) {
                "kaydırınca: ${st.puppetRootAt(0, 2)!!.toList()} / ${st.puppetRootAt(0, n + 2)!!.toList()}"
            }
            // Closes the session. The stretch, shrink and shift above must now count as a single
            // undo step.
            st.endPathRetime()
            // birden çok yeniden ayarlama tek geri alma adımıdır
            check(undoDepth() == depthAfterStart + 1) {
                "sürükleme tek geri alma adımı olmalı: ${undoDepth()} ≠ ${depthAfterStart + 1}"
            }
            // Undoing that single step returns the record to start 0 with length n, the state it
            // had when the session opened.
            st.undo()
            check(project.paths.single().from == 0 && project.paths.single().len == n &&
                project.frames.size == max(baseFrames, n)) { "blok geri al" }

            // 5) saniye kutusu: 3 sn → 3/0,125 = 24 kare
            st.beginPathRetime(p.id)
            // 3 s at 8 fps (0.125 s per frame) is 24 frames, and arrival must land on frame 23.
            check(st.setPathSeconds(p.id, 3f))
            st.endPathRetime()
            check(project.paths.single().len == 24 && near(st.puppetRootAt(0, 23)!!, goal)) {
                "saniyeyle süre: ${project.paths.single().len}"
            }
            // Reverts the seconds change.
            st.undo()

            // 6) anahtar kipi: 16 kare → 32 kare
            st.keyMode = true
            st.seek(0)
            // Clears the records list directly, outside undo, so that `single()` below finds only
            // the new record.
            project.paths.clear()
            val k0 = st.puppetRootAt(0, 0)!!
            // A glide with a fixed 16 frames, moving 240 px to the right.
            check(st.applyPathMotion(0, k0 + floatArrayOf(k0[0] + 240f, k0[1]), PathSpec(PathGait.GLIDE, frames = 16)))
            val kr = project.paths.single()
            // Retimed without a prior `beginPathRetime`; the `endPathRetime` that follows is still
            // called.
            check(st.retimePath(kr.id, 0, 32))
            st.endPathRetime()
            check(project.frames.size >= 32 && near(st.puppetRootAt(0, 31)!!, floatArrayOf(k0[0] + 240f, k0[1]))) {
                "anahtar kipinde uzatma: ${project.frames.size}, ${st.puppetRootAt(0, 31)!!.toList()}"
            }
            // A linear spread over 32 frames puts frame 15 at 15/31 of 240 = 116.129 px. A 6 px
            // tolerance is allowed.
            check(near(st.puppetRootAt(0, 15)!!, floatArrayOf(k0[0] + 116.129036f, k0[1]), 6f)) {
                "anahtar kipinde yarı yol: ${st.puppetRootAt(0, 15)!!.toList()}"
            }
            // This project was not made by `sunProject`, so its saved file is deleted by hand.
            File(AppDirs.files, "projects/${project.id}.json").delete()
            "yürüyüş $n → ${n * 2} → $n kare (son konum korunur, eklenen kareler kırpılır), başlangıç +3, 3 sn = 24 kare, anahtar kipinde 16 → 32; her sürükleme tek geri alma"
        }

        check("hareket yolu v2: yol kipi etkileşimi (daire merkezi, Shift 15°, eğri düğümü + çift tık, düzenle, kaldır)") {
            val (st, target) = sunProject("yol kipi")
            // eklenen görsel seçili kalır
            st.addImage("res:test_sun", 200, 200)
            check(st.selection.size == 1) { "görsel seçili değil" }
            // With one image selected, path mode must open targeting items.
            check(st.startPathModeForSelection() && st.pathEdit?.target is PathTarget.Items) {
                "seçimden yol kipi açılmadı"
            }
            st.setPathKind(PathKind.CIRCLE)
            val pe = st.pathEdit!!
            // `pathFull` returns the anchor that the path starts from.
            val a = st.pathFull()!! // çapa
            // merkez seçilmeden uygulanmaz
            check(!pe.hasPath && !st.applyPathEdit() && st.message == tr("Önce dönme merkezine tıkla")) {
                "merkezsiz uygulandı"
            }
            // Shift ile merkez açısı 15°'ye oturur
            st.pathDown(a[0] + 100f, a[1] + 290f, 8f, true)
            st.pathUp(a[0] + 100f, a[1] + 290f, 8f, true)
            val s = pe.shape
            val ang = Math.toDegrees(atan2((s.cy - a[1]).toDouble(), (s.cx - a[0]).toDouble()))
            check(abs(ang / 15.0 - Math.round(ang / 15.0)) < 1e-3 && pe.hasPath) { "Shift 15°: $ang" }
            // sonraki dokunuşlar merkezi taşır (yenisi yok)
            st.pathDown(s.cx, s.cy, 8f)
            st.pathMove(a[0], a[1] + 200f, 8f)
            st.pathUp(a[0], a[1] + 200f, 8f)
            check(near(floatArrayOf(s.cx, s.cy), floatArrayOf(a[0], a[1] + 200f)) && abs(s.radius - 200f) < 0.5f) {
                "merkez taşınmadı: ${s.cx},${s.cy}"
            }
            // döngü + öneri: daire üzerinde 24 kare (3 sn × 8)
            pe.loop = true
            val nf = st.pathFrames()
            check(nf == 24) { "daire önerisi (3 sn × 8 fps): $nf" }
            // A successful apply leaves path mode, so `pathEdit` becomes null.
            check(st.applyPathEdit() && st.pathEdit == null) { "daire uygulanmadı" }
            // Target for the image: item 1 in layer 0, identified by its signature at frame 0.
            val img = PathTarget.Items(
                st.project.layers[0].id,
                listOf(ItemRef(1, MotionPaths.sig(st.project.frames[0].layers[0][1])))
            )
            val rec = st.project.paths.single()
            check(rec.loop && rec.len == 24 && rec.shape.kind == PathKind.CIRCLE) { "kayıt: ${rec.loop} ${rec.len}" }

            // düzenle → yarım tur: aynı kayıt güncellenir
            check(st.editPath(rec.id) && st.pathEdit!!.editId == rec.id) { "düzenle kipi" }
            st.pathEdit!!.shape.deg = 180f
            st.pathEdit!!.loop = false
            st.pathEdit!!.frames = 12
            check(st.applyPathEdit())
            // Applying an edit replaces the same record: there is still one record, with the same
            // id and the new length 12.
            check(st.project.paths.size == 1 && st.project.paths.single().id == rec.id &&
                st.project.paths.single().len == 12) { "düzenle kaydı değiştirmedi" }
            // yarım tur: varış a + (0, 400)
            check(near(st.pathAnchor(img, 11)!!, floatArrayOf(a[0], a[1] + 400f), 1f)) {
                "yarım tur sonu: ${st.pathAnchor(img, 11)!!.toList()}"
            }
            // eski aralığın kalan karelerinde yarım tur sonunda bekler
            check(near(st.pathAnchor(img, 20)!!, floatArrayOf(a[0], a[1] + 400f), 1f)) {
                "eski aralık sonu bekler: ${st.pathAnchor(img, 20)!!.toList()}"
            }

            // kaldır: öğe çapada kalır; geri al
            st.removePath(rec.id)
            check(st.project.paths.isEmpty() &&
                (0 until 12).all { near(st.pathAnchor(img, it)!!, a, 1f) }) { "kaldır" }
            // Undo brings the removed record back.
            st.undo()
            check(st.project.paths.size == 1) { "kaldır geri al" }

            // eğri: sürükle = tutamaç, tıkla = düğüm, çift tık = düğüm sil
            st.addImage("res:test_sun2", 120, 120)
            check(st.startPathModeForSelection())
            st.setPathKind(PathKind.CURVE)
            val p2 = st.pathEdit!!
            val o = st.pathFull()!!
            // Press then drag: the node goes at the press point and the drag sets its handle.
            // `nodes[2] == 100` shows the handle is stored as the offset from the node (300 -
            // 200).
            st.pathDown(o[0] + 200f, o[1] - 100f, 8f)
            st.pathMove(o[0] + 300f, o[1] - 100f, 8f)
            st.pathUp(o[0] + 300f, o[1] - 100f, 8f)
            check(p2.shape.nodes.size == 4 && abs(p2.shape.nodes[2] - 100f) < 1e-3f) {
                "eğri tutamacı: ${p2.shape.nodes.toList()}"
            }
            // son dokunuş zamanı sıfırlanır: sonraki tık çift tık sayılmaz
            p2.lastDownAt = 0L
            st.pathDown(o[0] + 400f, o[1], 8f)
            st.pathUp(o[0] + 400f, o[1], 8f)
            // A plain tap adds a second node, so the array grows from 4 to 8 floats.
            check(p2.shape.nodes.size == 8 && p2.hasPath) { "ikinci düğüm" }
            p2.lastDownAt = 0L
            st.pathDown(o[0] + 400f, o[1], 8f)
            st.pathUp(o[0] + 400f, o[1], 8f)
            st.pathDown(o[0] + 400f, o[1], 8f)
            st.pathUp(o[0] + 400f, o[1], 8f)
            // Two quick taps on that node form a double tap, which removes it and brings the array
            // back to 4 floats.
            check(p2.shape.nodes.size == 4) { "çift tık düğümü silmedi: ${p2.shape.nodes.size / 4}" }

            // elips: merkez, yatay yarıçap, Shift ile eşit yarıçap
            st.setPathKind(PathKind.ELLIPSE)
            val es = st.pathEdit!!.shape
            // One tap sets the centre. The start must lie on the new ellipse (value 1), with ry =
            // 0.6·rx.
            st.pathDown(o[0] + 50f, o[1] + 150f, 8f)
            st.pathUp(o[0] + 50f, o[1] + 150f, 8f)
            check(es.hasCenter && abs(onEllipse(es) - 1f) < 1e-3f && abs(es.ry / es.rx - 0.6f) < 1e-3f) {
                "elips merkezi: ${onEllipse(es)}"
            }
            val eh = es.ellipseHandles()
            // `pathHandleAt` must report handle 11 at the first handle point and 12 at the second.
            check(st.pathHandleAt(eh[0], eh[1], 8f)?.first == 11 &&
                st.pathHandleAt(eh[2], eh[3], 8f)?.first == 12) { "elips tutamaçları" }
            val rx0 = es.rx
            st.pathDown(eh[0], eh[1], 8f)
            st.pathMove(eh[0] + 100f, eh[1], 8f)
            st.pathUp(eh[0] + 100f, eh[1], 8f)
            // Dragging the horizontal handle adds 100 to rx. For the start to stay on the ellipse,
            // ry must change too, and `onEllipse` checks that.
            check(abs(es.rx - (rx0 + 100f)) < 0.5f && abs(onEllipse(es) - 1f) < 1e-3f) {
                "yatay yarıçap: ${es.rx}, ${onEllipse(es)}"
            }
            val eh2 = es.ellipseHandles()
            st.pathDown(eh2[2], eh2[3], 8f, true)
            st.pathMove(eh2[2], eh2[3] + 40f, 8f, true)
            st.pathUp(eh2[2], eh2[3] + 40f, 8f, true)
            // Dragging the vertical handle with Shift makes the radii equal while keeping the
            // start on the curve.
            check(abs(es.rx - es.ry) < 1e-3f && abs(onEllipse(es) - 1f) < 1e-3f) {
                "Shift eşit yarıçap: ${es.rx} ${es.ry}"
            }
            st.cancelPathMode()

            // bütün katman ve hedefsiz açılış
            st.clearAllSelection()
            st.tool = Tool.TRANSFORM
            // With nothing selected and the Transform tool active, the smart start falls back to a
            // whole-layer target.
            check(st.startPathModeSmart() && st.pathEdit?.target is PathTarget.LayerAll) {
                "Dönüştür'de katman yolu açılmadı"
            }
            st.cancelPathMode()
            st.tool = Tool.BRUSH
            // Under the Brush tool with no selection there is no target, so path mode refuses and
            // shows a warning.
            check(!st.startPathModeSmart() && st.message == tr("Önce bir kukla ya da nesne seç")) {
                "hedefsiz uyarı"
            }
            // The sun target from `sunProject` still refers to exactly one item.
            check(target.refs.size == 1)
            removeProject(st)
            "seçimden daire (Shift 15°, merkez taşı, 24 kare döngülü), düzenle → yarım tur (aynı kayıt), kaldır + geri al, eğri tutamacı ve çift tıkla düğüm silme, ⇧⌘Y hedefleri"
        }

        check("hareket yolu v2: JSON gidiş-dönüş, bilinmeyen alan, eski sürüm (alan yok) aynı kareleri görür") {
            val p = SunPathDemo.create(ProjectStore())
            // The demo project is expected to carry two path records.
            check(p.paths.size == 2) { "örnekte 2 yol yok: ${p.paths.size}" }
            val j = Json.toJson(p)
            check(j.has("paths") && j.getJSONArray("paths").length() == 2) { "paths yazılmadı" }
            // bilinmeyen alan
            j.getJSONArray("paths").getJSONObject(0).put("future", JSONObject().put("x", 1))
            // Reparsing from the string gives objects that share nothing with `j`.
            val p2 = Json.fromJson(JSONObject(j.toString()))
            check(p2.paths.size == 2) { "geri okunmadı" }
            p.paths.zip(p2.paths).forEach { (a, b) ->
                check(a.id == b.id && a.from == b.from && a.len == b.len && a.loop == b.loop &&
                    a.turn == b.turn && a.gait == b.gait && a.shape.kind == b.shape.kind) { "alan farkı: ${a.id}" }
                check(a.target.same(b.target)) { "hedef farkı" }
                // görünüm aynı: örneklenmiş yolların eşit t'deki noktaları uyuşsun
                val pa = a.shape.polyline(); val pb = b.shape.polyline()
                val ca = PathGeom.cumulative(pa); val cb = PathGeom.cumulative(pb)
                for (i in 0 until 50) {
                    val t = i / 49f
                    check(near(PathGeom.at(pa, ca, ca.last() * t), PathGeom.at(pb, cb, cb.last() * t), 0.4f)) {
                        "biçim farkı ${a.shape.kind} @$t"
                    }
                }
            }
            // bilinmeyen yol alanı korunur
            val rt = Json.toJson(p2)
            // The unknown field must come back out when the reparsed project is written again.
            check(rt.getJSONArray("paths").getJSONObject(0).optJSONObject("future")?.optInt("x") == 1) {
                "bilinmeyen yol alanı kayboldu"
            }
            // eski sürüm: alan yok → yol dizisi boş, kareler aynı
            val old = JSONObject(j.toString()); old.remove("paths")
            val p3 = Json.fromJson(old)
            check(p3.paths.isEmpty() && p3.frames.size == p2.frames.size) { "eski sürüm kareleri" }
            // Each frame must serialise identically with and without records, because path results
            // live in the frames themselves.
            repeat(p3.frames.size) { i ->
                check(Json.toJson(p3).getJSONArray("frames").getJSONObject(i).toString() ==
                    Json.toJson(p2).getJSONArray("frames").getJSONObject(i).toString()) { "kare $i farklı" }
            }
            // extra ile taşıma
            val extra = JSONObject().put("paths", j.getJSONArray("paths"))
            // A `paths` array kept in `extra` must still be written out.
            check(Project("eski", "eski", 100, 100).also { it.extra = extra }
                .let { Json.toJson(it).has("paths") }) { "extra ile taşıma" }
            // bozuk kayıt tek başına projeyi batırmaz
            val broken = JSONObject(j.toString())
            // Appends a record holding only an id and a bare circle shape. Reading must skip it
            // and keep the two valid records.
            broken.getJSONArray("paths").put(JSONObject().put("id", "x").put("shape", JSONObject().put("k", "circle")))
            check(Json.fromJson(broken).paths.size == 2) { "bozuk kayıt" }
            // yolsuz proje paths yazmaz
            val plain = Templates.create(TemplateKind.CAT, "düz", Aspect.SQUARE, 8, -1, null)
            // A project without paths must omit the `paths` key entirely.
            check(!Json.toJson(plain).has("paths")) { "yolsuz projede paths yazıldı" }
            "2 yol (daire döngülü + S eğrisi) gidiş-dönüş, bilinmeyen alan korunur, alan yokken kareler birebir aynı, bozuk kayıt atlanır"
        }

        check("hareket yolu v2: çeviriler (5 dil) ve Akademi dersi") {
            // Türkçe kaynak metinleri topla, sonra dili geri koy
            val keep = I18n.lang
            val hints = try {
                I18n.set(Lang.entries.first { it.code == "tr" })
                // The hint and label for each path kind are read with Turkish active, which makes
                // them the source keys.
                PathKind.entries.flatMap { listOf(pathHint(it), it.label) }
            } finally { I18n.set(keep) }
            // Turkish source strings used as lookup keys in each translation map.
            val keys = listOf(
                "Biçim", "Tur", "Yarım tur", "Tam tur", "Özel", "%s tur · %d°", "Yön",
                "Saat yönü", "Ters yön", "Yola göre döndür", "Bitişte boyut", "Döngülü",
                "Hareket yolu", "Yol · %s", "Yolu düzenle", "Süreyi ayarla…", "Kaldır",
                "Katmanı yolda hareket ettir…", "Önce bir kukla ya da nesne seç",
                "Önce dönme merkezine tıkla", "Güneşi döndür", "Güneş",
                "Sağ kenarı sürükle: süre · gövdeyi sürükle: başlangıç · sağ tık: düzenle",
                "Hareket yolu kaldırıldı",
            ) + hints
            // Each language merges three maps with `+`; on duplicate keys, the later map's value
            // wins.
            val tables = listOf(
                "en" to (StringsEn + StudioEn + SmartEn),
                "de" to (StringsDe + StudioDe + SmartDe),
                "fr" to (StringsFr + StudioFr + SmartFr),
                "es" to (StringsEs + StudioEs + SmartEs),
            )
            // Every key must map to non-blank text in each of the four languages.
            keys.forEach { k ->
                tables.forEach { (code, t) ->
                    check(!t[k].isNullOrBlank()) { "$code çevirisi yok: $k" }
                }
            }

            // Akademi dersi
            val l = Lessons.all.firstOrNull { it.emoji == "☀️" }
            // Finds the lesson by its emoji and requires six steps.
            check(l != null && l.steps.size == 6) { "Güneşi döndür dersi yok" }
            // Fetched again while Turkish is active, so its title, summary and steps are the keys
            // looked up below.
            val raw = try {
                I18n.set(Lang.entries.first { it.code == "tr" })
                Lessons.all.first { it.emoji == "☀️" }
            } finally { I18n.set(keep) }
            (listOf(raw.title, raw.summary) + raw.steps).forEach { s ->
                tables.forEach { (code, t) -> check(!t[s].isNullOrBlank()) { "$code ders çevirisi yok: $s" } }
            }
            "${keys.size} metin × 4 dil (5 biçim adı ve ipucu dahil), Akademi dersi (6 adım, 4 dil)"
        }

        check("hareket yolu v2: panel ve tuval görüntüleri (biçimler, 5 dil)") {
            val st = sunProject("yol görüntüleri").first
            st.addImage("res:test_sun", 200, 200)
            check(st.startPathModeForSelection())
            val start = st.pathFull()!!
            var n = 0
            val keep = I18n.lang
            try {
                // Each kind gets the least input needed for a drawable path. FREE takes one point,
                // CIRCLE and ELLIPSE take a tap that sets the centre 300 px below, ARC takes a tap
                // 400 px to the right, and CURVE takes a drag followed by a tap.
                for (kind in PathKind.entries) {
                    st.setPathKind(kind)
                    when (kind) {
                        PathKind.FREE -> {
                            st.pathDown(start[0] + 300f, start[1] + 200f, 8f); st.pathUp(start[0] + 300f, start[1] + 200f, 8f)
                        }
                        PathKind.CIRCLE, PathKind.ELLIPSE -> {
                            st.pathDown(start[0], start[1] + 300f, 8f); st.pathUp(start[0], start[1] + 300f, 8f)
                        }
                        PathKind.ARC -> {
                            st.pathDown(start[0] + 400f, start[1], 8f); st.pathUp(start[0] + 400f, start[1], 8f)
                        }
                        PathKind.CURVE -> {
                            st.pathEdit!!.lastDownAt = 0L // çift tık sayılmasın
                            st.pathDown(start[0] + 200f, start[1] + 150f, 8f)
                            st.pathMove(start[0] + 320f, start[1] + 150f, 8f)
                            st.pathUp(start[0] + 320f, start[1] + 150f, 8f)
                            st.pathEdit!!.lastDownAt = 0L
                            st.pathDown(start[0] + 420f, start[1] + 300f, 8f); st.pathUp(start[0] + 420f, start[1] + 300f, 8f)
                        }
                    }
                    val pe = st.pathEdit!!
                    check(pe.hasPath) { "$kind yolu yok" }
                    // daire paneli her dilde, diğer biçimler yalnız Türkçe
                    val langs = if (kind == PathKind.CIRCLE) {
                        Lang.entries.toList()
                    } else {
                        listOf(Lang.entries.first { it.code == "tr" })
                    }
                    for (l in langs) {
                        I18n.set(l)
                        // An offscreen 820×330 scene at density 1, so pixels equal dp.
                        val scene = ImageComposeScene(820, 330, Density(1f), content = {
                            JointoTheme { PathPanel(st) }
                        })
                        try {
                            scene.render(0)
                            // The first render composes the panel. The second, at 16 ms (in
                            // nanoseconds), captures the following frame. When encoding returns
                            // null, no file is written and `n` is not incremented.
                            scene.render(16_000_000).encodeToData()?.bytes?.let {
                                File(outDir, "path2_panel_${kind.key}_${l.code}.png").writeBytes(it)
                                n++
                            }
                        } finally { scene.close() }
                    }
                    // Restores the language before the canvas image, which has no text.
                    I18n.set(keep)
                    // tuval: yol ve tutamaçlar, yarı ölçekte
                    val canvas = ImageComposeScene(500, 500, Density(1f), content = {
                        JointoTheme {
                            Canvas(Modifier.fillMaxSize()) {
                                drawRect(Color.White)
                                // The mapping halves project coordinates, so the path and its
                                // handles fit the 500×500 image.
                                drawPathEdit(this, st) { x, y -> Offset(x * 0.5f, y * 0.5f) }
                            }
                        }
                    })
                    try {
                        canvas.render(0).encodeToData()?.bytes?.let {
                            File(outDir, "path2_canvas_${kind.key}.png").writeBytes(it)
                            n++
                        }
                    } finally { canvas.close() }
                }
            } finally { I18n.set(keep) }
            // Deletes only the saved file. The image and path-mode state stay in memory.
            removeProject(st)
            "$n görüntü (path2_panel_*, path2_canvas_*)"
        }
    }

    /**
     * Euclidean distance using only elements [0] and [1], so longer arrays such as track entries
     * also work. Default tolerance is 0.75 px.
     */
    private fun near(a: FloatArray, b: FloatArray, tol: Float = 0.75f) =
        Math.hypot((a[0] - b[0]).toDouble(), (a[1] - b[1]).toDouble()).toFloat() <= tol

    /**
     * The ellipse equation evaluated at the start point; 1 means the start lies on the ellipse. A
     * zero radius makes the result infinite or NaN.
     */
    private fun onEllipse(e: PathShape) =
        ((e.sx - e.cx) / e.rx) * ((e.sx - e.cx) / e.rx) +
        ((e.sy - e.cy) / e.ry) * ((e.sy - e.cy) / e.ry)

    /** Tek parçalı güneş (500,200) içeren boş proje ve o parçanın öğe hedefi. */
    private fun sunProject(name: String, frames: Int = 1): Pair<EditorState, PathTarget.Items> {
        // Empties every layer of a blank square template, then places one ellipse part centred at
        // (500,200) with size 50 in frame 0.
        val p = Templates.create(TemplateKind.BLANK, name, Aspect.SQUARE, 8, -1, null)
        p.frames.forEach { f -> f.layers.forEach { it.clear() } }
        p.frames[0].layers[0].add(Part(PartKind.ELLIPSE, floatArrayOf(500f, 200f, 50f, 50f, 0f), 0xFFFFD23F.toInt()))
        // Pads to `frames` by deep-copying the last frame, so each frame owns a separate copy of
        // the part.
        while (p.frames.size < frames) p.frames.add(p.frames.last().deepCopy())
        val st = EditorState(p, ProjectStore())
        val el = p.frames[0].layers[0][0]
        // The target refers to item index 0 by its signature, taken from the part before any path
        // is applied.
        return st to PathTarget.Items(p.layers[0].id, listOf(ItemRef(0, MotionPaths.sig(el))))
    }

    /**
     * Deletes the project's saved JSON. If the file does not exist, `File.delete` just returns
     * false.
     */
    private fun removeProject(st: EditorState) {
        File(AppDirs.files, "projects/${st.project.id}.json").delete()
    }
}
