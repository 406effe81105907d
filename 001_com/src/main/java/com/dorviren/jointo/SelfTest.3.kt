package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import java.io.File
import org.json.JSONObject

object SelfTest {
    /**
     * While this list is empty the hash check only reports the values. Once filled, it needs at
     * least one entry per case, because a shorter list throws on indexing.
     */
    private val HASH_EXPECT: List<Float> = emptyList()

    /** Stüdyo öz testleri: hash sabit vektörleri, efekt/ışık JSON, kukla boyutu, hareketler, çizim hızı, golden render. */
    private fun studioTests(outDir: File, check: (String, () -> String) -> Unit) {
        check("hash sabit vektörleri (§2)") {
            val cases = listOf(Triple(1, 2, 3), Triple(0, 0, 0), Triple(12345, 7, 10), Triple(-1, 100, 5), Triple(42, 0, 1))
            val got = cases.map { (s, i, k) -> FxRand.hash(s, i, k) }
            val raw = cases.map { (s, i, k) -> FxRand.raw(s, i, k) }
            val expect = HASH_EXPECT
            // Beklenen liste boşsa karşılaştırma atlanır.
            check(expect.isEmpty() || got.indices.all { got[it] == expect[it] }) { "hash değişti: $got" }
            // Hash ve ham değerleri döndür.
            cases.indices.joinToString("; ") { i -> "h(${cases[i]})=${got[i].toFloat()}, raw=${raw[i].toFloat()}" }
        }
        check("efekt/ışık JSON gidiş-dönüş") {
            val p = Golden.create()
            p.fx[0].tint = 0xFFFF5CAA.toInt()
            val a = Json.toJson(p).toString()
            val q = Json.fromJson(JSONObject(a))
            val b = Json.toJson(q).toString()
            check(a == b) { "JSON farklı" }
            check(q.fx.size == 14 && q.scene.lights.size == 2 && q.scene.mood == "night" && q.idleBreath) { "alanlar eksik" }
            check(q.fx[0].tint == 0xFFFF5CAA.toInt() && q.fx[0].seed == "g_sparkle".hashCode()) { "tint/seed bozuldu" }
            check(q.frames.any { it.pose.sx[0] == -1f }) { "pose sx yok" }
            // Eski proje (fx/scene/idle yok) çatlamadan açılmalı.
            val obj = JSONObject(a); obj.remove("fx"); obj.remove("scene"); obj.remove("idle")
            val r = Json.fromJson(obj)
            check(r.fx.isEmpty() && r.scene.mood == "none" && !r.idleBreath && r.scene.lights.isEmpty()) { "geri uyum bozuk" }
            "${q.fx.size} efekt, ${q.scene.lights.size} ışık, ${a.length} bayt; eski JSON varsayılanlarla açıldı"
        }
        check("kare başına kukla boyutu (sz): kalça çevresinde, JSON, kademeli, anahtar kipi, MCP") {
            val p = Templates.create(TemplateKind.PITIR, "boyut", Aspect.SQUARE, 8, -1, null)
            val g = 0
            val r = p.rig.puppets[g].root
            val b = p.rig.bones[r]
            // 1) kalçadan ölçekleme kalçayı yerinde bırakır.
            val pose = Pose(); pose.sz[r] = 2.0f
            val m1 = RigMath.matrices(p.rig, Pose()); val m2 = RigMath.matrices(p.rig, pose)
            val h1 = RigMath.headWorld(p.rig, m1, r); val h2 = RigMath.headWorld(p.rig, m2, r)
            check(kotlin.math.abs(h1[0] - h2[0]) < 0.01f && kotlin.math.abs(h1[1] - h2[1]) < 0.01f) { "kalça kaydı: ${h1.toList()} → ${h2.toList()}" }
            // 1b) ucu en büyük y'de olan kemik (leaf) üzerinden ×2 mesafeyi doğrula.
            val pp = p.rig.puppets[g]
            // The bone whose tail sits at the largest y is chosen, and its hip-to-tail distance
            // must exactly double when the root's sz is 2.
            val leaf = (pp.start until pp.start + pp.count).maxBy {
                RigMath.tailWorld(p.rig, m1, it)[1]
            }
            val t1 = RigMath.tailWorld(p.rig, m1, leaf); val t2 = RigMath.tailWorld(p.rig, m2, leaf)
            val d1 = Math.hypot((t1[0] - h1[0]).toDouble(), (t1[1] - h1[1]).toDouble()).toFloat()
            val d2 = Math.hypot((t2[0] - h2[0]).toDouble(), (t2[1] - h2[1]).toDouble()).toFloat()
            check(kotlin.math.abs(d2 / d1 - 2f) < 0.01f) { "boyut 2 değil: ${d2 / d1}" }
            // 2) kademeli boyut: kareler arası sz lerp, açıya dokunmaz.
            val st = EditorState(p, ProjectStore())
            // The angles are snapshotted before the ramp, so the later check proves that ramping
            // changes only sz.
            val ang = p.frames[3].pose.angles.toMap()
            p.frames.first().pose.sz[r] = 0.5f; p.frames.last().pose.sz[r] = 1.5f
            st.rampPuppetSize(g, 0, p.frames.lastIndex)
            val sizes = p.frames.indices.map { st.puppetFrameSize(g, it) }
            val n = p.frames.lastIndex
            // The expected size at frame i is 0.5 + i/n. The first frame gets 0.50, the middle
            // 1.00 and the last 1.50, within 0.002.
            check(sizes.indices.all { kotlin.math.abs(sizes[it].toFloat() - (0.5f + it.toFloat() / n)) < 0.002f }) { "kademeli değil: $sizes" }
            check(p.frames[3].pose.angles == ang) { "kademeli boyut pozu değiştirdi" }
            // 3) JSON'da sz korunur.
            val q = Json.fromJson(JSONObject(Json.toJson(p).toString()))
            check(q.frames.indices.all { kotlin.math.abs(q.frames[it].pose.sizeOf(r) - sizes[it].toFloat()) < 0.001f }) { "JSON sz kayboldu" }
            // 4) anahtar kipi: bake sz'yi korur; lerp ara boyutu verir.
            p.keyMode = true; KeyAnim.bake(p)
            check(kotlin.math.abs(p.frames.last().pose.sizeOf(r) - 1.5f) < 0.001f) { "bake sz'yi sildi" }
            check(kotlin.math.abs(Pose.lerp(p.frames.first().pose, p.frames.last().pose, 0.5f).sizeOf(r) - 1.0f) < 0.001f) { "lerp sz" }
            p.keyMode = false
            // 5) ilk karenin boyutunu tüm karelere uygula.
            st.applyPuppetSizeToAll(g, 0)
            check(p.frames.all { kotlin.math.abs(it.pose.sizeOf(r) - 0.5f) < 0.001f }) { "tümüne uygula" }
            "kalça sabit, ×2 doğru; ${n + 1} kare 0,50→1,50 kademeli; JSON, bake, lerp, tümüne uygula"
        }
        check("hareketler v2") {
            // yürüyüşün kare sayısı
            fun n(p: WalkParams) = Motions.walk(p, 1f, 465f).size
            // 1) her yürüyüş türünün kare sayısı.
            val counts = listOf(
                n(WalkParams()),
                n(WalkParams(style = WalkStyle.RUN)),
                n(WalkParams(style = WalkStyle.SNEAK)),
                n(WalkParams(turnDeg = 2f)),
                n(WalkParams(moveDir = 3)),
            )
            // These counts are fixed per style and parameter set, so any change to Motions.walk
            // frame output shows up here.
            check(counts == listOf(12, 8, 14, 6, 36)) { "kare sayıları: $counts" }
            // 2) sola yürüyüş aynalanmış olmalı.
            val left = Motions.walk(WalkParams(facing = -1, inPlace = true), 1f, 465f)
            check(left.all { it.sx[0] == -1f } && left.last().dx < 0f) { "sola yürüme aynalanmadı" }
            // 3) her hazır hareket uygulanıp tüm kareleri çizilir.
            val p = Templates.create(TemplateKind.PITIR, "m", Aspect.SQUARE, 8, -1, null)
            Motion.entries.forEach { m ->
                Templates.applyMotion(p, 0, m, true)
                // Every motion renders every frame, and each bitmap is recycled at once to keep
                // memory flat over the loop.
                repeat(p.frames.size) { Renderer.bitmap(p, it, 120, 120).recycle() }
            }
            // 4) kafa çevirme kareleri.
            val ht = Motions.headTurn(1f)
            check(ht.size == 8 && ht.last().sx[1]!! < 0.6f) { "kafa çevirme" }
            "${Motion.entries.size} hazır hareket çizildi; yürüme kareleri $counts"
        }
        check("stüdyo örneği çizimi") {
            val p = StudioDemo.create()
            val b = Renderer.bitmap(p, 8, 640, 360)
            File(outDir, "studio_demo.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // nötr perdede (ışık+ruh yok) çiz: köşe piksel 20,20 ışıklı sahneden farklı olmalı.
            val bare = Json.fromJson(Json.toJson(p)).also { it.scene = SceneLight(); it.fx.clear() }
            val c = Renderer.bitmap(bare, 8, 640, 360)
            File(outDir, "studio_demo_bare.png").outputStream().use { c.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val a = b.getPixel(20, 20); val z = c.getPixel(20, 20)
            check(a != z) { "ışık/ruh hali piksele yansımadı" }
            "köşe pikseli %08X → %08X".format(z, a)
        }
        val docs = Golden.docsDir()
        val src = File(docs, "fx-golden.json")
        // A missing or unreadable fx-golden.json falls back to the built-in sample. p stays null
        // so the golden report can name the source.
        val p = if (src.isFile) runCatching { Golden.load(src) }.getOrNull() else null
        val gp = p ?: Golden.create()
        // efekt çizimi kare süresine ne ekliyor? (1080²)
        check("efekt çizim hızı") {
            val n = gp.frames.size
            // The first render is untimed so one-off setup cost does not skew the per-frame
            // average.
            Renderer.bitmap(gp, 0, 1080, 1080).recycle() // ısınma
            val t0 = System.nanoTime()
            repeat(n) { Renderer.bitmap(gp, it, 1080, 1080).recycle() }
            val ms = (System.nanoTime() - t0) / 1e6 / n
            val bare = Json.fromJson(Json.toJson(gp)).also { it.fx.clear(); it.scene = SceneLight(enabled = false); it.idleBreath = false }
            val t1 = System.nanoTime()
            repeat(n) { Renderer.bitmap(bare, it, 1080, 1080).recycle() }
            val msBare = (System.nanoTime() - t1) / 1e6 / n
            // saf efekt çizimi: yalnız efekt yolunu doğrudan ölç.
            val t2 = System.nanoTime()
            val b = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888)
            val c = Canvas(b)
            // A scale of 1.08 matches 1080 px to the 1000×1000 space used for the particle count
            // below.
            repeat(n) { c.sk.save(); c.sk.scale(1.08f, 1.08f); Effects.draw(c.sk, gp, gp.timeOf(it)); c.sk.restore() }
            val fxOnly = (System.nanoTime() - t2) / 1e6 / n
            b.recycle()
            // kare başına ortalama parçacık sayısı
            val parts = (0 until n).sumOf { f -> gp.fx.sumOf { Effects.particles(it, gp.timeOf(f), 1000f, 1000f).size } } / n
            "%d kare, %d×%d: tümü %.1f ms/kare (≈%.0f fps), efektsiz %.1f ms, yalnız parçacıklar %.1f ms; kare başına ~%d parçacık".format(
                n, 1080, 1080, ms, 1000.0 / ms, msBare, fxOnly, parts)
        }
        check("golden render (§7)") {
            val out = File(docs, "golden")
            val files = Golden.render(gp, out, "windows")
            // iOS eşi varsa karşılaştır.
            val ios = File(docs.parentFile.parentFile, "Jointo-iOS/docs/golden")
            val cmp = Golden.FRAMES.toList().mapNotNull { f ->
                val twin = ios.listFiles()?.firstOrNull { it.name.endsWith("_f$f.png") && !it.name.startsWith("windows") }
                if (twin != null) "f$f ↔ ${twin.name}: ${Golden.compare(File(out, "windows_f$f.png"), twin)}" else null
            }
            (if (p != null) "kaynak docs/fx-golden.json" else "kaynak: yerleşik §7 örneği (fx-golden.json yok)") +
                " → " + files.joinToString { it.name } +
                (if (cmp.isEmpty()) "; iOS golden yok" else "; " + cmp.joinToString("; "))
        }
    }

}
