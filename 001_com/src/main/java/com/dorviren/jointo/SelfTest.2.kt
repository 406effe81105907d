package com.dorviren.jointo

import java.io.File
import kotlin.math.abs

object SelfTest {

    // Karakter, kukla, efekt ve ışık düzenleme denetimleri; her biri [check] ile raporlanır.
    private fun characterTests(outDir: File, check: (String, () -> String) -> Unit) {

        check("karakter görselleri (WebP)") {
            val missing = Characters.catalog.sprites.keys
                .filter { BitmapCache.get("res:char_$it") == null }
            // Inside this lambda, a call with a Boolean first argument resolves to kotlin.check,
            // not to the reporter parameter. It throws IllegalStateException with the lazy
            // message. The lambda's last String is the report text.
            check(missing.isEmpty()) { "çözülemeyen: $missing" }
            val torso = BitmapCache.get("res:char_skin_torso")!!
            "${Characters.catalog.sprites.size} görsel çözüldü (Skia WebP), ör. skin_torso ${torso.width}×${torso.height}"
        }

        check("karakter golden (WALK/DANCE, iOS)") {
            val (report, ok) = CharGolden.run(
                File(outDir, "chargolden"),
                File(Golden.docsDir(), "char-golden")
            )
            check(ok) { report }
            report
        }

        check("karakter v2: düğme eklemler + şapka altı saç") {
            val base = Characters.presets[0].copy(hair = "hair.messy", hat = "hat.none")

            // Varsayılan eklemlerde düğme yok
            check("joint_button" !in sprites(base)) { "gizli eklemde düğme var" }
            val withButtons = base.copy(joints = "button")
            // Düğmeler çizim sırasının sonunda
            check(sprites(withButtons).takeLast(3) == List(3) { "joint_button" }) {
                "düğmeler sonda değil: ${sprites(withButtons).takeLast(4)}"
            }

            for (b in Characters.catalog.bodies) {
                val look = withButtons.copy(body = b.id)
                val buttons = Characters.place(look).filter { it.sprite == "joint_button" }
                // Düğmeler yalnız bu kemiklerde
                val bonesOf = buttons.map { it.bone }.sorted()
                // The bone list is sorted, so placement order does not matter. Exactly six buttons
                // are required: a missing or duplicate bone fails the check.
                check(bonesOf == listOf(2, 3, 4, 5, 7, 9)) {
                    "${b.id}: düğme kemikleri ${buttons.map { it.bone }}"
                }
                // Yuvarlak ve boyasız
                check(buttons.all { kotlin.math.abs(it.w - it.h) < 0.01f }) {
                    "${b.id}: düğme yuvarlak değil ${buttons.map { it.w to it.h }}"
                }
                // A tint of 0 means the button is not coloured.
                check(buttons.all { it.tint == 0 }) { "düğme boyanmamalı" }
            }

            // Şapkaya göre saç varyantı
            fun hairOf(h: String) = Characters.place(base.copy(hat = h))
                .map { it.sprite }
                .filter { it.startsWith("hair_") }
            check(hairOf("hat.none") == listOf("hair_messy")) { "şapkasız: ${hairOf("hat.none")}" }
            // Cap and base share the "_c" variant, the sun hat uses "_s", and a beanie removes the
            // hair entirely.
            check(hairOf("hat.cap") == listOf("hair_messy_c") &&
                hairOf("hat.base") == listOf("hair_messy_c")) {
                "kasket/kep: ${hairOf("hat.cap")} ${hairOf("hat.base")}"
            }
            check(hairOf("hat.sun") == listOf("hair_messy_s")) { "hasır şapka: ${hairOf("hat.sun")}" }
            check(hairOf("hat.beanie").isEmpty()) { "bere saçı gizlemeli" }

            // Varyant görselleri çözülmeli
            val variants = Characters.items("hair").flatMap { it.pieces }
                .flatMap { it.hv?.values ?: emptyList() }
            // Pieces without hv contribute no variants. Exactly 20 variant images are expected,
            // and each must decode.
            check(variants.size == 20 && variants.all {
                BitmapCache.get("res:char_$it") != null
            }) { "saç varyantları: ${variants.size}" }

            // Varyant yerleşimi temel saçla aynı olmalı
            val plain = Characters.place(base.copy(hat = "hat.none"))
                .first { it.sprite == "hair_messy" }
            val capped = Characters.place(base.copy(hat = "hat.cap"))
                .first { it.sprite == "hair_messy_c" }
            // Only x, y and w are compared. Height may differ between the plain and capped hair.
            check(abs(plain.x - capped.x) < 0.01f && abs(plain.y - capped.y) < 0.01f &&
                abs(plain.w - capped.w) < 0.01f) { "varyant yerleşimi farklı" }

            // joints/av JSON olarak gidip gelmeli, varsayılanlar yazılmamalı
            val back = CharacterLook.from(withButtons.copy(av = 2).json)!!
            // Default values are not written, so reading base back gives null joints and null av.
            check(back.joints == "button" && back.av == 2 &&
                CharacterLook.from(base.json)!!.let { it.joints == null && it.av == null }) { "joints/av JSON" }

            "6 düğme × ${Characters.catalog.bodies.size} vücut (yuvarlak, boyasız), " +
                "saç varyantları c/s (${variants.size} görsel), bere gizler"
        }

        check("karakter v2: v1 projesi uyarlaması") {
            v1Migration(outDir)
        }

        check("karakter giydirme + boyutlandırma") {
            val project = Characters.previewProject(Characters.presets[0], Motion.WALK)
            // Each frame's angles[6] serves as the fingerprint of its pose.
            val poses = project.frames.map { it.pose.angles[6] }

            // Giydir: poz korunsun, görünüm yazılsın
            val child = Characters.presets[5].copy(name = "Ali→Can")
            Characters.redress(project, 0, child)
            // The checks run on a JSON round trip, so they test what is stored rather than only
            // the in-memory project.
            val saved = Json.fromJson(Json.toJson(project))
            check(saved.frames.map { it.pose.angles[6] } == poses) { "poz değişti" }
            check(saved.rig.groups[0].name == "Ali→Can" &&
                CharacterLook.from(saved.rig.groups[0].look)?.body == "child") {
                "görünüm yazılmadı"
            }

            // Boyutlandır: ayak yere sabit, sc yazılsın, geri al uygulansın
            val state = EditorState(saved, ProjectStore())
            val before = state.puppetBounds(0)!!
            state.setPuppetScale(0, 1.5f)
            val after = state.puppetBounds(0)!!
            // Feet anchoring: the bottom may drift by less than 6% of the old height. For example,
            // with a height of 300 the drift must stay under 18 px, and the new height must exceed
            // 420.
            check(abs(after.bottom - before.bottom) < before.height() * 0.06f &&
                after.height() > before.height() * 1.4f) {
                "ölçek ayakların çevresinde değil: $before → $after"
            }
            val json = Json.toJson(state.project)
            val obj = json.getJSONArray("groups").getJSONObject(0)
            // optDouble gives NaN when "sc" is absent. 1.5 is exact as a Float, so == works here.
            check(obj.optDouble("sc") == 1.5) { "sc yazılmadı: $obj" }

            state.undo()
            val restored = state.puppetBounds(0)!!
            // Undo must bring the scale back to exactly 1f and restore the height to within 1 px.
            check(abs(restored.height() - before.height()) < 1f &&
                state.project.rig.groups[0].scale == 1f) { "geri alma" }

            // Deletes any project file stored under this id.
            File(AppDirs.files, "projects/${saved.id}.json").delete()
            "pozlar korundu, çocuk vücudu; boyut %%150: yükseklik %.0f→%.0f, ayak farkı %.1f px; sc=1.5; geri alındı".format(
                before.height(), after.height(), after.bottom - before.bottom
            )
        }

        check("kukla köşe tutamacı: kendi boyutu, eklem öncelikli") {
            val project = Characters.previewProject(Characters.presets[0], Motion.WALK)
            val state = EditorState(project, ProjectStore())
            state.selectPuppet(0)
            val b = state.puppetBounds(0)!!
            val thr = 13f
            check(state.puppetHandleAt(b.right, b.bottom, thr) == 2) { "sağ alt tutamaç yakalanmadı" }
            check(state.puppetHandleAt(b.left, b.top, thr) == 0) { "sol üst tutamaç yakalanmadı" }
            // A point exactly one tolerance to the right of the top-left corner must miss, so the
            // catch area is tighter than thr along that edge.
            check(state.puppetHandleAt(b.left + thr, b.top, thr) == -1) {
                "küçük tutamaç çizilen boyutundan geniş yakalanıyor"
            }
            // Eklem tutamacı köşeden önce gelmeli
            val rig = state.project.rig
            val mats = state.mats()!!
            val tail = RigMath.tailWorld(rig, mats, 1)
            // A 5000 px tolerance would reach any corner, so −1 here only holds if the joint tail
            // wins over the corner handle.
            check(state.puppetHandleAt(tail[0], tail[1], 5000f) == -1) {
                "eklem tutamaçtan önce gelmiyor"
            }
            "sağ alt/sol üst yakalanır, 1 tol dışı yakalanmaz, eklem önceliklidir"
        }

        check("geri alma: 200 yapısal adım geri alınır ve yinelenir, bellek bütçesi içinde") {
            val state = EditorState(StudioDebug.charScene(), ProjectStore())
            val initial = state.project.frames.size
            val t0 = System.nanoTime()
            repeat(200) {
                state.pushUndo()
                // Son karenin tam kopyası eklenir
                state.project.frames.add(state.project.frames.last().deepCopy())
            }
            // The millisecond conversion is Long integer division, so the total is truncated
            // before dividing by 200. For example, 150.9 ms in total becomes 150, which gives 0.75
            // ms per step.
            val perStepMs = (System.nanoTime() - t0) / 1_000_000 / 200.0
            check(state.project.frames.size == initial + 200) { "kare eklenmedi" }

            // All 200 steps must undo, so history must hold at least 200 entries.
            repeat(200) { state.undo() }
            check(state.project.frames.size == initial) {
                "geri alma eksik: ${state.project.frames.size} ≠ $initial"
            }

            repeat(200) { state.redo() }
            check(state.project.frames.size == initial + 200) { "yineleme eksik" }
            "adım başı %.1f ms".format(perStepMs)
        }

        check("akıllı Seç: efekt alanının altındaki kukla tutulur, efektin merkezi efektte kalır") {
            val state = EditorState(StudioDebug.charScene(), ProjectStore())
            val w = state.project.width.toFloat()
            val h = state.project.height.toFloat()
            val near = 20f
            val radius = 120f

            // Kukla gövdesinin üstüne gelen ilk nokta bulunmalı
            val body = (0 until 200).asSequence()
                .flatMap { s -> spawnPoints(w, h, s) }
                .firstOrNull { (x, y) ->
                    state.smartHitAt(x, y, near).kind == SmartKind.PUPPET_BODY
                } ?: error("kukla gövdesi bulunamadı")

            // Alanı tuvali kaplayan bir efekt, tam kuklaların üstüne bastır
            state.addEffect(FxKind.SPARKLE)
            val zone = state.fx(state.selFx)!!
            // Zone values are fractions of the canvas: 0.9 wide and high, centred, so the zone
            // covers the puppets.
            zone.w = 0.9f
            zone.h = 0.9f
            zone.x = 0.5f
            zone.y = 0.5f
            zone.angle = 0f
            val (bx, by) = body

            check(state.fxGrabAt(bx, by, near, radius) in listOf(FxGrab.AREA, FxGrab.MOVE)) {
                "efekt alanı gövdeyi kapsamıyor"
            }
            val ctx = { state.smartHitAt(bx, by, near).kind != SmartKind.NONE }
            // This passes if the point grabs MOVE rather than AREA, or if the AREA drag is refused
            // while ctx reports something under the point.
            check(state.fxGrabAt(bx, by, near, radius) != FxGrab.AREA ||
                !state.beginFxDrag(bx, by, near, radius, ctx)
            ) { "efekt alanı kuklanın önüne geçti" }
            // The drag is ended regardless of the result, so the next begin starts clean.
            state.endFxDrag()

            // Efektin merkezi her zaman efekti tutmalı
            check(state.beginFxDrag(zone.x * w, zone.y * h, near, radius) { true }) {
                "efektin merkezi her zaman efekti tutmalı"
            }
            state.endFxDrag()

            // Akıllı Seç de efektin üstünde kuklayı almalı, efekti değil
            state.smartSelectAt(bx, by, near)
            check(state.selFx == null) { "kukla seçilince efekt seçimi bırakılmalı" }
            "gövde kuklada, merkez efektte"
        }

        check("tuval tutamakları: efekt yön oku ve spot ışık döndürme") {
            val state = EditorState(StudioDebug.charScene(), ProjectStore())
            val w = state.project.width.toFloat()
            val h = state.project.height.toFloat()
            val near = 20f
            val radius = 120f

            state.addEffect(FxKind.SPARKLE)
            val zone = state.fx(state.selFx)!!
            zone.angle = 0f
            val cx = zone.x * w
            val cy = zone.y * h
            check(state.fxGrabAt(cx + radius, cy, near, radius) == FxGrab.ROTATE) { "ok ucu ROTATE değil" }
            check(state.fxGrabAt(cx, cy, near, radius) == FxGrab.MOVE) { "merkez MOVE değil" }

            // Döndür: 0°'de sağ → 90°'de aşağı (Shift yok: tam değer)
            check(state.beginFxDrag(cx + radius, cy, near, radius)) { "döndürme başlamadı" }
            // Screen y grows downward, so dragging straight below the centre must read as 90°.
            state.dragFx(cx, cy + 100f)
            check(kotlin.math.abs(zone.angle - 90f) < 0.01f) { "aşağı = 90° olmalı: ${zone.angle}" }
            // Shift: 15°'ye yapışmalı
            state.dragFx(cx + 100f, cy - 38f, true)
            check(kotlin.math.abs(zone.angle + 15f) < 0.01f) { "Shift 15° yapışma: ${zone.angle}" }
            state.endFxDrag()

            // Spot ışık: merkez taşır, halka boyutlandırır, ok ucu ışık yönünü döndürür
            state.addLight(true)
            val light = state.light(state.selLight)!!
            light.angle = 0f
            val lx = light.x * w
            val ly = light.y * h
            // The light radius is a fraction of the larger canvas side. For example, 0.2 on a
            // 1280×720 canvas gives 256 px.
            val r = light.r * maxOf(w, h)
            // The rotate handle sits at 0.75 of the radius, while the ring itself resizes.
            check(state.fxGrabAt(lx + r * 0.75f, ly, near, radius) == FxGrab.ROTATE) { "spot tutamacı ROTATE değil" }
            check(state.fxGrabAt(lx + r, ly + r * 0.001f, near, radius) == FxGrab.RESIZE) { "halka RESIZE değil" }
            // Sola döndür: 0° (sağ) → 180°
            check(state.beginFxDrag(lx + r * 0.75f, ly, near, radius)) { "spot döndürme başlamadı" }
            state.dragFx(lx - 50f, ly)
            // abs is used because 180° and −180° both mean pointing left.
            check(kotlin.math.abs(kotlin.math.abs(light.angle) - 180f) < 0.01f) { "sol = 180°: ${light.angle}" }
            state.endFxDrag()

            "ok ucu ve spot tutamacı döndürür; Shift 15° yapışır; halka/merkez eski davranışta"
        }

        check("stüdyo: sürükle bırak, kukla seçimi, zaman çizelgesi işlemleri") {
            val project = StudioDebug.charScene()
            val state = EditorState(project, ProjectStore())

            // Paletten zaman çubuğuna: verilen zamanda bırakır
            check(state.dropPayload("fx:sparkle", 0.30f) &&
                kotlin.math.abs(project.fx.last().start - 0.30f) < 0.051f) {
                "fx bırakma: ${project.fx.lastOrNull()?.start}"
            }
            check(state.dropPayload("light:spot", 0.20f) &&
                project.scene.lights.last().start == 0.20f) { "ışık bırakma" }
            check(state.dropPayload("motion:JUMP:1", 0f, null, null, 1) &&
                state.motionPuppet == 1) { "hareket bırakma" }

            // Tuvale bırakma bırakılan noktaya yerleştirir
            check(state.dropPayload("fx:hearts", null, 400f, 300f) &&
                kotlin.math.abs(project.fx.last().x - 400f / project.width) < 0.0001f) {
                "tuvale bırakma"
            }

            // Kuklanın üstüne bırakmak o kuklayı seçer
            val ali = state.puppetBounds(0)!!
            // The point lands on puppet 0, so the dropped motion targets puppet 0 even though the
            // payload ends in ":1".
            state.dropPayload("motion:WAVE:1", null, ali.centerX(), ali.centerY())
            check(state.motionPuppet == 0) { "tuvalde kukla seçimi" }

            // Tab sıradaki kuklaya sarar
            state.cyclePuppet(1)
            check(state.selectedPuppet == 1) { "Tab" }
            // With two puppets, Tab wraps back to index 0.
            state.cyclePuppet(1)
            check(state.selectedPuppet == 0) { "Tab döngü" }

            // Yeniden adlandırma boşlukları kırpar
            state.renamePuppet(1, "  Elif Hanım  ")
            check(state.puppetName(1) == "Elif Hanım") { "ad" }

            // Çoğalt: kopya özgün parçanın bitişinde başlar
            val masterId = project.fx.first().id
            state.duplicateEffectAfter(masterId)
            // The copy must start exactly where the original ends.
            check(project.fx.last().start == project.fx.first().end) { "çoğalt" }

            // Etiket: kalıp adı + aynı türden sıra
            val copy = project.fx.last()
            val copyBase = copy.preset?.label ?: copy.kind
            // The first effect is numbered 1, and the copy is numbered by the count of effects of
            // its kind.
            check(state.fxLabel(project.fx.first()) == "$copyBase 1" &&
                state.fxLabel(copy) == "$copyBase ${project.fx.count { it.kind == copy.kind }}") {
                "efekt etiketi: ${state.fxLabel(copy)}"
            }
            val spot = project.scene.lights.filter { it.spot }
            // A number suffix appears only when there is more than one spot light.
            check(state.lightLabel(spot.last()) ==
                tr("Spot ışık") + if (spot.size > 1) " ${spot.size}" else "") {
                "ışık etiketi: ${state.lightLabel(spot.last())}"
            }

            // Zaman çizelgesinde başlat: parça başlangıcı oynatma başlığına gelir
            state.seek(5)
            state.moveFxTo(masterId, state.time)
            check(kotlin.math.abs(project.fx.first().start - state.time) < 0.0001f) {
                "oynatma çubuğuna taşı"
            }

            // Sona kadar uzat: bitiş proje sonuna gider
            state.extendFxToEnd(masterId)
            check(project.fx.first().end >= state.projectEnd - 0.0001f) { "sona kadar uzat" }

            // Sil tuşu: seçili parçayı siler, geri alınabilir
            val before = project.fx.size
            state.selectFx(masterId)
            check(state.deleteSelected() && project.fx.size == before - 1) { "Sil tuşu" }
            state.undo()
            check(project.fx.size == before) { "geri al" }

            File(AppDirs.files, "projects/${project.id}.json").delete()
            "bırakma (zaman/kukla/tuval), Tab, yeniden adlandırma, çoğalt, taşı, uzat, Sil ve geri al doğru"
        }

        check("karakter çizim hızı") {
            val project = Templates.create(
                TemplateKind.BLANK, "perf", Aspect.LANDSCAPE, 12, 0xFFF4EFE8.toInt(), Scene.MEADOW.res
            )
            project.frames[0].layers[0]
                .addAll(Characters.build(Characters.presets[0], project))
            project.frames[0].layers[0]
                .addAll(Characters.build(Characters.presets[1], project))
            Templates.applyMotion(project, 0, Motion.WALK, true, 0)
            project.fx.add(Effect.create(FxKind.SPARKLE, 0f, 3f, "perf_sparkle"))
            project.fx.add(Effect.create(FxKind.LEAVES, 0f, 3f, "perf_leaves"))
            project.scene.mood = Mood.SUNSET.key
            project.scene.shadows = true
            project.scene.vignette = 0.4f

            val w = 1280
            val h = 720
            // This warm-up render is kept out of the timing.
            Renderer.bitmap(project, 0, w, h).recycle()  // ısıtma
            val t0 = System.nanoTime()
            val runs = 24
            for (i in 0 until runs) {
                // The modulo cycles through the existing frames when runs exceeds the frame count.
                Renderer.bitmap(project, i % project.frames.size, w, h).recycle()
            }
            val ms = (System.nanoTime() - t0) / 1_000_000.0 / runs
            return@check "iki karakter + 2 efekt + ışık, %d×%d yazılım (CPU) çizimi: %.1f ms/kare".format(w, h, ms)
        }

        // ── Gölge katman denetimi ──

        check("gizli katmandaki kuklanın kontak gölgesi çizilmez") {
            val project = Templates.create(
                TemplateKind.BLANK, "shadow", Aspect.LANDSCAPE, 12, 0xFFF4EFE8.toInt(), Scene.MEADOW.res
            )
            project.frames[0].layers[0]
                .addAll(Characters.build(Characters.presets[0], project))
            project.scene.shadows = true

            // Katman gizliyken gölge açık da kapalı da aynı görüntüyü vermeli
            project.layers[0].visible = false
            // With the layer hidden, shadows on and off must give identical pixels.
            val hidden = pixels(project)
            project.scene.shadows = false
            check(hidden.contentEquals(pixels(project))) {
                "katman gizliyken gölge hâlâ çiziliyor"
            }

            project.layers[0].visible = true
            val withoutShadow = pixels(project)
            project.scene.shadows = true
            // With the layer visible, turning shadows on must change the pixels.
            check(!withoutShadow.contentEquals(pixels(project))) {
                "katman görünürken gölge çizilmedi"
            }
            "katman gizliyken gölge yok, görünürken var"
        }
    }
}
