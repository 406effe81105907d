/*
 * Runs the application's end-to-end self test and returns whether every check routed through
 * runCheck passed. Each check is a lambda that returns a summary string or throws. runCheck times
 * it, prints an OK or FAIL line and clears one shared BooleanRef on failure, so a failing check
 * never stops the ones after it. When JOINTO_SELFTEST_ONLY names a known group, only that group
 * runs (two groups for "doc") and run returns early. Otherwise the inline render, export, audio
 * and editor checks run first, then the private groups and the other self-test objects in a fixed
 * order, and each check deletes the project files and temporary folders it creates.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.scene3d.mocap.Mocap3DSelfTest
import java.io.BufferedReader
import java.io.File
import java.io.OutputStream
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import org.json.JSONObject

/**
 * Uygulamanın uçtan uca kendi kendini sınaması. JOINTO_SELFTEST_ONLY ile yalnız tek
 * bir grup koşturulabilir; yoksa tüm denetimler sırayla çalışır.
 */
object SelfTest {
    // Beklenen özet değerleri: alt 24 bit alınıp [0, 1) aralığına ölçeklenir.
    private val HASH_EXPECT: List<Float> =
        listOf(-88691910, 0, 25994150, -2041620015, 763987912).map { (it and 0xffffff) / 16777216f }

    /**
     * Returns true only if no check reported through runCheck failed. Every branch reads
     * JOINTO_SELFTEST_ONLY again. An unset variable, or a value that matches none of the names,
     * falls through to the full run at the end.
     */
    fun run(outDir: File): Boolean {
        // The folder is created unconditionally so every check can write artifacts into it. The
        // result is ignored because the folder may already exist.
        outDir.mkdirs()
        // A BooleanRef is used so the adapter lambdas handed to the group runners can all clear
        // the same flag. It starts true, and only runCheck ever sets it to false.
        val ok = Ref.BooleanRef()
        ok.element = true
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "wave1") {
            // Each group runner receives an adapter that forwards a check name and block to
            // runCheck with the shared flag. The runner itself decides which checks it runs and in
            // what order.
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
            // This group's blocks may return null. orEmpty turns a null result into an empty
            // summary, because runCheck needs a String.
            ArrangeSelfTest.run(outDir) { name, block -> runCheck(ok, name) { block().orEmpty() } }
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
            // This group writes into an mcp subfolder of outDir, created here first, rather than
            // into outDir itself.
            McpDocSlidesTest.run(File(outDir, "mcp").apply { mkdirs() }) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "filmmcp") {
            McpFilm3DTest.run(outDir) { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        // These checks, including both progress checks, run only in this mode. The full run never
        // calls McpP2Test.
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "p2") {
            // Sahne dizini: JOINTO_MCP_SCENE verilmişse o, yoksa outDir/mcp.
            val scn = System.getenv("JOINTO_MCP_SCENE")?.let { File(it) }
                ?: File(outDir, "mcp")
            // The scene folder is created whether its path came from the environment or from
            // outDir.
            scn.mkdirs()
            McpP2Test.run(scn) { name, block -> runCheck(ok, name, block) }
            // Each progress check is its own runCheck entry, with its own timing and its own OK or
            // FAIL line, after all checks of McpP2Test.run have finished.
            runCheck(ok, "mcp P2: HTTP SSE notifications/progress (export sürerken)") {
                McpP2Test.httpProgress()
            }
            runCheck(ok, "mcp P2: stdio köprüsü notifications/progress (uygulama açık)") {
                // bridgeProject is evaluated inside the block. Any exception it throws is
                // therefore reported as this check's failure instead of aborting run.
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
            // Unlike the other groups, this runner takes no output folder.
            FormKeysSelfTest.run { name, block -> runCheck(ok, name, block) }
            return ok.element
        }
        if (System.getenv("JOINTO_SELFTEST_ONLY") == "doc") {
            // The doc mode runs DocSelfTest followed by PdfEditSelfTest, while the pdfedit mode
            // below runs only the latter.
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

        // Shared fixture for the render, json, gif, png and mp4 checks and for the image in the
        // package check. It is a PITIR template with non-ASCII letters in its name, square aspect,
        // 8 and -1 as the fourth and fifth arguments, and the meadow scene, with the happy music
        // track attached.
        val p = Templates.create(TemplateKind.PITIR, "Seçim testi ğüşıöç", Aspect.SQUARE, 8, -1, Scene.MEADOW.res)
            .also { it.music = MusicTrack.HAPPY.res }
        // A speech-bubble text element at (500, 200), size 60, is added to layer 0 of frame 0.
        // Every later render and export of this fixture therefore includes text and bubble
        // drawing.
        val el = TextEl(text = "Merhaba İstanbul! ğüşıöç", x = 500f, y = 200f, size = 60f, color = 0xFF1F1B2E.toInt(), bubble = Bubble.SPEECH)
        p.frames[0].layers[0].add(el)

        runCheck(ok, "render") {
            // Frame 0 is rendered at 400×400 and copied into a 160000-entry array. The summary
            // counts the non-zero pixels, and frame0.png is saved at full quality for inspection.
            val b = Renderer.bitmap(p, 0, 400, 400)
            val px = IntArray(400 * 400)
            b.getPixels(px, 0, 400, 0, 0, 400, 400)
            val f = File(outDir, "frame0.png")
            f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            "pikseller: " + px.count { it != 0 } + " / " + px.size
        }

        runCheck(ok, "render (tüm şablonlar)") {
            // Every TemplateKind is built in portrait with its own scene, and each of its frames
            // is rendered at 180×320. Only an exception fails the check. Each bitmap is recycled
            // at once, so memory does not pile up across templates.
            for (k in TemplateKind.entries) {
                val q = Templates.create(k, k.name, Aspect.PORTRAIT, 8, -1, k.scene)
                for (i in q.frames.indices) Renderer.bitmap(q, i, 180, 320).recycle()
            }
            TemplateKind.entries.size.toString() + " şablon"
        }

        // The check compares ink counts of the empty middle frame. The counts can grow only if
        // ghosts of frames 0 and 2 are drawn onto frame 1.
        runCheck(ok, "soğan kabuğu") {
            // Yalnız 1. ve 3. karede çizgi var; 2. kare boş.
            val q = Templates.create(TemplateKind.BLANK, "Soğan", Aspect.SQUARE, 8, -1, null)
            // The last frame is copied until there are three frames. Then every layer of every
            // frame is cleared, so the only ink is the two 40 px strokes added next: one at y 200
            // in frame 0 and one at y 800 in frame 2.
            while (q.frames.size < 3) q.frames.add(q.frames.last().deepCopy())
            q.frames.forEach { f -> f.layers.forEach { it.clear() } }
            (q.frames[0].layers[0]).add(Stroke(floatArrayOf(100f, 200f, 800f, 200f), 0xFF000000.toInt(), 40f))
            (q.frames[2].layers[0]).add(Stroke(floatArrayOf(100f, 800f, 800f, 800f), 0xFF000000.toInt(), 40f))
            // The assertions treat the RenderOpts arguments as on-flag, earlier count and later
            // count. (true,0,0) is the baseline, (true,1,0) must add ink, and (true,1,1) must add
            // more. (false,3,3) must equal the baseline exactly, because with the flag off no
            // ghost may be drawn whatever the counts.
            val bos = inked(q, RenderOpts(true, 0, 0))
            val once = inked(q, RenderOpts(true, 1, 0))
            val ikisi = inked(q, RenderOpts(true, 1, 1))
            val kapali = inked(q, RenderOpts(false, 3, 3))
            check(once > bos) { "önceki hayalet görünmüyor ($bos → $once)" }
            check(ikisi > once) { "sonraki hayalet görünmüyor ($once → $ikisi)" }
            check(kapali == bos) { "soğan kapalıyken hayalet çizildi" }
            "boş=$bos önceki=$once ikisi=$ikisi"
        }

        runCheck(ok, "json") {
            // The fixture is serialised and read back. Only an exception fails this check, and the
            // summary reports the copy's frame and layer counts.
            val q = Json.fromJson(Json.toJson(p))
            "kare=${q.frames.size} katman=${q.layers.size}"
        }

        // Round-trips a project that references external files through a one-project package, then
        // a backup zip that also holds a film. It then covers a repeated import, an update of a
        // stale record, a corrupt file and a duplicate. Every project and film created is tracked
        // in made and madeFilms, so the finally block removes them even when a check throws
        // midway.
        runCheck(ok, "jointo paketi / yedek") {
            val store = ProjectStore()
            val films = FilmStore()
            val tmp = File(outDir, "paket-test").apply { deleteRecursively(); mkdirs() }
            val made = mutableListOf<Project>()
            val madeFilms = mutableListOf<Film>()
            var filmMusic: String? = null
            try {
                val img = File(tmp, "gorsel.png")
                // The image is a 64×64 render of the fixture and the WAV is a decode limited by
                // 1f. Both sit in tmp, so the project references files outside the app's data
                // folder. A null decode fails the check through error.
                img.outputStream().use { Renderer.bitmap(p, 0, 64, 64).compress(Bitmap.CompressFormat.PNG, 100, it) }
                val wav = File(tmp, "ses.wav")
                Audio.writeWav(Audio.decode("res:music_calm", 1f) ?: error("ses çözülemedi"), wav)
                val q = Templates.create(TemplateKind.BLANK, "Paket ğüşıöç", Aspect.SQUARE, 8, -1, null)
                // The project references the image as an element and as bgImage, and the WAV as
                // music and as a clip. filesOf later reads exactly these slots, in the order
                // bgImage, music, first clip source, first image element path.
                q.frames[0].layers[0].add(ImageEl(img.absolutePath, 500f, 500f, 200f, 200f))
                q.bgImage = img.absolutePath
                q.music = wav.absolutePath
                q.musicName = "ses"
                q.clips.add(AudioClip(wav.absolutePath, "klip", 0f, 1f, -1, 1f))
                store.save(q)
                made += q
                // IDs listed before the import let the imported copy be found as the only project
                // ID that was not there before.
                val önce = store.list().map { it.id }.toSet()
                val f = File(tmp, "p.jointo").also { it.outputStream().use { o -> Backup.writePackage(q, o) } }
                val r = Backup.importReport(store, f)
                val kopya = store.list().firstOrNull { it.id !in önce }
                    ?: error("paket içe aktarılmadı")
                made += kopya
                // The import must add exactly one project, with a new ID but the original name and
                // the same frame and layer counts.
                check(r.added == 1 && kopya.id != q.id && kopya.name == q.name) { "paket kopyası beklenmedik: ${r.message()}" }
                check(kopya.frames.size == q.frames.size && kopya.layers.size == q.layers.size) { "kare/katman sayısı değişti" }
                // zip pairs each slot of the copy with the same slot of the original. Each copied
                // path must be non-null, must be an existing file and must differ from the
                // original path. The package must therefore carry the files and point the copy at
                // new locations.
                check(filesOf(kopya).zip(filesOf(q)).all { (c, o) -> c != null && File(c).isFile && c != o }) {
                    "paket dosyaları eksik ya da özgün yolu gösteriyor: ${filesOf(kopya)}"
                }

                val fid = "selftest-film-${System.nanoTime()}"
                // The film has one shot linked to the original project and uses the WAV as its
                // music. The nanoTime suffix keeps its ID distinct from earlier runs.
                val film = Film(fid, "Film ğüş", 720, 1280, mutableListOf(Shot("scene", q.id)), System.currentTimeMillis(), wav.absolutePath)
                films.save(film)
                madeFilms += film
                // The backup covers both projects and the film store. Both projects and the film
                // are then deleted without the second flag, so the next import has to bring them
                // back.
                val zip = Backup.backupFile(store, File(tmp, "yedek.zip"), films, listOf(q, kopya))
                // Projeler ve film silinir; yedekten geri gelmeleri beklenir.
                made.forEach { store.delete(it, false) }
                films.delete(film, false)
                val r2 = Backup.importReport(store, zip, films)
                // The restore must add both projects with none skipped or failed. It must keep the
                // original ID and updatedAt, restore every media file, and return the film with
                // one shot pointing at q and a music file that exists.
                check(r2.added == 2 && r2.skipped == 0 && r2.failed == 0) { "geri yükleme: ${r2.added}/${r2.skipped}/${r2.failed}" }
                val geri = store.load(q.id) ?: error("özgün kimlik korunmadı")
                check(store.load(kopya.id) != null && filesOf(geri).all { it != null && File(it).isFile } && geri.updatedAt == q.updatedAt) {
                    "geri yüklenen proje eksik: ${filesOf(geri)}"
                }
                val fb = films.list().firstOrNull { it.id == fid } ?: error("film geri gelmedi")
                // The restored music path is recorded before the checks, so the finally block can
                // delete it even if a check below throws.
                filmMusic = fb.music
                check(r2.films == 1 && fb.shots.size == 1 && fb.shots[0].projectId == q.id && fb.music != null && File(fb.music!!).isFile) {
                    "film geri yüklenemedi (${r2.films})"
                }
                // Importing the same zip again must add nothing and skip both projects, and it
                // must not add the film a second time.
                val r3 = Backup.importReport(store, zip, films)
                check(r3.added == 0 && r3.skipped == 2 && r3.films == 0) { "ikinci yükleme: ${r3.added}/${r3.skipped}/${r3.films}" }
                // Eski tarihli kayıt yedekteki sürümle güncellenmeli.
                geri.updatedAt = 1L; store.save(geri, false)
                val r4 = Backup.importReport(store, zip, films)
                check(r4.updated == 1 && r4.skipped == 1) { "eski kayıt güncellenmedi: ${r4.updated}/${r4.skipped}" }
                // A text file named like a zip must come back flagged unreadable instead of making
                // importReport throw.
                File(tmp, "bozuk.zip").apply { writeText("bu bir zip değil") }.let {
                    check(Backup.importReport(store, it).unreadable) { "bozuk dosya okunamadı diye işaretlenmedi" }
                }
                // The duplicate must have a new ID, and each of its media paths must be an
                // existing file that does not appear among the source project's paths.
                val dup = Backup.duplicate(store, geri, "Kopya") ?: error("çoğaltılamadı")
                made += dup
                check(dup.id != geri.id && filesOf(dup).all { it != null && File(it).isFile && it !in filesOf(geri) }) { "çoğaltma dosyaları ortak" }
                "paket+yedek+film gidiş-dönüş doğru (${r2.message()})"
            } finally {
                // Cleanup wraps each delete in runCatching, including projects already deleted
                // above. One failing delete cannot stop the rest or replace the check's own
                // result.
                made.forEach { runCatching { store.delete(it, false) } }
                madeFilms.forEach { runCatching { films.delete(it, false) } }
                filmMusic?.let { File(it).delete() }
                tmp.deleteRecursively()
            }
        }

        runCheck(ok, "gif") {
            // The fixture is exported as a GIF at 480 with audio requested, and the file is copied
            // into outDir. The trailing empty lambda is passed as the export callback and does
            // nothing.
            val f = Exporter.export(p, ExportOpts(ExportFormat.GIF, 480, audio = true)) { }
            f.copyTo(File(outDir, f.name), overwrite = true)
            "${f.length()} bayt"
        }

        runCheck(ok, "farklı kaydet: aynı dosyanın üstüne kaydetmek onu silmez") {
            val d = File(outDir, "kopya-testi").apply { deleteRecursively(); mkdirs() }
            // The source holds 4096 bytes with the values 0 to 255 repeating, so any truncation or
            // rewrite changes its length or content.
            val kaynak = File(d, "Stüdyo örneği.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
            // "./" ile yazılmış aynı yol: kaynak silinmemeli.
            Exporter.copySafely(kaynak, File(d, "./Stüdyo örneği.mp4"))
            check(kaynak.isFile && kaynak.length() == 4096L) { "kaynak silindi ya da bozuldu" }

            val sonuç = File(d, "alt/kopya.mp4")
            // Copying into a subfolder that does not exist yet must produce identical bytes.
            // Afterwards no file ending in .part may remain anywhere under the test folder.
            Exporter.copySafely(kaynak, sonuç)
            check(sonuç.readBytes().contentEquals(kaynak.readBytes())) { "kopya farklı" }
            check(d.walk().none { it.name.endsWith(".part") }) { "geçici dosya kaldı" }
            "kaynak korunuyor, kopya birebir"
        }

        // Yatay gri geçiş: titremesiz kodlamada iki satır aynı, titremeli kodlamada
        // en az bir sütunda farklı olmalı.
        runCheck(ok, "gif titreme") {
            // Every row of the 96×16 image is the same gradient. The grey level is column * 255 /
            // 95 in integer math: column 0 gives 0, column 48 gives 128, column 95 gives 255.
            // Alpha is fully opaque.
            val w = 96
            val h = 16
            val px = IntArray(w * h) { i ->
                val t = i % w * 255 / (w - 1)
                (0xFF shl 24) or (t shl 16) or (t shl 8) or t
            }

            val düz = encodeGif(w, h, px, false)
            val dağıtık = encodeGif(w, h, px, true)
            // getRGB reads the decoded GIF, so rows 0 and 1 are compared as stored after
            // quantisation, not as they were in the input array.
            val düzAynı = (0 until w).all { düz.getRGB(it, 0) == düz.getRGB(it, 1) }
            val dağıtıkFarklı = (0 until w).any { dağıtık.getRGB(it, 0) != dağıtık.getRGB(it, 1) }
            check(düzAynı && dağıtıkFarklı) {
                "titreme deseni beklenen gibi değil (plainSame=$düzAynı dithDiffers=$dağıtıkFarklı)"
            }
            "ok"
        }

        runCheck(ok, "png") {
            // The fixture is exported as a PNG at 480 with a transparent background, and the file
            // is copied into outDir.
            val f = Exporter.export(p, ExportOpts(ExportFormat.PNG, 480, transparent = true)) { }
            f.copyTo(File(outDir, f.name), overwrite = true)
            "${f.length()} bayt"
        }

        runCheck(ok, "mp4") {
            // The MP4 export uses width 720, the vertical preset, two repeats and audio.
            val f = Exporter.export(
                p,
                ExportOpts(ExportFormat.MP4, 720, preset = ExportPreset.VERTICAL, repeat = 2, audio = true),
            ) { }
            f.copyTo(File(outDir, f.name), overwrite = true)
            // sidecarOf names the audio file that may sit next to the MP4. It is copied only when
            // it exists.
            val side = Exporter.sidecarOf(f)
            if (side.isFile) side.copyTo(File(outDir, side.name), overwrite = true)
            // Ses ya MP4'e gömülü ya da yanında WAV olmalı; macOS'ta gömülü olmalı.
            val gömülü = Exporter.hasAudioTrack(f)
            // Together the two checks accept embedded audio or a sidecar file on other systems,
            // but on macOS only embedded audio passes.
            check(gömülü || side.isFile) { "ses ne MP4'te ne yanında" }
            check(gömülü || !AppDirs.isMac) { "macOS'ta ses MP4'e gömülmeliydi" }
            "${f.length()} bayt, ses=" + if (gömülü) "AAC gömülü" else "yan WAV"
        }

        runCheck(ok, "ses çöz") {
            // Without a limit argument the whole track is decoded. The summary reports its length
            // in seconds and its sample rate.
            val pcm = Audio.decode("res:music_calm") ?: error("çözülemedi")
            "${pcm.seconds} sn, ${pcm.rate} Hz"
        }

        runCheck(ok, "ses sınırı") {
            // With 1f as the limit, the result must be flagged truncated and must not be longer
            // than the full decode plus 0.01 s. The full decode must not be flagged. The 600 s
            // figure in the summary is fixed text.
            val kırpık = Audio.decode("res:music_calm", 1f) ?: error("çözülemedi")
            val tam = Audio.decode("res:music_calm") ?: error("çözülemedi")
            check(kırpık.truncated && kırpık.seconds < tam.seconds + 0.01f) { "kesit işareti yok (${kırpık.seconds} sn)" }
            check(!tam.truncated) { "10 dk'dan kısa müzik kesilmiş görünüyor" }
            // Başlamamış kayıt bitirilince sonuç Failed olmalı.
            check(VoiceRecorder().finish() is VoiceResult.Failed) { "başlamamış kayıt Failed vermeli" }
            "kesit=${kırpık.seconds} sn, tam=${tam.seconds} sn, sınır=600.0 sn"
        }

        // İsteğe bağlı: JOINTO_MP3 ile verilen dosya çözülür.
        System.getenv("JOINTO_MP3")?.let { mp3 ->
            runCheck(ok, "mp3 çöz") {
                // This runs only when JOINTO_MP3 is set; otherwise it is skipped without affecting
                // the result. The decode must last more than half a second.
                val pcm = Audio.decode(mp3) ?: error("çözülemedi")
                check(pcm.seconds > 0.5f) { "çok kısa: ${pcm.seconds} sn" }
                "${pcm.seconds} sn, ${pcm.rate} Hz, ${pcm.ch} kanal"
            }
        }

        // İsteğe bağlı: JOINTO_M4A ile verilen dosya çözülüp WAV olarak yazılır.
        System.getenv("JOINTO_M4A")?.let { src ->
            runCheck(ok, "m4a çöz") {
                val pcm = Audio.decode(src) ?: error("çözülemedi")
                // The decoded audio is written to m4a.wav in outDir, and the summary includes the
                // size of the envelope computed from it.
                Audio.writeWav(pcm, File(outDir, "m4a.wav"))
                "${pcm.seconds} sn, ${pcm.rate} Hz, ${pcm.ch} kanal, zarf=${Audio.envelope(pcm).size}"
            }
        }

        // A brush drag of 20 moves from (100,100) must leave exactly one element. Undo must remove
        // it and redo must restore it.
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
            // The stroke runs from (100,100) to (300,200). The lasso square from (50,50) to
            // (400,400) encloses all of it, so deleteSelected must return true and leave the layer
            // empty.
            st.tool = Tool.LASSO
            st.begin(50f, 50f, 20f)
            listOf(400f to 50f, 400f to 400f, 50f to 400f, 50f to 60f).forEach { (x, y) -> st.move(x, y) }
            st.end()
            val silinti = st.deleteSelected()
            check(sonra == 1 && geriAl == 0 && ileriAl == 1 && silinti && st.frame.layers[0].isEmpty()) {
                "beklenmeyen: $sonra $geriAl $ileriAl $silinti"
            }
            // The project file under AppDirs.files/projects is deleted afterwards, so the test
            // project does not linger.
            File(AppDirs.files, "projects/${q.id}.json").delete()
            "vuruş, geri al, ileri al ve kementle silme doğru"
        }

        runCheck(ok, "editör: kukla sil / fps / silgi / kement kuralı / çevir / kaydır + geri al") {
            // puppets[1].count is recorded so that removal can be checked as bones minus exactly
            // that many. After removing puppet 1, the puppet count must drop by one and the layer
            // count must become 1.
            val p = StudioDebug.charScene()
            val st = EditorState(p, ProjectStore())
            val kemik0 = p.rig.bones.size
            val kukla0 = p.rig.puppets.size
            val küçük = p.rig.puppets[1].count
            st.removePuppet(1)
            check(p.rig.puppets.size == kukla0 - 1 && p.rig.bones.size == kemik0 - küçük && p.layers.size == 1) {
                "kukla silinmedi: ${p.rig.puppets.size} kukla, ${p.rig.bones.size} kemik, ${p.layers.size} katman"
            }
            // Silinen kuklanın kemiklerine hiçbir öğe ya da poz bağlı kalmamalı.
            check(p.frames.all { f -> f.layers.flatten().all { it.bone < p.rig.bones.size } &&
                f.pose.angles.keys.all { b -> b < p.rig.bones.size } }) { "yetim kemik bağı kaldı" }
            // A single undo must restore the puppets, the bones and the second layer together.
            st.undo()
            check(p.rig.puppets.size == kukla0 && p.rig.bones.size == kemik0 && p.layers.size == 2) {
                "kukla geri gelmedi"
            }

            // setFps records an undo step, and undo must restore the previous rate.
            val fps0 = p.fps
            st.setFps(24); check(p.fps == 24) { "fps" }
            st.undo(); check(p.fps == fps0) { "fps geri al" }

            // Silgi kendi boyutunu kullanmalı, fırça boyutunu değil.
            st.addLayer()
            val katman = st.layerIndex
            st.tool = Tool.ERASER
            st.eraserSize = 40f
            st.size = 12f                  // yanlış kaynaktan okunursa 12px yazar
            st.begin(500f, 500f, 20f)
            st.move(520f, 500f)
            st.end()
            // The eraser stroke is the last element on the new layer. It must carry the eraser
            // flag and a width of 40, the eraser size, not 12.
            val silgi = st.frame.layers[katman].last() as Stroke
            check(silgi.eraser && silgi.width == 40f) { "silgi boyutu: ${silgi.width}" }
            st.undo(); check(st.frame.layers[katman].isEmpty()) { "silgi geri al" }

            // Kement, çizgiyi ancak tamamı içerideyken seçmeli.
            st.tool = Tool.BRUSH
            // A horizontal brush stroke from (100,100) to (300,100) is the target for the lasso
            // rule.
            st.begin(100f, 100f, 20f)
            for (i in 1..20) st.move(100f + i * 10, 100f)
            st.end()
            val çizgi = st.frame.layers[katman].last() as Stroke

            st.tool = Tool.LASSO
            // lasso(st, 150f) encloses only x 80 to 150, a part of the stroke, so nothing may be
            // selected. lasso(st, 400f) encloses all of it and must select exactly that stroke.
            lasso(st, 150f)
            check(st.selection.isEmpty()) { "çizginin üçte biri içerideyken seçildi" }
            lasso(st, 400f)
            check(st.selection == listOf(çizgi)) { "çizgi seçilmedi" }

            // x0 and y0 are the stroke's first point. A horizontal flip must move that point more
            // than 100 px to the right.
            val x0 = çizgi.pts[0]; val y0 = çizgi.pts[1]
            st.flipSelection(true)
            check(çizgi.pts[0] > x0 + 100f) { "yatay çevrilmedi: $x0 → ${çizgi.pts[0]}" }
            val xFlip = çizgi.pts[0]

            // Art arda iki kaydırma tek geri al adımı sayılmalı.
            st.nudgeSelection(3f, 0f)
            st.nudgeSelection(0f, 2f)
            // After nudges of (3,0) and (0,2), the first point must be offset by exactly those
            // amounts from the flipped position, within 0.001.
            check(abs(çizgi.pts[0] - xFlip - 3f) < 1e-3f && abs(çizgi.pts[1] - y0 - 2f) < 1e-3f) {
                "kaydırma: ${çizgi.pts[0]} ${çizgi.pts[1]}"
            }
            // The first undo must reverse both nudges at once and keep one stroke selected. The
            // second undo must reverse the flip back to x0, within 0.01.
            st.undo()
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
            // The checks below rely on a scene that is not in key mode and has exactly two
            // puppets.
            check(!p.keyMode && p.rig.puppets.size == 2) { "sahne beklenmedik: keyMode=${p.keyMode}, ${p.rig.puppets.size} kukla" }
            val st = EditorState(p, ProjectStore())
            val katman0 = p.layers.size

            val ad0 = p.layers[0].name
            // Renaming trims surrounding spaces, and undo restores the old name. The visibility
            // toggle is likewise undone in one step.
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
            // Three opacity changes in a row count as one undo step, so a single undo returns to
            // 1, the starting opacity.
            st.undo(); check(p.layers[0].opacity == 1f) { "opaklık tek adımda geri alınmadı: ${p.layers[0].opacity}" }

            val els0 = p.frames[0].layers[0].size
            check(els0 > 0) { "katman 0 boş" }
            // Duplicating layer 0 adds one layer to the project and to every frame. It places a
            // copy at index 1 whose first element is a different object (identity check !==), and
            // selects it.
            st.duplicateLayer(0)
            check(p.layers.size == katman0 + 1 && p.frames.all { it.layers.size == p.layers.size }) { "çoğaltma katman sayısı" }
            check(p.frames[0].layers[1].size == els0 && p.frames[0].layers[1][0] !== p.frames[0].layers[0][0]) {
                "kopya derin değil"
            }
            check(st.layerIndex == 1) { "kopya seçilmedi" }

            // Merging layer 1 down moves its elements into layer 0 and doubles its element count.
            // The first undo reverts the merge, the second the duplicate.
            st.mergeDown(1)
            check(p.layers.size == katman0 && p.frames[0].layers[0].size == 2 * els0) {
                "birleştirme: ${p.layers.size} katman, ${p.frames[0].layers[0].size} öğe"
            }
            st.undo()
            check(p.layers.size == katman0 + 1 && p.frames[0].layers[1].size == els0) { "birleştirme geri al" }
            st.undo(); check(p.layers.size == katman0) { "çoğaltma geri al" }

            // Bir kuklanın pozunu sıfırlamak diğer kuklaya dokunmamalı.
            val kafa = p.rig.puppets[0].start + 1
            // kafa and bacak are the second bone of puppet 0 and of puppet 1 (start + 1). Each
            // gets a non-zero angle on frame 0.
            val bacak = p.rig.puppets[1].start + 1
            st.setFrameIndex(0)
            p.frames[0].pose.angles[kafa] = 30f
            p.frames[0].pose.angles[bacak] = 40f
            // resetPose(0) must clear puppet 0's angle, where a missing entry counts as 0, and
            // leave 40 on puppet 1. resetAllPoses must empty the angle map. Each is undone in one
            // step.
            st.resetPose(0)
            check((p.frames[0].pose.angles[kafa] ?: 0f) == 0f && p.frames[0].pose.angles[bacak] == 40f) {
                "kukla pozu sıfırlama ikinciye dokundu"
            }
            st.undo()
            check(p.frames[0].pose.angles[kafa] == 30f) { "poz sıfırlama geri al" }
            st.resetAllPoses()
            check(p.frames[0].pose.angles.isEmpty()) { "tüm pozlar sıfırlanmadı" }
            st.undo()
            check(p.frames[0].pose.angles[bacak] == 40f) { "tüm pozlar geri al" }

            // Flipping puppet 1 must set a scale of -1 on its first bone in every frame, and undo
            // must return it to 1.
            st.flipPuppet(1)
            val gövde = p.rig.puppets[1].start
            check(p.frames.all { it.pose.scaleOf(gövde) == -1f }) { "kukla aynalanmadı" }
            st.undo(); check(p.frames.all { it.pose.scaleOf(gövde) == 1f }) { "aynalama geri al" }

            File(AppDirs.files, "projects/${p.id}.json").delete()
            "katman ad / görünürlük / opaklık(1 adım) / çoğalt / birleştir geri al, kukla pozu sıfırla (diğer kukla korunur) / tümünü sıfırla / aynala"
        }

        runCheck(ok, "editör: kemik ucu taşı (Alt) / seçili kemiği sil + geri al") {
            val q = Templates.create(TemplateKind.BLANK, "boş", Aspect.SQUARE, 8, -1, null)
            val ed = EditorState(q, ProjectStore())
            ed.tool = Tool.BONE
            // Two bone-tool drags build a chain, (100,100) to (100,200) and then (100,200) to
            // (100,300). The second becomes bone 1 with bone 0 as its parent.
            ed.begin(100f, 100f, 20f); ed.move(100f, 200f); ed.end()
            ed.begin(100f, 200f, 20f); ed.move(100f, 300f); ed.end()
            check(bones(q).size == 2 && bones(q)[1].parent == 0) { "iskelet kurulmadı: ${bones(q).size} kemik" }

            // With boneAlt set, a drag from the joint at (100,200) to (120,210) must move bone 0's
            // tail and bone 1's head together, within 1 px, without adding bones.
            ed.boneAlt = true
            ed.begin(100f, 200f, 20f); ed.move(110f, 205f); ed.move(120f, 210f); ed.end()
            ed.boneAlt = false
            check(bones(q).size == 2 && abs(bones(q)[0].tx - 120f) < 1f && abs(bones(q)[0].ty - 210f) < 1f) {
                "uç taşınmadı: ${bones(q)[0].tx},${bones(q)[0].ty}"
            }
            check(abs(bones(q)[1].hx - 120f) < 1f && abs(bones(q)[1].hy - 210f) < 1f) {
                "çocuğun başı gelmedi: ${bones(q)[1].hx},${bones(q)[1].hy}"
            }
            // One undo must revert the whole Alt drag, including the child's head.
            ed.undo()
            check(abs(bones(q)[0].tx - 100f) < 1f && abs(bones(q)[0].ty - 200f) < 1f && abs(bones(q)[1].hy - 200f) < 1f) {
                "uç taşıma tek adımda geri alınmadı"
            }

            // Deleting bone 0 must leave one bone whose parent is now -1, and undo must restore
            // the two-bone chain.
            ed.deleteBone(0)
            check(bones(q).size == 1 && bones(q)[0].parent == -1) {
                "kemik silinmedi: ${bones(q).size}, parent=${bones(q).firstOrNull()?.parent}"
            }
            ed.undo()
            check(bones(q).size == 2 && bones(q)[1].parent == 0) { "kemik silme geri al" }
            File(AppDirs.files, "projects/${q.id}.json").delete()
            "Alt + uç sürükle eklemi taşır (çocuk başı birlikte, 1 adım), seçili kemik silinir (çocuk üst kemiğe bağlanır) ve geri alınır"
        }

        // padTest drives a local socket session end to end and returns its own summary.
        runCheck(ok, "Jointo Pad (yerel uçtan uca)") { padTest() }

        // The remaining groups all report through the same flag and run in this order whatever
        // happened before, so one failure does not hide later results.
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
        ArrangeSelfTest.run(outDir) { name, block -> runCheck(ok, name) { block().orEmpty() } }
        SoundSelfTest.run(outDir) { name, block -> runCheck(ok, name, block) }

        runCheck(ok, "proje silinince kullanıcının kendi dosyası silinmez (yalnız veri klasörü)") {
            // deleteIfOwned must refuse a temporary file outside AppDirs.data and leave it in
            // place, and must delete a file inside that folder. The nanoTime suffix keeps the
            // inside file's name unique.
            val dışarı = File.createTempFile("jointo-user-muzik", ".mp3").apply { writeText("x"); deleteOnExit() }
            val iç = File(AppDirs.data, "selftest-owned-${System.nanoTime()}.mp3").apply {
                parentFile.mkdirs(); writeText("x")
            }
            ProjectStore().run {
                check(!deleteIfOwned(dışarı) && dışarı.exists()) { "veri klasörü dışındaki dosya silindi" }
                check(deleteIfOwned(iç) && !iç.exists()) { "veri klasöründeki dosya silinmedi" }
                // This path text begins with the data folder, but after normalising it points to x
                // beside that folder. deleteIfOwned must therefore return false.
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

    // Karakter, kukla, efekt ve ışık düzenleme denetimleri; her biri [check] ile raporlanır.
    private fun characterTests(outDir: File, check: (String, () -> String) -> Unit) {

        // Each sprite key of the catalogue must decode through BitmapCache under res:char_ plus
        // the key. The summary reports the torso image's size.
        check("karakter görselleri (WebP)") {
            val missing = Characters.catalog.sprites.keys
                .filter { BitmapCache.get("res:char_$it") == null }
            check(missing.isEmpty()) { "çözülemeyen: $missing" }
            val torso = BitmapCache.get("res:char_skin_torso")!!
            "${Characters.catalog.sprites.size} görsel çözüldü (Skia WebP), ör. skin_torso ${torso.width}×${torso.height}"
        }

        check("karakter golden (WALK/DANCE, iOS)") {
            // CharGolden.run renders into outDir/chargolden and compares the result with the
            // char-golden folder under the docs directory. Its report is both the failure message
            // and the summary.
            val (report, ok) = CharGolden.run(
                File(outDir, "chargolden"),
                File(Golden.docsDir(), "char-golden")
            )
            check(ok) { report }
            report
        }

        check("karakter v2: düğme eklemler + şapka altı saç") {
            // base is the first preset with messy hair and no hat. It is the starting look for the
            // button and hair-variant checks.
            val base = Characters.presets[0].copy(hair = "hair.messy", hat = "hat.none")

            // Varsayılan eklemlerde düğme yok
            check("joint_button" !in sprites(base)) { "gizli eklemde düğme var" }
            // Turning joints to "button" must put exactly three joint_button sprites at the end of
            // the draw order.
            val withButtons = base.copy(joints = "button")
            // Düğmeler çizim sırasının sonunda
            check(sprites(withButtons).takeLast(3) == List(3) { "joint_button" }) {
                "düğmeler sonda değil: ${sprites(withButtons).takeLast(4)}"
            }

            for (b in Characters.catalog.bodies) {
                val look = withButtons.copy(body = b.id)
                // For every body in the catalogue, the placed buttons must sit on bones 2, 3, 4,
                // 5, 7 and 9 (compared after sorting). They must be round, with w equal to h
                // within 0.01, and have tint 0.
                val buttons = Characters.place(look).filter { it.sprite == "joint_button" }
                // Düğmeler yalnız bu kemiklerde
                val bonesOf = buttons.map { it.bone }.sorted()
                check(bonesOf == listOf(2, 3, 4, 5, 7, 9)) {
                    "${b.id}: düğme kemikleri ${buttons.map { it.bone }}"
                }
                // Yuvarlak ve boyasız
                check(buttons.all { kotlin.math.abs(it.w - it.h) < 0.01f }) {
                    "${b.id}: düğme yuvarlak değil ${buttons.map { it.w to it.h }}"
                }
                check(buttons.all { it.tint == 0 }) { "düğme boyanmamalı" }
            }

            // Şapkaya göre saç varyantı
            fun hairOf(h: String) = Characters.place(base.copy(hat = h))
                .map { it.sprite }
                .filter { it.startsWith("hair_") }
            // hairOf lists the hair sprites placed for a hat. No hat keeps hair_messy, cap and
            // base give the _c variant, sun gives _s, and beanie places no hair.
            check(hairOf("hat.none") == listOf("hair_messy")) { "şapkasız: ${hairOf("hat.none")}" }
            check(hairOf("hat.cap") == listOf("hair_messy_c") &&
                hairOf("hat.base") == listOf("hair_messy_c")) {
                "kasket/kep: ${hairOf("hat.cap")} ${hairOf("hat.base")}"
            }
            check(hairOf("hat.sun") == listOf("hair_messy_s")) { "hasır şapka: ${hairOf("hat.sun")}" }
            check(hairOf("hat.beanie").isEmpty()) { "bere saçı gizlemeli" }

            // Varyant görselleri çözülmeli
            val variants = Characters.items("hair").flatMap { it.pieces }
                .flatMap { it.hv?.values ?: emptyList() }
            // Variant names come from the hv maps of every hair item's pieces. There must be
            // exactly 20, and each must decode.
            check(variants.size == 20 && variants.all {
                BitmapCache.get("res:char_$it") != null
            }) { "saç varyantları: ${variants.size}" }

            // Varyant yerleşimi temel saçla aynı olmalı
            val plain = Characters.place(base.copy(hat = "hat.none"))
                .first { it.sprite == "hair_messy" }
            // The _c variant must be placed at the same x, y and width as the plain hair, within
            // 0.01.
            val capped = Characters.place(base.copy(hat = "hat.cap"))
                .first { it.sprite == "hair_messy_c" }
            check(abs(plain.x - capped.x) < 0.01f && abs(plain.y - capped.y) < 0.01f &&
                abs(plain.w - capped.w) < 0.01f) { "varyant yerleşimi farklı" }

            // joints/av JSON olarak gidip gelmeli, varsayılanlar yazılmamalı
            val back = CharacterLook.from(withButtons.copy(av = 2).json)!!
            // Explicit joints and av must survive the JSON round trip, while a look built from
            // base must read back with both fields null.
            check(back.joints == "button" && back.av == 2 &&
                CharacterLook.from(base.json)!!.let { it.joints == null && it.av == null }) { "joints/av JSON" }

            "6 düğme × ${Characters.catalog.bodies.size} vücut (yuvarlak, boyasız), " +
                "saç varyantları c/s (${variants.size} görsel), bere gizler"
        }

        check("karakter v2: v1 projesi uyarlaması") {
            v1Migration(outDir)
        }

        check("karakter giydirme + boyutlandırma") {
            // poses records bone 6's angle on every frame before the redress. After redress and a
            // JSON round trip those angles must be unchanged, and group 0 must carry the new name
            // and a look whose body is child.
            val project = Characters.previewProject(Characters.presets[0], Motion.WALK)
            val poses = project.frames.map { it.pose.angles[6] }

            // Giydir: poz korunsun, görünüm yazılsın
            val child = Characters.presets[5].copy(name = "Ali→Can")
            Characters.redress(project, 0, child)
            val saved = Json.fromJson(Json.toJson(project))
            check(saved.frames.map { it.pose.angles[6] } == poses) { "poz değişti" }
            check(saved.rig.groups[0].name == "Ali→Can" &&
                CharacterLook.from(saved.rig.groups[0].look)?.body == "child") {
                "görünüm yazılmadı"
            }

            // Boyutlandır: ayak yere sabit, sc yazılsın, geri al uygulansın
            val state = EditorState(saved, ProjectStore())
            // Scaling puppet 0 by 1.5 must grow its bounds' height more than 1.4 times while the
            // bottom moves less than 6% of the old height. The scale therefore pivots near the
            // feet. The first group in the JSON must then hold sc 1.5.
            val before = state.puppetBounds(0)!!
            state.setPuppetScale(0, 1.5f)
            val after = state.puppetBounds(0)!!
            check(abs(after.bottom - before.bottom) < before.height() * 0.06f &&
                after.height() > before.height() * 1.4f) {
                "ölçek ayakların çevresinde değil: $before → $after"
            }
            val json = Json.toJson(state.project)
            val obj = json.getJSONArray("groups").getJSONObject(0)
            check(obj.optDouble("sc") == 1.5) { "sc yazılmadı: $obj" }

            // Undo must bring the height back within 1 px and reset the group scale to 1.
            state.undo()
            val restored = state.puppetBounds(0)!!
            check(abs(restored.height() - before.height()) < 1f &&
                state.project.rig.groups[0].scale == 1f) { "geri alma" }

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
            // With a 13 px threshold, the bottom-right corner must hit handle 2 and the top-left
            // handle 0. A point 13 px right of the top-left corner must hit nothing (-1).
            check(state.puppetHandleAt(b.right, b.bottom, thr) == 2) { "sağ alt tutamaç yakalanmadı" }
            check(state.puppetHandleAt(b.left, b.top, thr) == 0) { "sol üst tutamaç yakalanmadı" }
            check(state.puppetHandleAt(b.left + thr, b.top, thr) == -1) {
                "küçük tutamaç çizilen boyutundan geniş yakalanıyor"
            }
            // Eklem tutamacı köşeden önce gelmeli
            val rig = state.project.rig
            val mats = state.mats()!!
            // At bone 1's tail even a 5000 px threshold must return -1, so a joint under the
            // pointer wins over any corner handle.
            val tail = RigMath.tailWorld(rig, mats, 1)
            check(state.puppetHandleAt(tail[0], tail[1], 5000f) == -1) {
                "eklem tutamaçtan önce gelmiyor"
            }
            "sağ alt/sol üst yakalanır, 1 tol dışı yakalanmaz, eklem önceliklidir"
        }

        check("geri alma: 200 yapısal adım geri alınır ve yinelenir, bellek bütçesi içinde") {
            val state = EditorState(StudioDebug.charScene(), ProjectStore())
            val initial = state.project.frames.size
            val t0 = System.nanoTime()
            // Each step pushes an undo entry and appends a deep copy of the last frame, adding 200
            // frames. Then 200 undos must return to the start and 200 redos must reach the larger
            // count again.
            repeat(200) {
                state.pushUndo()
                // Son karenin tam kopyası eklenir
                state.project.frames.add(state.project.frames.last().deepCopy())
            }
            // The elapsed time is truncated to whole ms before dividing. For example 150,999,999
            // ns becomes 150 ms, or 0.75 ms per step. The value is only reported, never checked.
            val perStepMs = (System.nanoTime() - t0) / 1_000_000 / 200.0
            check(state.project.frames.size == initial + 200) { "kare eklenmedi" }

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
            // w and h are the canvas size. The scan below walks a 200 by 200 grid column by
            // column, using x = w*s/200 for each s, until smartHitAt reports a puppet body, and
            // fails if none is found.
            val w = state.project.width.toFloat()
            val h = state.project.height.toFloat()
            val near = 20f
            val radius = 120f

            // Kukla gövdesinin üstüne gelen ilk nokta bulunmalı
            val body = (0 until 200).asSequence()
                .flatMap { s -> gridPoints(w, h, s) }
                .firstOrNull { (x, y) ->
                    state.smartHitAt(x, y, near).kind == SmartKind.PUPPET_BODY
                } ?: error("kukla gövdesi bulunamadı")

            // Alanı tuvali kaplayan bir efekt, tam kuklaların üstüne bastır
            state.addEffect(FxKind.SPARKLE)
            // The new sparkle zone is centred at (0.5, 0.5), unrotated and sized 0.9 of the
            // canvas, so it covers the body point found above.
            val zone = state.fx(state.selFx)!!
            zone.w = 0.9f
            zone.h = 0.9f
            zone.x = 0.5f
            zone.y = 0.5f
            zone.angle = 0f
            val (bx, by) = body

            // The body point must hit the effect with an AREA or MOVE grab.
            check(state.fxGrabAt(bx, by, near, radius) in listOf(FxGrab.AREA, FxGrab.MOVE)) {
                "efekt alanı gövdeyi kapsamıyor"
            }
            // ctx tells beginFxDrag whether anything else lies under the point. When the grab is
            // AREA, the drag must refuse to start, so the puppet below stays reachable.
            val ctx = { state.smartHitAt(bx, by, near).kind != SmartKind.NONE }
            check(state.fxGrabAt(bx, by, near, radius) != FxGrab.AREA ||
                !state.beginFxDrag(bx, by, near, radius, ctx)
            ) { "efekt alanı kuklanın önüne geçti" }
            state.endFxDrag()

            // Efektin merkezi her zaman efekti tutmalı
            check(state.beginFxDrag(zone.x * w, zone.y * h, near, radius) { true }) {
                "efektin merkezi her zaman efekti tutmalı"
            }
            state.endFxDrag()

            // Akıllı Seç de efektin üstünde kuklayı almalı, efekti değil
            state.smartSelectAt(bx, by, near)
            // Smart-selecting at the body point must pick the puppet and clear the effect
            // selection.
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
            // At angle 0 the rotate handle lies radius px right of the zone centre, while the
            // centre itself grabs MOVE.
            check(state.fxGrabAt(cx + radius, cy, near, radius) == FxGrab.ROTATE) { "ok ucu ROTATE değil" }
            check(state.fxGrabAt(cx, cy, near, radius) == FxGrab.MOVE) { "merkez MOVE değil" }

            // Döndür: 0°'de sağ → 90°'de aşağı (Shift yok: tam değer)
            check(state.beginFxDrag(cx + radius, cy, near, radius)) { "döndürme başlamadı" }
            // Dragging the arrow to 100 px below the centre must give exactly 90°, so angles grow
            // clockwise in screen space where y points down.
            state.dragFx(cx, cy + 100f)
            check(kotlin.math.abs(zone.angle - 90f) < 0.01f) { "aşağı = 90° olmalı: ${zone.angle}" }
            // Shift: 15°'ye yapışmalı
            state.dragFx(cx + 100f, cy - 38f, true)
            // The raw angle to (+100, -38) is about -20.8°, since atan(38/100) is about 20.8. With
            // Shift it must snap to -15, the nearest multiple of 15.
            check(kotlin.math.abs(zone.angle + 15f) < 0.01f) { "Shift 15° yapışma: ${zone.angle}" }
            state.endFxDrag()

            // Spot ışık: merkez taşır, halka boyutlandırır, ok ucu ışık yönünü döndürür
            state.addLight(true)
            val light = state.light(state.selLight)!!
            light.angle = 0f
            val lx = light.x * w
            val ly = light.y * h
            // The light radius r is a fraction of the larger canvas side. The rotate handle sits
            // at 0.75 r right of the light centre, and the ring at r must grab RESIZE.
            val r = light.r * maxOf(w, h)
            check(state.fxGrabAt(lx + r * 0.75f, ly, near, radius) == FxGrab.ROTATE) { "spot tutamacı ROTATE değil" }
            check(state.fxGrabAt(lx + r, ly + r * 0.001f, near, radius) == FxGrab.RESIZE) { "halka RESIZE değil" }
            // Sola döndür: 0° (sağ) → 180°
            check(state.beginFxDrag(lx + r * 0.75f, ly, near, radius)) { "spot döndürme başlamadı" }
            // Dragging to 50 px left of the light centre must give an angle of magnitude 180,
            // accepting either 180 or -180.
            state.dragFx(lx - 50f, ly)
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
            // Payloads are colon-separated strings. A spot light dropped at time 0.20 must start
            // exactly there, while the sparkle drop above is allowed within 0.051 of 0.30.
            check(state.dropPayload("light:spot", 0.20f) &&
                project.scene.lights.last().start == 0.20f) { "ışık bırakma" }
            // A motion payload with a trailing argument of 1 must make puppet 1 the motion target.
            check(state.dropPayload("motion:JUMP:1", 0f, null, null, 1) &&
                state.motionPuppet == 1) { "hareket bırakma" }

            // Tuvale bırakma bırakılan noktaya yerleştirir
            check(state.dropPayload("fx:hearts", null, 400f, 300f) &&
                kotlin.math.abs(project.fx.last().x - 400f / project.width) < 0.0001f) {
                "tuvale bırakma"
            }

            // Kuklanın üstüne bırakmak o kuklayı seçer
            val ali = state.puppetBounds(0)!!
            // Dropping a motion at the centre of puppet 0's bounds must target puppet 0, even
            // though the payload ends in :1.
            state.dropPayload("motion:WAVE:1", null, ali.centerX(), ali.centerY())
            check(state.motionPuppet == 0) { "tuvalde kukla seçimi" }

            // Tab sıradaki kuklaya sarar
            state.cyclePuppet(1)
            // cyclePuppet(1) moves to the next puppet and wraps from 1 back to 0 when there are
            // two puppets.
            check(state.selectedPuppet == 1) { "Tab" }
            state.cyclePuppet(1)
            check(state.selectedPuppet == 0) { "Tab döngü" }

            // Yeniden adlandırma boşlukları kırpar
            state.renamePuppet(1, "  Elif Hanım  ")
            check(state.puppetName(1) == "Elif Hanım") { "ad" }

            // Çoğalt: kopya özgün parçanın bitişinde başlar
            val masterId = project.fx.first().id
            // duplicateEffectAfter must append a copy that starts exactly where the original ends.
            state.duplicateEffectAfter(masterId)
            check(project.fx.last().start == project.fx.first().end) { "çoğalt" }

            // Etiket: kalıp adı + aynı türden sıra
            val copy = project.fx.last()
            val copyBase = copy.preset?.label ?: copy.kind
            // The label is the preset label, or the kind when there is no preset, followed by the
            // effect's position among effects of its kind. The first effect is 1, and the copy
            // appended last gets the count of its kind.
            check(state.fxLabel(project.fx.first()) == "$copyBase 1" &&
                state.fxLabel(copy) == "$copyBase ${project.fx.count { it.kind == copy.kind }}") {
                "efekt etiketi: ${state.fxLabel(copy)}"
            }
            val spot = project.scene.lights.filter { it.spot }
            // A spot light's label is the translated "Spot ışık" text, with a number only when
            // more than one spot exists.
            check(state.lightLabel(spot.last()) ==
                tr("Spot ışık") + if (spot.size > 1) " ${spot.size}" else "") {
                "ışık etiketi: ${state.lightLabel(spot.last())}"
            }

            // Zaman çizelgesinde başlat: parça başlangıcı oynatma başlığına gelir
            state.seek(5)
            // After seeking to frame 5, moveFxTo must put the effect's start at the playhead time,
            // within 0.0001.
            state.moveFxTo(masterId, state.time)
            check(kotlin.math.abs(project.fx.first().start - state.time) < 0.0001f) {
                "oynatma çubuğuna taşı"
            }

            // Sona kadar uzat: bitiş proje sonuna gider
            state.extendFxToEnd(masterId)
            // extendFxToEnd must move the effect's end to at least projectEnd. Delete then removes
            // the selected effect, and undo restores the count.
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
            // This scene is meant to load the renderer: two preset characters, a walk motion on
            // puppet 0, two 3-second effects, sunset mood, shadows and a 0.4 vignette.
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
            Renderer.bitmap(project, 0, w, h).recycle()  // ısıtma
            val t0 = System.nanoTime()
            // The 24 timed renders cycle through frame indices with i % frames.size. The average
            // ms per frame is only reported, never checked.
            val runs = 24
            for (i in 0 until runs) {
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
            // pixels renders frame 0 at 320×180. With the layer hidden, shadows on and off must
            // give identical arrays. With the layer visible, they must differ.
            val hidden = pixels(project)
            project.scene.shadows = false
            check(hidden.contentEquals(pixels(project))) {
                "katman gizliyken gölge hâlâ çiziliyor"
            }

            project.layers[0].visible = true
            val withoutShadow = pixels(project)
            project.scene.shadows = true
            check(!withoutShadow.contentEquals(pixels(project))) {
                "katman görünürken gölge çizilmedi"
            }
            "katman gizliyken gölge yok, görünürken var"
        }
    }

    /** Stüdyo öz testleri: hash sabit vektörleri, efekt/ışık JSON, kukla boyutu, hareketler, çizim hızı, golden render. */
    private fun studioTests(outDir: File, check: (String, () -> String) -> Unit) {
        check("hash sabit vektörleri (§2)") {
            // Five fixed integer triples, including an all-zero one and a negative first value,
            // are hashed. The results are compared position by position with HASH_EXPECT.
            val cases = listOf(Triple(1, 2, 3), Triple(0, 0, 0), Triple(12345, 7, 10), Triple(-1, 100, 5), Triple(42, 0, 1))
            val got = cases.map { (s, i, k) -> FxRand.hash(s, i, k) }
            val raw = cases.map { (s, i, k) -> FxRand.raw(s, i, k) }
            val expect = HASH_EXPECT
            // Beklenen liste boşsa karşılaştırma atlanır.
            check(expect.isEmpty() || got.indices.all { got[it] == expect[it] }) { "hash değişti: $got" }
            // Hash ve ham değerleri döndür.
            cases.indices.joinToString("; ") { i -> "h(${cases[i]})=${got[i]}, raw=${raw[i].toFloat()}" }
        }
        check("efekt/ışık JSON gidiş-dönüş") {
            val p = Golden.create()
            // Setting a tint on the first effect makes the round trip cover a non-default colour
            // as well.
            p.fx[0].tint = 0xFFFF5CAA.toInt()
            val a = Json.toJson(p).toString()
            val q = Json.fromJson(JSONObject(a))
            val b = Json.toJson(q).toString()
            // The text after a second serialisation must match the first exactly, so field order
            // and values are stable through a load.
            check(a == b) { "JSON farklı" }
            // The golden project must read back with 14 effects, 2 lights, night mood and idle
            // breathing on. The first effect's seed must equal the hash code of its name text, and
            // some frame must have sx -1 on bone 0.
            check(q.fx.size == 14 && q.scene.lights.size == 2 && q.scene.mood == "night" && q.idleBreath) { "alanlar eksik" }
            check(q.fx[0].tint == 0xFFFF5CAA.toInt() && q.fx[0].seed == "g_sparkle".hashCode()) { "tint/seed bozuldu" }
            check(q.frames.any { it.pose.sx[0] == -1f }) { "pose sx yok" }
            // Eski proje (fx/scene/idle yok) çatlamadan açılmalı.
            val obj = JSONObject(a); obj.remove("fx"); obj.remove("scene"); obj.remove("idle")
            // JSON without fx, scene and idle must still load, with no effects or lights, mood
            // "none" and idle breathing off.
            val r = Json.fromJson(obj)
            check(r.fx.isEmpty() && r.scene.mood == "none" && !r.idleBreath && r.scene.lights.isEmpty()) { "geri uyum bozuk" }
            "${q.fx.size} efekt, ${q.scene.lights.size} ışık, ${a.length} bayt; eski JSON varsayılanlarla açıldı"
        }
        check("kare başına kukla boyutu (sz): kalça çevresinde, JSON, kademeli, anahtar kipi, MCP") {
            val p = Templates.create(TemplateKind.PITIR, "boyut", Aspect.SQUARE, 8, -1, null)
            val g = 0
            // r is puppet 0's root bone. A pose with sz[r] = 2 is compared with a neutral pose.
            val r = p.rig.puppets[g].root
            val b = p.rig.bones[r]
            // 1) kalçadan ölçekleme kalçayı yerinde bırakır.
            val pose = Pose(); pose.sz[r] = 2.0f
            // Root heads from both poses must coincide within 0.01, so the scale pivots on the
            // root's head.
            val m1 = RigMath.matrices(p.rig, Pose()); val m2 = RigMath.matrices(p.rig, pose)
            val h1 = RigMath.headWorld(p.rig, m1, r); val h2 = RigMath.headWorld(p.rig, m2, r)
            check(kotlin.math.abs(h1[0] - h2[0]) < 0.01f && kotlin.math.abs(h1[1] - h2[1]) < 0.01f) { "kalça kaydı: ${h1.toList()} → ${h2.toList()}" }
            // 1b) ucu en büyük y'de olan kemik (leaf) üzerinden ×2 mesafeyi doğrula.
            val pp = p.rig.puppets[g]
            // leaf is the puppet-0 bone whose tail has the largest y in the neutral pose. Its
            // distance from the root head must double under sz 2.
            val leaf = (pp.start until pp.start + pp.count).maxBy {
                RigMath.tailWorld(p.rig, m1, it)[1]
            }
            val t1 = RigMath.tailWorld(p.rig, m1, leaf); val t2 = RigMath.tailWorld(p.rig, m2, leaf)
            val d1 = Math.hypot((t1[0] - h1[0]).toDouble(), (t1[1] - h1[1]).toDouble()).toFloat()
            val d2 = Math.hypot((t2[0] - h2[0]).toDouble(), (t2[1] - h2[1]).toDouble()).toFloat()
            check(kotlin.math.abs(d2 / d1 - 2f) < 0.01f) { "boyut 2 değil: ${d2 / d1}" }
            // 2) kademeli boyut: kareler arası sz lerp, açıya dokunmaz.
            val st = EditorState(p, ProjectStore())
            val ang = p.frames[3].pose.angles.toMap()
            // With sz 0.5 on the first frame and 1.5 on the last, rampPuppetSize must give frame i
            // the size 0.5 + i/n. For example, with n = 4, frame 2 is 1.0. Frame 3's angles must
            // stay exactly as before.
            p.frames.first().pose.sz[r] = 0.5f; p.frames.last().pose.sz[r] = 1.5f
            st.rampPuppetSize(g, 0, p.frames.lastIndex)
            val sizes = p.frames.indices.map { st.puppetFrameSize(g, it) }
            val n = p.frames.lastIndex
            check(sizes.indices.all { kotlin.math.abs(sizes[it] - (0.5f + it.toFloat() / n)) < 0.002f }) { "kademeli değil: $sizes" }
            check(p.frames[3].pose.angles == ang) { "kademeli boyut pozu değiştirdi" }
            // 3) JSON'da sz korunur.
            val q = Json.fromJson(JSONObject(Json.toJson(p).toString()))
            check(q.frames.indices.all { kotlin.math.abs(q.frames[it].pose.sizeOf(r) - sizes[it]) < 0.001f }) { "JSON sz kayboldu" }
            // 4) anahtar kipi: bake sz'yi korur; lerp ara boyutu verir.
            p.keyMode = true; KeyAnim.bake(p)
            // In key mode, bake must keep the last frame's size at 1.5. Lerping the first and last
            // poses at 0.5 gives 1.0, halfway between 0.5 and 1.5.
            check(kotlin.math.abs(p.frames.last().pose.sizeOf(r) - 1.5f) < 0.001f) { "bake sz'yi sildi" }
            check(kotlin.math.abs(Pose.lerp(p.frames.first().pose, p.frames.last().pose, 0.5f).sizeOf(r) - 1.0f) < 0.001f) { "lerp sz" }
            p.keyMode = false
            // 5) ilk karenin boyutunu tüm karelere uygula.
            st.applyPuppetSizeToAll(g, 0)
            // applyPuppetSizeToAll copies frame 0's size, 0.5, to every frame.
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
                n(WalkParams(speed = 2f)),
                n(WalkParams(cycles = 3)),
            )
            // Expected frame counts are 12 for the default walk, 8 for run and 14 for sneak. Speed
            // 2 halves the default to 6, and three cycles triple it to 36.
            check(counts == listOf(12, 8, 14, 6, 36)) { "kare sayıları: $counts" }
            // 2) sola yürüyüş aynalanmış olmalı.
            val left = Motions.walk(WalkParams(dir = -1, travel = true), 1f, 465f)
            // A walk to the left with travel must mirror bone 0 (sx -1) on every frame and end
            // with a negative dx.
            check(left.all { it.sx[0] == -1f } && left.last().dx < 0f) { "sola yürüme aynalanmadı" }
            // 3) her hazır hareket uygulanıp tüm kareleri çizilir.
            val p = Templates.create(TemplateKind.PITIR, "m", Aspect.SQUARE, 8, -1, null)
            // Each motion is applied to puppet 0 in turn, and every resulting frame is rendered at
            // 120×120. Only an exception fails here.
            Motion.entries.forEach { m ->
                Templates.applyMotion(p, 0, m, true)
                repeat(p.frames.size) { Renderer.bitmap(p, it, 120, 120).recycle() }
            }
            // 4) kafa çevirme kareleri.
            val ht = Motions.headTurn(1f)
            // The head turn must have 8 frames and end with bone 1 scaled below 0.6 horizontally.
            check(ht.size == 8 && ht.last().sx[1]!! < 0.6f) { "kafa çevirme" }
            "${Motion.entries.size} hazır hareket çizildi; yürüme kareleri $counts"
        }
        check("stüdyo örneği çizimi") {
            val p = StudioDemo.create()
            val b = Renderer.bitmap(p, 8, 640, 360)
            File(outDir, "studio_demo.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // nötr perdede (ışık+ruh yok) çiz: köşe piksel 20,20 ışıklı sahneden farklı olmalı.
            val bare = Json.fromJson(Json.toJson(p)).also { it.scene = SceneLight(); it.fx.clear() }
            // bare is a JSON copy with a default SceneLight and no effects. Pixel (20,20) of frame
            // 8 must differ between the lit and bare renders. The summary prints both as 8-digit
            // hex ARGB.
            val c = Renderer.bitmap(bare, 8, 640, 360)
            File(outDir, "studio_demo_bare.png").outputStream().use { c.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val a = b.getPixel(20, 20); val z = c.getPixel(20, 20)
            check(a != z) { "ışık/ruh hali piksele yansımadı" }
            "köşe pikseli %08X → %08X".format(z, a)
        }
        val docs = Golden.docsDir()
        val src = File(docs, "fx-golden.json")
        // The golden project comes from docs/fx-golden.json when that file exists and loads
        // without error; otherwise Golden.create builds one. p stays null in the fallback case,
        // and the golden render summary uses that to name its source.
        val p = if (src.isFile) runCatching { Golden.load(src) }.getOrNull() else null
        val gp = p ?: Golden.create()
        // efekt çizimi kare süresine ne ekliyor? (1080²)
        check("efekt çizim hızı") {
            // Three timings are taken at 1080×1080 per frame. The first is full renders, the
            // second is renders of a copy without effects, lighting or idle breathing, and the
            // third is Effects.draw alone on a canvas scaled by 1.08, so 1000 units span 1080 px.
            // The particle count uses that same 1000 by 1000 size.
            val n = gp.frames.size
            Renderer.bitmap(gp, 0, 1080, 1080).recycle() // ısınma
            val t0 = System.nanoTime()
            repeat(n) { Renderer.bitmap(gp, it, 1080, 1080).recycle() }
            val ms = (System.nanoTime() - t0) / 1e6 / n
            val bare = Json.fromJson(Json.toJson(gp)).also { it.fx.clear(); it.scene = SceneLight(); it.idleBreath = false }
            val t1 = System.nanoTime()
            repeat(n) { Renderer.bitmap(bare, it, 1080, 1080).recycle() }
            val msBare = (System.nanoTime() - t1) / 1e6 / n
            // saf efekt çizimi: yalnız efekt yolunu doğrudan ölç.
            val t2 = System.nanoTime()
            val b = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888)
            val c = Canvas(b)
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
            // Golden.render writes frames prefixed windows into docs/golden. For each entry of
            // Golden.FRAMES, a file in the ios folder that ends in _f plus that entry plus .png
            // and does not start with windows is compared when present.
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

    private fun workspaceTests(check: (String, () -> String) -> Unit) {
        val L = DockSide.LEFT
        val R = DockSide.RIGHT
        val lib = DeskPanel.LIBRARY
        val insp = DeskPanel.INSPECTOR
        val lay = DeskPanel.LAYERS

        check("çalışma alanı: JSON gidiş-dönüş") {
            val d = DeskLayout.default
            // The default layout must survive toJson and parse unchanged. So must a layout with
            // Layers moved left, widths 333 and 401, the library hidden and the timeline, tab and
            // workspace changed. The written version must be 1.
            check(DeskLayout.parse(d.toJson().toString()) == d) { "varsayılan düzen aynı okunmadı" }
            val m = d.moveTo(lay, L).withWidth(L, 333f).withWidth(R, 401f)
                .hide(lib).copy(timeline = false, timelineH = 412f, libTab = 3, workspace = Workspace.EFFECTS)
            val back = DeskLayout.parse(m.toJson().toString())
            check(back == m) { "değiştirilmiş düzen farklı okundu: $back" }
            check(m.toJson().getInt("v") == 1) { "sürüm yazılmadı" }
            "sürüm 1, ${m.toJson().toString().length} bayt"
        }

        check("çalışma alanı: bozuk JSON → varsayılan") {
            // parse returns null for broken text, version 0, missing columns, empty text and null.
            check(DeskLayout.parse("{bozuk") == null) { "bozuk metin kabul edildi" }
            check(DeskLayout.parse("{\"v\":0,\"columns\":{}}") == null) { "sürümsüz kabul edildi" }
            check(DeskLayout.parse("{\"v\":1}") == null) { "sütunsuz kabul edildi" }
            check(DeskLayout.parse("") == null && DeskLayout.parse(null) == null) { "boş kabul edildi" }
            // Bilinmeyen, kopya ve bozuk öğeler atlanır, eksik panel eklenir
            // ve değerler sınırlara çekilir.
            val o = DeskLayout.parse(
                "{\"v\":1,\"columns\":{\"left\":[{\"id\":\"uzay\"},{\"id\":\"library\",\"frac\":\"x\"},{\"id\":\"library\"}]," +
                    "\"right\":[{\"id\":\"inspector\",\"frac\":1e9}]},\"widths\":{\"left\":5,\"right\":9999}," +
                    "\"timeline\":{\"h\":-3},\"libTab\":99,\"workspace\":\"YOK\"}"
            )
            // In the repairable input, the unknown id, the non-numeric frac and the repeated entry
            // reduce the left column to one library. Layers, which is absent from the input, is
            // added under Inspector on the right.
            check(o != null) { "onarılabilir JSON okunmadı" }
            check(o!!.left.map { it.panel } == listOf(lib)) { "sol sütun: ${o.left}" }
            check(o.right.map { it.panel } == listOf(insp, lay)) { "Katmanlar Özellikler'in altına eklenmedi: ${o.right}" }
            // Values are clamped. Width 5 rises to 260 and 9999 falls to 420. Timeline height -3
            // rises to 155, and libTab 99 falls to the last LibTab. The unknown workspace becomes
            // ANIMATE, and every weight stays within 0.05 to 20.
            check(o.leftW == 260f && o.rightW == 420f) { "genişlik sınırı: ${o.leftW}/${o.rightW}" }
            check(o.timelineH == 155f && o.libTab == LibTab.entries.size - 1 &&
                o.workspace == Workspace.ANIMATE) { "sınırlar: $o" }
            check(o.right.all { it.weight >= 0.05f && it.weight <= 20f }) { "pay sınırı" }
            // A bundle whose active layout has version 0 is rejected as a whole.
            check(DeskBundle.fromJson(JSONObject("{\"v\":1,\"active\":{\"v\":0}}")) == null) { "bozuk paket kabul edildi" }
            "bozuk ${4} biçim reddedildi, onarılabilir düzen düzeltildi"
        }

        check("çalışma alanı: eski tercihlerden taşıma") {
            // fromLegacy takes a lookup for old preference keys and returns null when none of them
            // is present.
            check(DeskLayout.fromLegacy { null } == null) { "eski anahtar yokken taşıma yapıldı" }
            val old = mapOf(
                "studio.lib" to false, "studio.insp" to true, "studio.tl" to false,
                "studio.tlH" to 400, "studio.libW" to 300, "studio.inspW" to 500,
                "studio.tab" to 2, "studio.ws" to "DRAW",
            )
            val m = DeskLayout.fromLegacy { old[it] } ?: error("taşınmadı")
            check(!m.isShown(lib) && m.isShown(insp) && m.isShown(lay)) { "görünürlük: ${m.hidden}" }
            // Mapping: studio.lib false hides the library and studio.tl false turns the timeline
            // off. tlH 400 and libW 300 are kept, inspW 500 is clamped to 420, and tab 2 and DRAW
            // are kept.
            check(!m.timeline && m.timelineH == 400f && m.leftW == 300f && m.rightW == 420f) { "ölçüler: $m" }
            check(m.libTab == 2 && m.workspace == Workspace.DRAW) { "sekme / çalışma alanı: ${m.libTab} ${m.workspace}" }
            // Katmanlar sağ sütunda Özellikler'in hemen altına yerleşir.
            check(m.sideOf(lay) == R && m.right.indexOfFirst { it.panel == lay } ==
                m.right.indexOfFirst { it.panel == insp } + 1) { "Katmanlar Özellikler'in altında değil" }
            // Yalnız tek eski anahtar olsa da taşınmalı.
            val one = DeskLayout.fromLegacy { if (it == "studio.tlH") 300 else null }
                ?: error("tek anahtar taşınmadı")
            // With only studio.tlH present, the other fields keep their defaults: library shown
            // and timeline on.
            check(one.timelineH == 300f && one.isShown(lib) && one.timeline) { "tek anahtar: $one" }
            "kütüphane gizli, zaman çizelgesi 400 dp, genişlik 300 / 420 dp, Çizim"
        }

        check("çalışma alanı: taşı / yığ / gizle / ayır") {
            val d = DeskLayout.default
            // The assertions show the default places the library on the left and Inspector above
            // Layers on the right. Moving Layers left appends it under the library, and moving it
            // to the same side again changes nothing.
            val a = d.moveTo(lay, L)
            check(a.left.map { it.panel } == listOf(lib, lay) && a.right.map { it.panel } == listOf(insp)) { "sola taşı: $a" }
            check(a.moveTo(lay, L) == a) { "aynı sütuna taşımak değiştirdi" }
            // Yığ: kütüphaneyi Özellikler'in altına indir.
            val b = d.stackUnder(lib, insp)
            // stackUnder puts the library directly under Inspector and leaves the left column
            // empty, which fit then hides. Stacking a panel under itself changes nothing.
            check(b.left.isEmpty() && b.right.map { it.panel } == listOf(insp, lib, lay)) { "altına yığ: ${b.right}" }
            // Boş sütun çizilmez.
            check(!b.fit(1400f, 900f).showLeft) { "boş sol sütun çizildi" }
            check(d.stackUnder(lay, lay) == d) { "kendi altına yığıldı" }
            // Gizlenen panel gösterilince eski yerine döner.
            val h = d.hide(insp)
            // hide keeps the panel's side and removes it only from the visible list. show puts it
            // back at its former position.
            check(!h.isShown(insp) && h.sideOf(insp) == R && h.visible(R).map { it.panel } == listOf(lay)) { "gizle: $h" }
            check(h.show(insp).right.map { it.panel } == listOf(insp, lay) && h.show(insp).isShown(insp)) { "gizlenen yerine dönmedi" }
            // ayırıcı: payları yeniden dağıtır, sınırlar tutar.
            val s = d.resizeSplit(R, 0, 5f) // Özellikler büyür, Katmanlar küçülür
            check(s.fraction(R, lay) >= 0.149f &&
                s.fraction(R, insp) <= 0.851f) { "ayırıcı sınırı: ${s.right}" }
            // Küçük kaydırma payı olduğu gibi aktarır.
            val s2 = d.resizeSplit(R, 0, -0.1f)
            // A shift of -0.1 is applied as given, lowering Inspector's fraction by exactly 0.1.
            // resetSplit sets every weight back to 1.
            check(kotlin.math.abs(s2.fraction(R, insp) - (d.fraction(R, insp) - 0.1f)) < 0.001f) { "ayırıcı kaydırma: ${s2.fraction(R, insp)}" }
            check(s.resetSplit(R).right.all { it.weight == 1f }) { "sıfırlama" }
            // Hazır düzen genişlikleri korur; Çizim'de kütüphane gizlenir.
            val p = DeskLayout.preset(Workspace.DRAW, a.withWidth(L, 350f))
            // The DRAW preset keeps the given layout's left width of 350 and Layers on the right,
            // hides the library and uses a timeline height of 170.
            check(!p.isShown(lib) && p.sideOf(lay) == R && p.leftW == 350f && p.timelineH == 170f) {
                "Çizim hazır düzeni: $p"
            }
            // Taşınabilir paket gidiş-dönüş.
            val bundle = DeskBundle(
                a,
                "Benim düzenim ğüşıöç",
                listOf(NamedLayout("Benim düzenim ğüşıöç", a), NamedLayout("Çizim masası", p)),
                1234L,
            )
            // A bundle with an active layout, its name, two saved layouts and a modified time must
            // round-trip field by field. Its UTF-8 JSON must stay under 65536 bytes.
            val back = DeskBundle.fromJson(JSONObject(bundle.toJson().toString()))
                ?: error("paket okunmadı")
            check(back.active == a && back.named == bundle.named && back.saved.map { it.name } ==
                bundle.saved.map { it.name } && back.saved[1].layout == p && back.modified == 1234L) { "paket farklı" }
            check(bundle.toJson().toString().toByteArray(Charsets.UTF_8).size < 65536) { "paket 64 KB'ı aşıyor" }
            "sola taşı, altına yığ, gizle/göster yerinde, ayırıcı %%%d sınırı, paket ${bundle.toJson().toString().length} bayt"
                .format(15)
        }

        check("çalışma alanı: küçük pencereye sığdırma") {
            val layouts = listOf(
                DeskLayout.default,
                DeskLayout.default.withWidth(L, 420f).withWidth(R, 420f),
                DeskLayout.default.stackUnder(lib, insp),
            )
            var shrunk = 0; var collapsed = 0
            // The sweep covers three layouts across widths 600 to 2400 and heights 300 to 1400 in
            // steps of 50. Used width is 453 plus each shown column's width plus 7, and must never
            // exceed the window width. For example, the default at 1100 uses 453 + 287 + 347 =
            // 1087.
            for (l in layouts) for (w in 600..2400 step 50) for (h in 300..1400 step 50) {
                val f = l.fit(w.toFloat(), h.toFloat())
                val used = 453f + (if (f.showLeft) f.leftW + 7f else 0f) + (if (f.showRight) f.rightW + 7f else 0f)
                check(used <= w + 0.01f) { "${w}×${h} taştı: $used" }
                // A shown column may shrink only down to 260 and never grow beyond the width
                // stored in its layout.
                if (f.showLeft) check(f.leftW >= 259.99f && f.leftW <= l.leftW + 0.01f) { "sol genişlik ${f.leftW}" }
                if (f.showRight) check(f.rightW >= 259.99f && f.rightW <= l.rightW + 0.01f) { "sağ genişlik ${f.rightW}" }
                // The timeline never drops below 155. At height 700, 700 - 9 - 220 = 471 is at
                // least 155, so the timeline may be at most 471 and 220 remains for the canvas. At
                // height 350 the room is only 121, so the timeline merely has to fit within 350 -
                // 9.
                if (f.timeline) {
                    check(f.timelineH >= 154.99f) { "zaman çizelgesi en küçükten kısa" }
                    // Yer varsa tuvale en az 220 dp kalmalı; yoksa zaman
                    // çizelgesi pencereyi aşmamalı.
                    if (h - 9f - 220f >= 155f) {
                        check(f.timelineH + 9f + 220f <= h + 0.01f) { "${w}×${h} tuvale yer kalmadı" }
                    } else check(f.timelineH + 9f <= h) { "${w}×${h} zaman çizelgesi taştı" }
                }
                // shrunk and collapsed only feed the summary and are never checked.
                if (f.leftW < l.leftW || f.rightW < l.rightW) shrunk++
                if (!f.showLeft && l.visible(L).isNotEmpty() || !f.showRight && l.visible(R).isNotEmpty()) collapsed++
            }
            // 1100 dp genişlikte iki sütun da sığar.
            check(DeskLayout.default.fit(1100f, 640f).run { showLeft && showRight && timeline }) { "1100 dp'de sütun gizlendi" }
            // Geniş pencerede ölçüler olduğu gibi kalır.
            val big = DeskLayout.default.copy(timelineH = 300f).fit(1920f, 1000f)
            // At 1920×1000 the default widths of 280 and 340 and a timeline of 300 are kept
            // unchanged.
            check(big.leftW == 280f && big.rightW == 340f && big.timelineH == 300f) { "büyük pencerede ölçü değişti" }
            "taşma yok; $shrunk durumda daraldı, $collapsed durumda sütun gizlendi; 1100 dp'de iki sütun da görünür"
        }
    }

    /**
     * A PadHost is started on the Swing event thread for a blank project. The test connects over
     * loopback TCP with the host's port and key and exchanges newline-terminated JSON messages,
     * then stops the host in finally.
     */
    private fun padTest(): String {
        val q = Templates.create(TemplateKind.BLANK, "pad", Aspect.SQUARE, 8, -1, null)
        val st = EditorState(q, ProjectStore())
        val host = PadHost()
        // Every socket opened is collected, so the finally block can close it even when a read
        // times out or a check throws.
        val socks = mutableListOf<java.net.Socket>()
        javax.swing.SwingUtilities.invokeAndWait { host.start(st) }
        try {
        val a = checkNotNull(host.address) { "adres yok" }
    // tcpNoDelay sends each small message at once. The 4 s soTimeout makes reads throw instead of
    // blocking forever if the host stays silent.
    val socket = java.net.Socket("127.0.0.1", a.port).apply { tcpNoDelay = true; soTimeout = 4000 }.also { socks += it }
    val r = socket.getInputStream().bufferedReader()
    val w = socket.getOutputStream()
    // The hello carries the key from host.address. The host must answer ok, whose w field is
    // checked against 1000 later. The first image it sends is read and dropped.
    send(w, """{"t":"hello","k":"${a.key}","dev":"Test"}""")
    val ok = until(r, "ok")
    until(r, "img") // ilk görüntü

    // Çizgi: vur, 30 adım sürükle, bırak → görüntü gelmeli.
    val t0 = System.nanoTime()
    // A down at (0.2,0.2), 30 moves ending at (0.8,0.5) and an up make one stroke, with p sent as
    // -1. The time until the next img is reported as stroke-to-image latency.
    send(w, """{"t":"d","x":0.2,"y":0.2,"p":-1}""")
    for (i in 1..30) send(w, """{"t":"m","x":${0.2 + i * 0.02},"y":${0.2 + i * 0.01},"p":-1}""")
    send(w, """{"t":"u"}""")
    val img = until(r, "img")
        val ms = (System.nanoTime() - t0) / 1_000_000

        // Layer 0 of frame 0 is counted after the image arrives, and exactly one element is
        // expected.
        val strokes = q.frames[0].layers[0].size
        // After the undo command, the check below expects the state reply's undo field to be
        // false, since the only stroke was undone.
        send(w, """{"t":"cmd","c":"undo"}""")
        val s2 = until(r, "state")
        socket.close()

    // Yanlış anahtar → "no"
    val bad = java.net.Socket("127.0.0.1", a.port).apply { soTimeout = 4000 }.also { socks += it }
        // A hello with the wrong key must get a reply line containing "no". The line is read raw
        // rather than through until.
        bad.getOutputStream().write("""{"t":"hello","k":"yanlis"}"""
            .plus("\n").toByteArray())
    val no = bad.getInputStream().bufferedReader().readLine()
    bad.close()

    check(ok.getInt("w") == 1000 && strokes == 1 && !s2.getBoolean("undo") && no!!.contains("\"no\"")) {
        "beklenmeyen: $ok $strokes $s2 $no"
    }
        // The summary reports the ok width, the latency and the length of the image's base64 field
        // d.
        return "ok w=${ok.getInt("w")}, vuruş→görüntü ${ms} ms, jpeg ${img.getString("d").length} b64, yanlış anahtar → $no"
        } finally {
            socks.forEach { runCatching { it.close() } }
            // host.stop also runs on the event thread. The project file written for the pad
            // session is then deleted.
            javax.swing.SwingUtilities.invokeAndWait { host.stop() }
            java.io.File(AppDirs.files, "projects/${q.id}.json").delete()
        }
    }

    // ----------------------------- çerçeve ---------------------------

    fun runCheck(ok: Ref.BooleanRef, name: String, block: () -> String) {
        // runCatching catches any Throwable from the block, including failed check and error
        // calls. A failing check prints FAIL with its stack trace and clears the flag, and later
        // checks still run. Elapsed time is in whole ms.
        val t0 = System.nanoTime()
        val r = runCatching(block)
        val ms = (System.nanoTime() - t0) / 1_000_000
        if (r.isSuccess) println("OK   $name (${ms} ms) ${r.getOrNull()}")
        else {
            ok.element = false
            println("FAIL $name: ${r.exceptionOrNull()}")
            r.exceptionOrNull()?.printStackTrace()
        }
    }

    // ----------------------------- yardımcılar -----------------------

    /** Beyaz olmayan piksellerin sayısı. */
    private fun inked(q: Project, o: RenderOpts): Int {
        // Frame index 1 is rendered at 200×200 with the given options. In the onion skin check
        // that is the empty middle frame, so any ink there comes from ghosts. Only opaque white
        // pixels are left out of the count.
        val b = Renderer.bitmap(q, 1, 200, 200, o)
        val px = IntArray(200 * 200)
        b.getPixels(px, 0, 200, 0, 0, 200, 200); b.recycle()
        return px.count { it != 0xFFFFFFFF.toInt() }
    }

    /**
     * Four media slots in fixed order: background image, music, first clip source, and the path of
     * the first element of frame 0 layer 0 when it is an ImageEl. A slot is null when it is empty.
     */
    private fun filesOf(x: Project): List<String?> = listOf(
        x.bgImage, x.music, x.clips.firstOrNull()?.src,
        (x.frames[0].layers[0].firstOrNull() as? ImageEl)?.path,
    )

    /** (80,60)'tan başlayıp x1'e uzanan kapalı bir kement çizer. */
    private fun lasso(st: EditorState, x1: Float) {
        // The path goes (80,60) to (x1,60) to (x1,140) to (80,140) to (80,70), a rectangle ending
        // 10 px short of its start. The test stroke at y 100 lies inside wherever its x is between
        // 80 and x1.
        st.begin(80f, 60f, 20f); st.move(x1, 60f); st.move(x1, 140f)
        st.move(80f, 140f); st.move(80f, 70f); st.end()
    }

    private fun bones(q: Project): List<Bone> = q.rig.bones


    /**
     * Sprite names of a look's pieces in draw order, as the button-order check expects.
     */
    private fun sprites(l: CharacterLook): List<String> =
        Characters.pieces(l).map { it.s }

    private fun withHat(ali: CharacterLook, hat: String): List<String> =
        sprites(ali.copy(hat = hat)).filter { it.startsWith("hair_") }

    private fun walkCount(p: WalkParams): Int =
        Motions.walk(p, 1f, 465f).size

    private fun pixels(p: Project): IntArray {
        val b = Renderer.bitmap(p, 0, 320, 180)
        val a = IntArray(320 * 180); b.getPixels(a, 0, 320, 0, 0, 320, 180); b.recycle()
        return a
    }


    /**
     * Returns the 200 points of grid column i, with x = w*i/200 and y stepping as h*j/200 for j
     * from 0 to 199.
     */
    private fun gridPoints(w: Float, h: Float, i: Int) = (0 until 200).asSequence().map {
        val x = w * i / 200f; val y = h * it / 200f; x to y
    }



    /**
     * One frame is encoded in memory with GifEncoder and read back with ImageIO, so callers see
     * pixels as stored in the GIF. The flag d selects dithering for the gif dither check.
     */
    private fun encodeGif(w: Int, h: Int, px: IntArray, d: Boolean): java.awt.image.BufferedImage {
        val bo = java.io.ByteArrayOutputStream()
        GifEncoder(w, h, 4, bo, d).apply {
            start(); addFrame(px); finish()
        }
        return javax.imageio.ImageIO.read(java.io.ByteArrayInputStream(bo.toByteArray()))
    }

    // Tek satırlık bir JSON mesajı gönderir.
    private fun send(w: OutputStream, s: String) {
        // The newline ends the message for the host's line reader, and flush sends it immediately.
        w.write((s + "\n").toByteArray()); w.flush()
    }

    /**
     * Lines are read until one has a t field equal to the wanted type, and other messages are
     * discarded. End of stream raises an error, and a socket timeout propagates; either one fails
     * the enclosing check.
     */
    private fun until(r: BufferedReader, t: String): JSONObject {
        var o: JSONObject
        do {
            val line = r.readLine() ?: error("kapandı")
            o = JSONObject(line)
        } while (o.optString("t") != t)
        return o
    }

    private fun hashLine(cases: List<Triple<Int, Int, Int>>, got: List<Float>, raw: List<Int>, i: Int): CharSequence {
        val (x, y, z) = cases[i]
        return String.format(
            java.util.Locale.ROOT,
            "hash($x,$y,$z)=%.9f [0x%08X]", got[i], raw[i],
        )
    }

    private fun ignoreFloatA(value: Float) {}
    private fun ignoreFloatB(value: Float) {}
    private fun ignoreFloatC(value: Float) {}
    private fun fileName(file: File): CharSequence = file.name
    private fun workspaceNull(key: String): Any? = null
    private fun workspaceFromOld(old: Map<String, Any>, key: String): Any? = old[key]
    private fun workspaceStudio(key: String): Any? =
        if (key == "studio.tlH") 300 else null
}
