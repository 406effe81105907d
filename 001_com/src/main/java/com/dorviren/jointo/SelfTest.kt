package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.scene3d.mocap.Mocap3DSelfTest
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * Uygulamanın uçtan uca kendi kendini sınaması. JOINTO_SELFTEST_ONLY ile yalnız tek
 * bir grup koşturulabilir; yoksa tüm denetimler sırayla çalışır.
 */
object SelfTest {
    // Beklenen özet değerleri: alt 24 bit alınıp [0, 1) aralığına ölçeklenir.
    private val HASH_EXPECT: List<Float> =
        listOf(-88691910, 0, 25994150, -2041620015, 763987912).map { (it and 0xffffff) / 16777216f }

    fun run(outDir: File): Boolean {
        outDir.mkdirs()
        // runCheck receives this holder itself rather than a captured local, so every check,
        // including those run inside the group runners, updates the same flag. It starts true, and
        // run returns whatever state the checks leave it in.
        val ok = Ref.BooleanRef()
        ok.element = true
        // Each recognised JOINTO_SELFTEST_ONLY value runs only its group and returns early. An
        // unset or unrecognised value falls through to the full run below.
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "wave1") {
            WaveOneSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "pdfreal") {
            PdfRealSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "home") {
            HomeSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "path2") {
            PathV2SelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "bubbles") {
            BubbleSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "arrange") {
            ArrangeSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "sound") {
            SoundSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "anim") {
            AnimSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "mcp") {
            McpSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "docmcp") {
            // This group gets outDir/mcp as its directory, created first, not outDir itself.
            McpDocSlidesTest.run(File(outDir, "mcp").apply { mkdirs() }) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "filmmcp") {
            McpFilm3DTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        // The P2 checks, including both progress checks, run only in this mode. The full run never
        // calls McpP2Test.
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "p2") {
            // Sahne dizini: JOINTO_MCP_SCENE verilmişse o, yoksa outDir/mcp.
            val scn = System.getenv("JOINTO_MCP_SCENE")?.let { File(it) }
                ?: File(outDir, "mcp")
            scn.mkdirs()
            McpP2Test.run(scn) { name, block -> runCheck(ok, name, block) }
            runCheck(ok, "mcp P2: HTTP SSE notifications/progress (export sürerken)") {
                McpP2Test.httpProgress()
            }
            runCheck(ok, "mcp P2: stdio köprüsü notifications/progress (uygulama açık)") {
                McpP2Test.stdioProgress(McpP2Test.bridgeProject())
            }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "mocap3d") {
            Mocap3DSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "canva") {
            CanvaSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "canvab") {
            CanvaBSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "canvac") {
            CanvacSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "filmtypo") {
            FilmTypoSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "pro") {
            ProSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "collab") {
            CollabSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "tts") {
            TtsSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "stt") {
            SttSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "motion") {
            MotionSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "company") {
            CompanySelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "update") {
            UpdateSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "formkeys") {
            FormKeysSelfTest.run { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        // "doc" runs DocSelfTest and then PdfEditSelfTest. "pdfedit" runs only the second.
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "doc") {
            DocSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            PdfEditSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "pdfedit") {
            PdfEditSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "pdftools") {
            PdfToolsSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "music") {
            MusicSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "instruments") {
            MusicInstrumentsSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "musician") {
            MusicianSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "dj") {
            DjSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "slides") {
            SlideSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "fonticons") {
            FontsIconsSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }

        // This project is shared by the render, json, package, gif, png and mp4 checks below.
        val p = Templates.create(TemplateKind.PITIR, "Seçim testi ğüşıöç", Aspect.SQUARE, 8, -1, Scene.MEADOW.res)
            .also { it.music = MusicTrack.HAPPY.res }
        val el = TextEl(text = "Merhaba İstanbul! ğüşıöç", x = 500f, y = 200f, size = 60f, color = 0xFF1F1B2E.toInt(), bubble = Bubble.SPEECH)
        p.frames[0].layers[0].add(el)

        runCheck(ok, "render") {
            // Only the count of non-zero pixels out of 160000 is reported. Nothing is asserted, so
            // this check fails only on an exception.
            val b = Renderer.bitmap(p, 0, 400, 400)
            val px = IntArray(400 * 400)
            b.getPixels(px, 0, 400, 0, 0, 400, 400)
            val f = File(outDir, "frame0.png")
            f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            "pikseller: " + px.count { it != 0 } + " / " + px.size
        }

        runCheck(ok, "render (tüm şablonlar)") {
            for (k in TemplateKind.entries) {
                val q = Templates.create(k, k.name, Aspect.PORTRAIT, 8, -1, k.scene)
                // Each bitmap is recycled right away, so rendering every frame of every template
                // does not keep them all alive.
                for (i in q.frames.indices) Renderer.bitmap(q, i, 180, 320).recycle()
            }
            TemplateKind.entries.size.toString() + " şablon"
        }

        runCheck(ok, "soğan kabuğu") {
            // Yalnız 1. ve 3. karede çizgi var; 2. kare boş.
            val q = Templates.create(TemplateKind.BLANK, "Soğan", Aspect.SQUARE, 8, -1, null)
            // The last frame is copied until there are three. All layers are cleared only
            // afterwards, so only the two strokes added below carry ink.
            while (q.frames.size < 3) q.frames.add(q.frames.last().deepCopy())
            q.frames.forEach { f -> f.layers.forEach { it.clear() } }
            (q.frames[0].layers[0]).add(Stroke(floatArrayOf(100f, 200f, 800f, 200f), 0xFF000000.toInt(), 40f))
            (q.frames[2].layers[0]).add(Stroke(floatArrayOf(100f, 800f, 800f, 800f), 0xFF000000.toInt(), 40f))
            val bos = inked(q, RenderOpts(true, 0, 0))
            val once = inked(q, RenderOpts(true, 1, 0))
            val ikisi = inked(q, RenderOpts(true, 1, 1))
            // With onion skin off, the before and after counts of 3 must make no difference, so
            // the result must equal the baseline.
            val kapali = inked(q, RenderOpts(false, 3, 3))
            check(once > bos) { "önceki hayalet görünmüyor ($bos → $once)" }
            check(ikisi > once) { "sonraki hayalet görünmüyor ($once → $ikisi)" }
            check(kapali == bos) { "soğan kapalıyken hayalet çizildi" }
            "boş=$bos önceki=$once ikisi=$ikisi"
        }

        runCheck(ok, "json") {
            // The round trip must parse. Only frame and layer counts are reported, not compared.
            val q = Json.fromJson(Json.toJson(p))
            "kare=${q.frames.size} katman=${q.layers.size}"
        }

        runCheck(ok, "jointo paketi / yedek") {
            val store = ProjectStore()
            val films = FilmStore()
            // Any leftover folder from an earlier run is wiped first. The finally block removes it
            // again.
            val tmp = File(outDir, "paket-test").apply { deleteRecursively(); mkdirs() }
            val made = mutableListOf<Project>()
            val madeFilms = mutableListOf<Film>()
            var filmMusic: String? = null
            // Everything saved is recorded in made and madeFilms before any check can fail, so the
            // finally block can remove it. Each delete there is wrapped in runCatching so one
            // failure does not stop the rest.
            try {
                val img = File(tmp, "gorsel.png")
                img.outputStream().use { Renderer.bitmap(p, 0, 64, 64).compress(Bitmap.CompressFormat.PNG, 100, it) }
                val wav = File(tmp, "ses.wav")
                Audio.writeWav(Audio.decode("res:music_calm", 1f) ?: error("ses çözülemedi"), wav)
                val q = Templates.create(TemplateKind.BLANK, "Paket ğüşıöç", Aspect.SQUARE, 8, -1, null)
                q.frames[0].layers[0].add(ImageEl(img.absolutePath, 500f, 500f, 200f, 200f))
                q.bgImage = img.absolutePath
                q.music = wav.absolutePath
                q.musicName = "ses"
                q.clips.add(AudioClip(wav.absolutePath, "klip", 0f, 1f, -1, 1f))
                store.save(q)
                made += q
                // These are the ids present before the import, so the imported copy is the one
                // project whose id is not in this set.
                val önce = store.list().map { it.id }.toSet()
                val f = File(tmp, "p.jointo").also { it.outputStream().use { o -> Backup.writePackage(q, o) } }
                val r = Backup.importReport(store, f)
                val kopya = store.list().firstOrNull { it.id !in önce }
                    ?: error("paket içe aktarılmadı")
                made += kopya
                check(r.added == 1 && kopya.id != q.id && kopya.name == q.name) { "paket kopyası beklenmedik: ${r.message()}" }
                check(kopya.frames.size == q.frames.size && kopya.layers.size == q.layers.size) { "kare/katman sayısı değişti" }
                // Files are compared pair by pair in filesOf order. Each copied path must exist
                // and must differ from the original, so the package carries its own assets.
                check(filesOf(kopya).zip(filesOf(q)).all { (c, o) -> c != null && File(c).isFile && c != o }) {
                    "paket dosyaları eksik ya da özgün yolu gösteriyor: ${filesOf(kopya)}"
                }

                val fid = "selftest-film-${System.nanoTime()}"
                val film = Film(fid, "Film ğüş", 720, 1280, mutableListOf(Shot("scene", q.id)), System.currentTimeMillis(), wav.absolutePath)
                films.save(film)
                madeFilms += film
                // The backup holds both projects and the film. All three are then deleted so that
                // the restore has to recreate them.
                val zip = Backup.backupFile(store, File(tmp, "yedek.zip"), films, listOf(q, kopya))
                // Projeler ve film silinir; yedekten geri gelmeleri beklenir.
                made.forEach { store.delete(it, false) }
                films.delete(film, false)
                val r2 = Backup.importReport(store, zip, films)
                check(r2.added == 2 && r2.skipped == 0 && r2.failed == 0) { "geri yükleme: ${r2.added}/${r2.skipped}/${r2.failed}" }
                val geri = store.load(q.id) ?: error("özgün kimlik korunmadı")
                // The restored project must keep its original id and its updatedAt, and every
                // referenced file must exist.
                check(store.load(kopya.id) != null && filesOf(geri).all { it != null && File(it).isFile } && geri.updatedAt == q.updatedAt) {
                    "geri yüklenen proje eksik: ${filesOf(geri)}"
                }
                val fb = films.list().firstOrNull { it.id == fid } ?: error("film geri gelmedi")
                // The restored film's music path is recorded here because the finally block
                // deletes it separately from tmp.
                filmMusic = fb.music
                check(r2.films == 1 && fb.shots.size == 1 && fb.shots[0].projectId == q.id && fb.music != null && File(fb.music!!).isFile) {
                    "film geri yüklenemedi (${r2.films})"
                }
                // A second import of the same zip must skip both projects and add no film.
                val r3 = Backup.importReport(store, zip, films)
                check(r3.added == 0 && r3.skipped == 2 && r3.films == 0) { "ikinci yükleme: ${r3.added}/${r3.skipped}/${r3.films}" }
                // Eski tarihli kayıt yedekteki sürümle güncellenmeli.
                geri.updatedAt = 1L; store.save(geri, false)
                val r4 = Backup.importReport(store, zip, films)
                check(r4.updated == 1 && r4.skipped == 1) { "eski kayıt güncellenmedi: ${r4.updated}/${r4.skipped}" }
                // Input that is not a zip must come back marked unreadable.
                File(tmp, "bozuk.zip").apply { writeText("bu bir zip değil") }.let {
                    check(Backup.importReport(store, it).unreadable) { "bozuk dosya okunamadı diye işaretlenmedi" }
                }
                val dup = Backup.duplicate(store, geri, "Kopya") ?: error("çoğaltılamadı")
                made += dup
                // A duplicate must get a new id and its own copies of every file. No path may be
                // shared with the source.
                check(dup.id != geri.id && filesOf(dup).all { it != null && File(it).isFile && it !in filesOf(geri) }) { "çoğaltma dosyaları ortak" }
                "paket+yedek+film gidiş-dönüş doğru (${r2.message()})"
            } finally {
                made.forEach { runCatching { store.delete(it, false) } }
                madeFilms.forEach { runCatching { films.delete(it, false) } }
                filmMusic?.let { File(it).delete() }
                tmp.deleteRecursively()
            }
        }

        runCheck(ok, "gif") {
            val f = Exporter.export(p, ExportOpts(ExportFormat.GIF, 480, music = true)) { }
            f.copyTo(File(outDir, f.name), overwrite = true)
            "${f.length()} bayt"
        }

        runCheck(ok, "farklı kaydet: aynı dosyanın üstüne kaydetmek onu silmez") {
            val d = File(outDir, "kopya-testi").apply { deleteRecursively(); mkdirs() }
            // 4096 bytes, each the low byte of its index, so both length and content can be
            // checked after the copy.
            val kaynak = File(d, "Stüdyo örneği.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
            // "./" ile yazılmış aynı yol: kaynak silinmemeli.
            Exporter.copySafely(kaynak, File(d, "./Stüdyo örneği.mp4"))
            check(kaynak.isFile && kaynak.length() == 4096L) { "kaynak silindi ya da bozuldu" }

            val sonuç = File(d, "alt/kopya.mp4")
            Exporter.copySafely(kaynak, sonuç)
            check(sonuç.readBytes().contentEquals(kaynak.readBytes())) { "kopya farklı" }
            // The walk covers the whole test folder, so a leftover .part file in the nested target
            // directory is also caught.
            check(d.walk().none { it.name.endsWith(".part") }) { "geçici dosya kaldı" }
            "kaynak korunuyor, kopya birebir"
        }

        // Yatay gri geçiş: titremesiz kodlamada iki satır aynı, titremeli kodlamada
        // en az bir sütunda farklı olmalı.
        runCheck(ok, "gif titreme") {
            val w = 96
            val h = 16
            // Gray ramp with t = column * 255 / 95. Column 0 gives 0, column 48 gives 128 (12240 /
            // 95 truncated), and column 95 gives 255. All rows are identical, so any difference
            // between rows 0 and 1 in the output comes from dithering alone.
            val px = IntArray(w * h) { i ->
                val t = i % w * 255 / (w - 1)
                (0xFF shl 24) or (t shl 16) or (t shl 8) or t
            }

            val düz = enc(w, h, px, false)
            val dağıtık = enc(w, h, px, true)
            val düzAynı = (0 until w).all { düz.getRGB(it, 0) == düz.getRGB(it, 1) }
            val dağıtıkFarklı = (0 until w).any { dağıtık.getRGB(it, 0) != dağıtık.getRGB(it, 1) }
            check(düzAynı && dağıtıkFarklı) {
                "titreme deseni beklenen gibi değil (plainSame=$düzAynı dithDiffers=$dağıtıkFarklı)"
            }
            "ok"
        }

        runCheck(ok, "png") {
            val f = Exporter.export(p, ExportOpts(ExportFormat.PNG, 480, transparent = true)) { }
            f.copyTo(File(outDir, f.name), overwrite = true)
            "${f.length()} bayt"
        }

        runCheck(ok, "mp4") {
            val f = Exporter.export(
                p,
                ExportOpts(ExportFormat.MP4, 720, preset = ExportPreset.VERTICAL, loops = 2, music = true),
            ) { }
            f.copyTo(File(outDir, f.name), overwrite = true)
            val side = Exporter.sidecarOf(f)
            if (side.isFile) side.copyTo(File(outDir, side.name), overwrite = true)
            // Ses ya MP4'e gömülü ya da yanında WAV olmalı; macOS'ta gömülü olmalı.
            val gömülü = Exporter.hasAudioTrack(f)
            check(gömülü || side.isFile) { "ses ne MP4'te ne yanında" }
            // A sidecar WAV is accepted only when not on macOS.
            check(gömülü || !AppDirs.isMac) { "macOS'ta ses MP4'e gömülmeliydi" }
            "${f.length()} bayt, ses=" + if (gömülü) "AAC gömülü" else "yan WAV"
        }

        runCheck(ok, "ses çöz") {
            val pcm = Audio.decode("res:music_calm") ?: error("çözülemedi")
            "${pcm.seconds} sn, ${pcm.rate} Hz"
        }

        runCheck(ok, "ses sınırı") {
            val kırpık = Audio.decode("res:music_calm", 1f) ?: error("çözülemedi")
            val tam = Audio.decode("res:music_calm") ?: error("çözülemedi")
            // With the 1f argument the result must be marked truncated and be no longer than the
            // full decode. The 0.01 s allows for rounding.
            check(kırpık.truncated && kırpık.seconds < tam.seconds + 0.01f) { "kesit işareti yok (${kırpık.seconds} sn)" }
            check(!tam.truncated) { "10 dk'dan kısa müzik kesilmiş görünüyor" }
            // Başlamamış kayıt bitirilince sonuç Failed olmalı.
            check(VoiceRecorder().finish() is VoiceResult.Failed) { "başlamamış kayıt Failed vermeli" }
            "kesit=${kırpık.seconds} sn, tam=${tam.seconds} sn, sınır=600.0 sn"
        }

        // İsteğe bağlı: JOINTO_MP3 ile verilen dosya çözülür.
        System.getenv("JOINTO_MP3")?.let { mp3 ->
            runCheck(ok, "mp3 çöz") {
                val pcm = Audio.decode(mp3) ?: error("çözülemedi")
                check(pcm.seconds > 0.5f) { "çok kısa: ${pcm.seconds} sn" }
                "${pcm.seconds} sn, ${pcm.rate} Hz, ${pcm.ch} kanal"
            }
        }

        // İsteğe bağlı: JOINTO_M4A ile verilen dosya çözülüp WAV olarak yazılır.
        System.getenv("JOINTO_M4A")?.let { src ->
            runCheck(ok, "m4a çöz") {
                val pcm = Audio.decode(src) ?: error("çözülemedi")
                Audio.writeWav(pcm, File(outDir, "m4a.wav"))
                "${pcm.seconds} sn, ${pcm.rate} Hz, ${pcm.ch} kanal, zarf=${Audio.envelope(pcm).size}"
            }
        }

        runCheck(ok, "editör: çiz / geri al / ileri al / sil") {
            val q = Templates.create(TemplateKind.BLANK, "boş", Aspect.SQUARE, 8, -1, null)
            val st = EditorState(q, ProjectStore())
            st.begin(100f, 100f, 20f)
            for (i in 1..20) st.move(100f + i * 10, 100f + i * 5)
            st.end()
            val sonra = st.frame.layers[0].size
            st.undo()
            val geriAl = st.frame.layers[0].size
            st.redo()
            val ileriAl = st.frame.layers[0].size
            st.tool = Tool.LASSO
            st.begin(50f, 50f, 20f)
            // This polygon, from (50,50) to (400,400), encloses the whole stroke, which runs from
            // (100,100) to (300,200).
            listOf(400f to 50f, 400f to 400f, 50f to 400f, 50f to 60f).forEach { (x, y) -> st.move(x, y) }
            st.end()
            val silinti = st.deleteSelected()
            // One stroke is drawn, removed by undo, restored by redo, and then deleted through the
            // lasso.
            check(sonra == 1 && geriAl == 0 && ileriAl == 1 && silinti && st.frame.layers[0].isEmpty()) {
                "beklenmeyen: $sonra $geriAl $ileriAl $silinti"
            }
            // Removes this project's file under AppDirs.files so test projects do not pile up.
            File(AppDirs.files, "projects/${q.id}.json").delete()
            "vuruş, geri al, ileri al ve kementle silme doğru"
        }

        runCheck(ok, "editör: kukla sil / fps / silgi / kement kuralı / çevir / kaydır + geri al") {
            val p = StudioDebug.charScene()
            val st = EditorState(p, ProjectStore())
            val kemik0 = p.rig.bones.size
            val kukla0 = p.rig.puppets.size
            val küçük = p.rig.puppets[1].count
            // Removing puppet 1 must drop exactly its bone count and leave one layer out of two.
            st.removePuppet(1)
            check(p.rig.puppets.size == kukla0 - 1 && p.rig.bones.size == kemik0 - küçük && p.layers.size == 1) {
                "kukla silinmedi: ${p.rig.puppets.size} kukla, ${p.rig.bones.size} kemik, ${p.layers.size} katman"
            }
            // Silinen kuklanın kemiklerine hiçbir öğe ya da poz bağlı kalmamalı.
            check(p.frames.all { f -> f.layers.flatten().all { it.bone < p.rig.bones.size } &&
                f.pose.angles.keys.all { b -> b < p.rig.bones.size } }) { "yetim kemik bağı kaldı" }
            st.undo()
            check(p.rig.puppets.size == kukla0 && p.rig.bones.size == kemik0 && p.layers.size == 2) {
                "kukla geri gelmedi"
            }

            val fps0 = p.fps
            st.setFps(24); check(p.fps == 24) { "fps" }
            st.undo(); check(p.fps == fps0) { "fps geri al" }

            // Silgi kendi boyutunu kullanmalı, fırça boyutunu değil.
            st.addLayer()
            val katman = st.layerIndex
            st.tool = Tool.ERASER
            st.eraserSize = 40f
            // This size is set after eraserSize, so a stroke width of 12 would show the brush size
            // being read instead of the eraser size.
            st.size = 12f                  // yanlış kaynaktan okunursa 12px yazar
            st.begin(500f, 500f, 20f)
            st.move(520f, 500f)
            st.end()
            val silgi = st.frame.layers[katman].last() as Stroke
            check(silgi.eraser && silgi.width == 40f) { "silgi boyutu: ${silgi.width}" }
            st.undo(); check(st.frame.layers[katman].isEmpty()) { "silgi geri al" }

            // Kement, çizgiyi ancak tamamı içerideyken seçmeli.
            st.tool = Tool.BRUSH
            st.begin(100f, 100f, 20f)
            // This stroke has 21 points from (100,100) to (300,100).
            for (i in 1..20) st.move(100f + i * 10, 100f)
            st.end()
            val çizgi = st.frame.layers[katman].last() as Stroke

            st.tool = Tool.LASSO
            lasso(st, 150f)
            check(st.selection.isEmpty()) { "çizginin üçte biri içerideyken seçildi" }
            lasso(st, 400f)
            check(st.selection == listOf(çizgi)) { "çizgi seçilmedi" }

            val x0 = çizgi.pts[0]; val y0 = çizgi.pts[1]
            st.flipSelection(true)
            // The first point starts at the left end of a stroke spanning x 100 to 300, so a
            // horizontal flip must move it more than 100 px to the right.
            check(çizgi.pts[0] > x0 + 100f) { "yatay çevrilmedi: $x0 → ${çizgi.pts[0]}" }
            val xFlip = çizgi.pts[0]

            // Art arda iki kaydırma tek geri al adımı sayılmalı.
            st.nudgeSelection(3f, 0f)
            st.nudgeSelection(0f, 2f)
            check(abs(çizgi.pts[0] - xFlip - 3f) < 1e-3f && abs(çizgi.pts[1] - y0 - 2f) < 1e-3f) {
                "kaydırma: ${çizgi.pts[0]} ${çizgi.pts[1]}"
            }
            st.undo()
            // After undo, the stroke is read from the selection, not from çizgi. The check
            // therefore holds whether undo restores the same object or a copy, and it also
            // confirms the selection survives undo.
            val geriKaymış = st.selection.single() as Stroke
            check(abs(geriKaymış.pts[0] - xFlip) < 1e-3f && abs(geriKaymış.pts[1] - y0) < 1e-3f) {
                "kaydırma tek adımda geri alınmadı: ${geriKaymış.pts[0]} ${geriKaymış.pts[1]}"
            }
            st.undo()
            val geriÇevrik = st.selection.single() as Stroke
            check(abs(geriÇevrik.pts[0] - x0) < 0.01f) { "çevirme geri al: ${geriÇevrik.pts[0]}" }

            File(AppDirs.files, "projects/${p.id}.json").delete()
            "kukla silme + geri al, fps geri al, silgi 40 px, kement nokta kuralı, yatay çevir, 2 kaydırma = 1 adım (seçim korunur)"
        }

        runCheck(ok, "editör: katman ad / görünürlük / opaklık / çoğalt / birleştir geri al + kukla pozu sıfırla / aynala") {
            val p = StudioDebug.charScene()
            check(!p.keyMode && p.rig.puppets.size == 2) { "sahne beklenmedik: keyMode=${p.keyMode}, ${p.rig.puppets.size} kukla" }
            val st = EditorState(p, ProjectStore())
            val katman0 = p.layers.size

            val ad0 = p.layers[0].name
            st.renameLayer(0, "  Arka kukla  ")
            check(p.layers[0].name == "Arka kukla") { "ad: ${p.layers[0].name}" }
            st.undo(); check(p.layers[0].name == ad0) { "ad geri al" }

            st.toggleVisible(0)
            check(!p.layers[0].visible) { "gizle" }
            st.undo(); check(p.layers[0].visible) { "görünürlük geri al" }

            // Art arda opaklık değişiklikleri tek geri al adımı sayılmalı.
            st.setLayerOpacity(0, 0.8f)
            st.setLayerOpacity(0, 0.5f)
            st.setLayerOpacity(0, 0.3f)
            check(p.layers[0].opacity == 0.3f) { "opaklık" }
            // Three opacity changes must undo in one step, back to the starting value of 1.
            st.undo(); check(p.layers[0].opacity == 1f) { "opaklık tek adımda geri alınmadı: ${p.layers[0].opacity}" }

            val els0 = p.frames[0].layers[0].size
            check(els0 > 0) { "katman 0 boş" }
            st.duplicateLayer(0)
            check(p.layers.size == katman0 + 1 && p.frames.all { it.layers.size == p.layers.size }) { "çoğaltma katman sayısı" }
            // The copied layer must match the original in size in every frame and must hold
            // different element instances, not shared references.
            check(p.frames[0].layers[1].size == els0 && p.frames[0].layers[1][0] !== p.frames[0].layers[0][0]) {
                "kopya derin değil"
            }
            check(st.layerIndex == 1) { "kopya seçilmedi" }

            st.mergeDown(1)
            // Merging layer 1 down doubles the element count of layer 0.
            check(p.layers.size == katman0 && p.frames[0].layers[0].size == 2 * els0) {
                "birleştirme: ${p.layers.size} katman, ${p.frames[0].layers[0].size} öğe"
            }
            // Undo runs in reverse order: first the merge is undone, then the duplicate.
            st.undo()
            check(p.layers.size == katman0 + 1 && p.frames[0].layers[1].size == els0) { "birleştirme geri al" }
            st.undo(); check(p.layers.size == katman0) { "çoğaltma geri al" }

            // Bir kuklanın pozunu sıfırlamak diğer kuklaya dokunmamalı.
            val kafa = p.rig.puppets[0].start + 1
            val bacak = p.rig.puppets[1].start + 1
            st.setFrameIndex(0)
            p.frames[0].pose.angles[kafa] = 30f
            p.frames[0].pose.angles[bacak] = 40f
            st.resetPose(0)
            // A reset may either remove the angle or set it to 0, and both are accepted. The other
            // puppet's angle must stay at 40.
            check((p.frames[0].pose.angles[kafa] ?: 0f) == 0f && p.frames[0].pose.angles[bacak] == 40f) {
                "kukla pozu sıfırlama ikinciye dokundu"
            }
            st.undo()
            check(p.frames[0].pose.angles[kafa] == 30f) { "poz sıfırlama geri al" }
            st.resetAllPoses()
            check(p.frames[0].pose.angles.isEmpty()) { "tüm pozlar sıfırlanmadı" }
            st.undo()
            check(p.frames[0].pose.angles[bacak] == 40f) { "tüm pozlar geri al" }

            st.flipPuppet(1)
            val gövde = p.rig.puppets[1].start
            // Mirroring is checked as a scale of -1 on the puppet's start bone in every frame.
            check(p.frames.all { it.pose.scaleOf(gövde) == -1f }) { "kukla aynalanmadı" }
            st.undo(); check(p.frames.all { it.pose.scaleOf(gövde) == 1f }) { "aynalama geri al" }

            File(AppDirs.files, "projects/${p.id}.json").delete()
            "katman ad / görünürlük / opaklık(1 adım) / çoğalt / birleştir geri al, kukla pozu sıfırla (diğer kukla korunur) / tümünü sıfırla / aynala"
        }

        runCheck(ok, "editör: kemik ucu taşı (Alt) / seçili kemiği sil + geri al") {
            val q = Templates.create(TemplateKind.BLANK, "boş", Aspect.SQUARE, 8, -1, null)
            val ed = EditorState(q, ProjectStore())
            ed.tool = Tool.BONE
            // The second bone starts at the first bone's tip, (100,200), so it must become its
            // child.
            ed.begin(100f, 100f, 20f); ed.move(100f, 200f); ed.end()
            ed.begin(100f, 200f, 20f); ed.move(100f, 300f); ed.end()
            check(bones(q).size == 2 && bones(q)[1].parent == 0) { "iskelet kurulmadı: ${bones(q).size} kemik" }

            ed.boneAlt = true
            // The drag starts at the shared joint. It must move bone 0's tail and bone 1's head to
            // (120,210), within 1 px, and the two moves must undo as one step.
            ed.begin(100f, 200f, 20f); ed.move(110f, 205f); ed.move(120f, 210f); ed.end()
            ed.boneAlt = false
            check(bones(q).size == 2 && abs(bones(q)[0].tx - 120f) < 1f && abs(bones(q)[0].ty - 210f) < 1f) {
                "uç taşınmadı: ${bones(q)[0].tx},${bones(q)[0].ty}"
            }
            check(abs(bones(q)[1].hx - 120f) < 1f && abs(bones(q)[1].hy - 210f) < 1f) {
                "çocuğun başı gelmedi: ${bones(q)[1].hx},${bones(q)[1].hy}"
            }
            ed.undo()
            check(abs(bones(q)[0].tx - 100f) < 1f && abs(bones(q)[0].ty - 200f) < 1f && abs(bones(q)[1].hy - 200f) < 1f) {
                "uç taşıma tek adımda geri alınmadı"
            }

            ed.deleteBone(0)
            // After bone 0 is deleted, its child is left with parent -1.
            check(bones(q).size == 1 && bones(q)[0].parent == -1) {
                "kemik silinmedi: ${bones(q).size}, parent=${bones(q).firstOrNull()?.parent}"
            }
            ed.undo()
            check(bones(q).size == 2 && bones(q)[1].parent == 0) { "kemik silme geri al" }
            File(AppDirs.files, "projects/${q.id}.json").delete()
            "Alt + uç sürükle eklemi taşır (çocuk başı birlikte, 1 adım), seçili kemik silinir (çocuk üst kemiğe bağlanır) ve geri alınır"
        }

        runCheck(ok, "Jointo Pad (yerel uçtan uca)") { padTest() }

        // The full run continues with the remaining groups in a fixed order. Some of them, such as
        // FormKeysSelfTest, take no output directory.
        studioTests(outDir) { name, block -> runCheck(ok, name, block) }

        workspaceTests { name, block -> runCheck(ok, name, block) }

        TimelineSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        FormKeysSelfTest.run { name, block -> runCheck(ok, name, block) }

        FilmSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        MocapSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        HomeSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        Mocap3DSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        characterTests(outDir) { name, block -> runCheck(ok, name, block) }
        WaveOneSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
        PathV2SelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
        AnimSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
        BubbleSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
        ArrangeSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }
        SoundSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        runCheck(ok, "proje silinince kullanıcının kendi dosyası silinmez (yalnız veri klasörü)") {
            // deleteOnExit removes the temp file at exit, because deleteIfOwned is expected to
            // leave it in place.
            val dışarı = File.createTempFile("jointo-user-muzik", ".mp3").apply { writeText("x"); deleteOnExit() }
            val iç = File(AppDirs.data, "selftest-owned-${System.nanoTime()}.mp3").apply {
                parentFile.mkdirs(); writeText("x")
            }
            ProjectStore().run {
                check(!deleteIfOwned(dışarı) && dışarı.exists()) { "veri klasörü dışındaki dosya silindi" }
                check(deleteIfOwned(iç) && !iç.exists()) { "veri klasöründeki dosya silinmedi" }
                // With data at /A/data, this path normalises to /A/x, which is outside the data
                // folder, so it must be refused even though it starts with the data path.
                check(!deleteIfOwned(File(AppDirs.data, "../${AppDirs.data.name}-yok/../x"))) { "klasör dışına kaçış" }
            }
            "dış dosya korunuyor, iç dosya siliniyor"
        }

        McpSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        McpFilm3DTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        CanvaSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        CanvaBSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        CanvacSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        FilmTypoSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        CollabSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        ProSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        UpdateSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        DocSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        PdfEditSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        PdfToolsSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        MusicSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        MusicInstrumentsSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        MusicianSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        DjSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        SlideSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        TtsSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        SttSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        CompanySelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        MotionSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        FontsIconsSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        return ok.element
    }

}
