/*
 * Runs a series of self-checks through the caller's `check` callback. Each block returns a short
 * summary on success and throws through `error()` on failure. The covered areas are version
 * pruning and restore, non-destructive photo edits and filters, library and user fonts, palettes,
 * brand templates and locks, forward-compatible JSON, MCP tools, and translation tables. Every
 * block shares one `ProjectStore`, the `canvab` output folder, and a synthetic 240×160 photo with
 * its decoded bitmap. Most blocks create a blank project, save it, and delete it at the end.
 * `History.flush()` runs before version lists are read so that queued saves appear in them.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.gfx.Color
import com.dorviren.jointo.gfx.Paint
import com.dorviren.jointo.gfx.RectF
import com.dorviren.jointo.gfx.skia
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.time.ZoneId
import java.util.zip.ZipFile
import kotlin.math.abs

/**
 * Dalga B özelliklerinin öz-denetimi (canvab): sürümler, fotoğraf ayarları ve
 * filtreleri, yazı tipleri, paletler, marka şablonları, JSON uyumu, MCP araçları
 * ve metin tabloları. Üretilen görseller outDir/canvab altına yazılır.
 */
object CanvaBSelfTest {

    /**
     * `check` receives a label and a lambda that returns the summary text. Inside each lambda,
     * `error()` throws `IllegalStateException`, which is how a failed expectation leaves the
     * block.
     */
    fun run(outDir: File, check: (String, () -> String) -> Unit) {
        // Every PNG and package written by the checks goes under this folder; `mkdirs` lets later
        // `File(dir, ...)` writes succeed on a fresh run.
        val dir = File(outDir, "canvab").apply { mkdirs() }
        val store = ProjectStore()

        // Builds a synthetic history and checks how `History.prune` thins it by age, keeps named
        // entries, and respects its count and byte caps.
        check("sürümler: seyreltme (son saat hepsi, gün içinde saatlik, sonra günlük), adlandırılmışlar kalır, ≤ 100") {
            // A fixed instant in epoch milliseconds keeps every age below reproducible across
            // runs.
            val now = 1_800_000_000_000L
            val all = ArrayList<History.Entry>()
            // 60 entries at 0..59 minutes old, all inside the last hour, so all 60 must survive.
            for (m in 0 until 60) addEntry(all, now - m * 60_000L)           // son 60 dk: dakikada bir
            // 138 entries from 1 h + 1 ms back, 10 minutes apart, reaching about 23.8 h. All of
            // them fall in the (1 h, 24 h] band, where pruning should leave roughly one per hour.
            for (k in 0 until 138) addEntry(all, now - 3_600_000L - 1L - k * 10 * 60_000L) // son saatten sonra: 10 dk arayla
            // For d = 1..20, three entries 1 hour apart at (d+1) days minus k hours. All are older
            // than a day, e.g. d = 1, k = 2 is 46 h old.
            for (d in 1 until 21) for (k in 0 until 3) addEntry(all, now - 86_400_000L - d * 86_400_000L + k * 3_600_000L) // 20 gün: günde 3, 1 saat arayla
            // 1_296_000_000 ms is 15 days, so this named entry sits in the daily band where it
            // would otherwise compete with unnamed ones.
            val named = addEntry(all, now - 1_296_000_000L - 777, "Müşteriye giden")
            // The third argument is 1000 here, unlike the default call below whose result must
            // stay at or under 100.
            val kept = History.prune(all, now, 1000)
            // Every one of the 60 minute-spaced entries must remain.
            val recent = kept.count { now - it.ts <= 3_600_000L }
            if (recent != 60) error("son saat $recent")
            // The hourly band is ages from 1 h + 1 ms through exactly 24 h.
            val hourly = kept.filter { now - it.ts in 3_600_001L..86_400_000L }
            // `ts / 3_600_000` is the epoch-hour bucket. If two kept entries share a bucket, the
            // set is smaller than the list.
            val hourlyKinds = hourly.map { (it.ts / 3_600_000L) }.toSet()
            // Accepting 22..24 allows for the ~22.8 h span straddling bucket boundaries
            // differently.
            if (hourlyKinds.size != hourly.size || hourly.size !in 22..24) error("saatlik ${hourly.size}")
            // Named entries are excluded so the one-per-day rule is checked only on ordinary
            // versions.
            val daily = kept.filter { now - it.ts > 86_400_000L && !it.named }
            // Days are grouped by calendar date in the system time zone, not by 24 h blocks from
            // `now`.
            val days = daily.map { Instant.ofEpochMilli(it.ts).atZone(ZoneId.systemDefault()).toLocalDate() }.toSet()
            if (days.size != daily.size) error("günlük tekrar")
            if (!kept.contains(named)) error("adlandırılmış düştü")
            // Default limits: at most 100 entries, the named one still present, and the newest
            // entry (`ts == now`) first in the list.
            val capped = History.prune(all, now)
            if (capped.size > 100 || !capped.contains(named) || capped.first().ts != now) error("sınır ${capped.size}")
            // günlükler sınırdan kırpılınca bile bulunur
            if (capped.count { now - it.ts > 86_400_000L } < daily.size) error("günlükler sınırda düştü")
            // boyut sınırı adlandırılmışları sakınır
            val small = History.prune(all, now, maxBytes = 50_000L)
            // The 1_000-byte slack allows one entry over the budget, e.g. 51 × 1_000 = 51_000.
            if (small.sumOf { it.bytes } > 51_000L || !small.contains(named)) error("boyut sınırı")
            "seyreltilmiş ${kept.size} (son saat $recent, saatlik ${hourly.size}, günlük ${daily.size}), sınırlı ${capped.size}"
        }

        // Exercises the versioning path end to end: auto-save, deduplication, naming, restore with
        // asset recovery, undo of a restore, copy, thumbnail, and film versions.
        check("sürümler: kayıtta otomatik görünüm, değişmeyen içerik yeni sürüm açmaz, geri yükleme geri alınabilir, silinen görsel depodan döner") {
            val p = blankProject(); val photo = makePhoto(dir, "surum-foto.png")
            // `importImage` copies the photo into project storage and returns its path plus pixel
            // size, or null.
            val (path, w, h) = store.importImage(photo, p.id) ?: error("görsel içe aktarılamadı")
            p.frames[0].layers[0].add(ImageEl(path, 300f, 300f, w.toFloat(), h.toFloat()))
            // `flush` writes any queued version so `History.list` below can see it.
            store.save(p); History.flush()
            // aynı içerik yeniden kaydedilir → yeni sürüm açılmaz
            store.save(p); History.flush()
            if (History.list("p", p.id).size != 1) error("aynı içerik yeni sürüm açtı: ${History.list("p", p.id).size}")
            // ilk sürüm görselin varlık kaydını taşır
            val oldest = History.list("p", p.id).first()
            // The version must record the image path in its asset map, which is what lets restore
            // bring back a deleted file.
            if (!oldest.assets.containsKey(path)) error("varlık kaydı yok: ${oldest.assets}")
            // Adding text and saving produces a second, different version.
            p.frames[0].layers[0].add(TextEl("İkinci ğüşıöç", 500f, 700f, 60f, 0xFF000000.toInt()))
            store.save(p); History.flush()
            // sürümü adlandır
            val state = EditorState(p, store)
            // `nameVersion` returns the renamed entry, or null.
            val renamed = state.nameVersion("Müşteriye giden ğ")
            if (renamed == null || !renamed.named) error("adlandırma")
            val after = History.list("p", p.id)
            // Two versions exist, and the list's first entry must carry the new name.
            if (after.size != 2 || after.first().name != "Müşteriye giden ğ") error("sürümler: ${after.map { it.name }}")
            // geri yükleme: metin gitmeli, silinen görsel depodan GERİ gelmeli
            val file = File(path); file.delete()
            // Restoring the first version must leave exactly one element, the image, with no text.
            if (!state.restoreVersion(oldest)) error("geri yükleme")
            val els = p.frames[0].layers[0]
            if (els.any { it is TextEl } || els.size != 1) {
                error("geri yüklenen içerik: ${els.map { it.javaClass.simpleName }}")
            }
            val back = (els[0] as ImageEl).path
            // The recovered file must exist and its name must start with the project id.
            if (!File(back).isFile || !File(back).name.startsWith(p.id)) error("görsel geri gelmedi: $back")
            // geri al çalışır
            state.undo()
            if (p.frames[0].layers[0].none { it is TextEl }) error("geri al çalışmadı")
            // önizleme ve kopya
            val copy = History.openAsCopy(store, p.id, oldest) ?: error("kopya açılamadı")
            if (copy.id == p.id || copy.frames[0].layers[0].size != 1) error("kopya")
            // Renders a small preview of the stored version; 120 is passed as its size argument.
            val thumb = History.thumbnail("p", p.id, oldest, 120) ?: error("küçük resim")
            save(thumb, File(dir, "surum-kucuk.png"))
            // FİLM aynı sisteme bağlı
            val films = FilmStore()
            // `nanoTime` keeps the film id unique between runs.
            val fid = "canvab-film-" + System.nanoTime()
            val film = Film(fid, "Film ğüş", 720, 1280,
                mutableListOf(Shot("scene", p.id)), System.currentTimeMillis())
            films.save(film)
            film.name = "Film 2"
            films.save(film)
            History.flush()
            val fv = History.list("f", film.id)
            if (fv.size != 2) error("film sürümleri ${fv.size}")
            // The last listed entry must be the first save, so restoring its JSON gives back the
            // original name.
            val again = films.fromJson(JSONObject(History.restoredJson("f", film.id, fv.last())))
            if (again.name != "Film ğüş") error("film geri yükleme ${again.name}")
            // Cleanup removes the film and both projects and drops their histories so repeated
            // runs start empty.
            films.delete(film, false)
            for (x in listOf(p, copy)) store.delete(x, false)
            History.drop("p", p.id); History.drop("f", film.id)
            "sürüm ${after.size}, depo ${History.assetBytes() / 1024} KB, film ${fv.size}"
        }

        // ── Fotoğraf ──
        val photo = makePhoto(dir, "foto.png")
        // Decoded once and shared read-only by the photo and palette checks.
        val base = Bitmap.decode(photo.readBytes())!!

        // Checks each adjustment's pixel effect against the untouched render, then checks every
        // preset filter for determinism and for doing nothing at zero intensity.
        check("fotoğraf: ayarların piksel etkisi (parlaklık, kontrast, doygunluk, sıcaklık, pozlama, vinyet), siyah-beyaz, ≥ 12 filtre") {
            // A default `PhotoEdit` must keep size and change mean luminance by less than 1.
            val ident = PhotoEdits.render(base, PhotoEdit())
            if (ident.width != base.width || ident.height != base.height) error("boyut")
            if (abs(avgLum(ident) - avgLum(base)) >= 1.0) error("etkisiz ayar pikselleri değiştirdi")
            val brighter = PhotoEdits.render(base, PhotoEdit(brightness = 0.5f))
            // Brightness +0.5 must lift mean luminance by more than 15 levels.
            if (avgLum(brighter) <= avgLum(ident) + 15) error("parlaklık ${avgLum(ident)} → ${avgLum(brighter)}")
            val darker = PhotoEdits.render(base, PhotoEdit(exposure = -0.6f))
            if (avgLum(darker) >= avgLum(ident) - 15) error("pozlama")
            val bw = PhotoEdits.render(base, PhotoEdit(filter = "bw"))
            // Black-and-white output needs R, G, and B within 3 of each other at every pixel.
            if (px(bw).any { abs(Color.red(it) - Color.green(it)) > 3 || abs(Color.green(it) - Color.blue(it)) > 3 }) error("siyah-beyaz")
            val grey = PhotoEdits.render(base, PhotoEdit(saturation = -1f))
            // Saturation −1 is checked only as red versus blue, within 3.
            if (px(grey).any { abs(Color.red(it) - Color.blue(it)) > 3 }) error("doygunluk −1")
            // sıcaklık: sıcak yön kırmızı, soğuk yön mavi
            val red = base.getPixel(10, 10)
            // (130,10) lies in the blue top-right block. Warm must end up redder and less blue
            // than cool.
            val warm = PhotoEdits.render(base, PhotoEdit(temperature = 1f)).getPixel(130, 10)
            val cool = PhotoEdits.render(base, PhotoEdit(temperature = -1f)).getPixel(130, 10)
            if (!(Color.red(warm) > Color.red(cool) && Color.blue(warm) < Color.blue(cool))) error("sıcaklık")
            // kontrast: koyu ile açık arasındaki fark büyür
            val contrast = PhotoEdits.render(base, PhotoEdit(contrast = 0.8f))
            // Both samples are on the bottom grey ramp. At x = 20 the grey is 20·255/239 = 21, and
            // at x = 220 it is 234, a luminance gap of 213.
            val d0 = base.getPixel(20, 150); val d1 = base.getPixel(220, 150)
            val c0 = contrast.getPixel(20, 150); val c1 = contrast.getPixel(220, 150)
            // Contrast 0.8 must widen that 213-level gap.
            if (!(lum(c1) - lum(c0) > lum(d1) - lum(d0))) error("kontrast")
            // vinyet: köşe kararır, merkez oynamaz
            val vig = PhotoEdits.render(base, PhotoEdit(vignette = 1f))
            // The corner (1,1) must darken by more than 20 levels while the centre (120,70) moves
            // by less than 6.
            if (!(lum(vig.getPixel(1, 1)) < lum(ident.getPixel(1, 1)) - 20 &&
                    abs(lum(vig.getPixel(120, 70)) - lum(ident.getPixel(120, 70))) < 6)) error("vinyet")
            // filtreler: en az 12, benzersiz kimlik, belirlenimci, yoğunluk 0'da etkisiz
            if (PhotoFilters.all.size < 12 || PhotoFilters.all.map { it.id }.toSet().size != PhotoFilters.all.size) error("filtre sayısı")
            for (f in PhotoFilters.all) {
                val a = PhotoEdits.render(base, PhotoEdit(filter = f.id))
                val b = PhotoEdits.render(base, PhotoEdit(filter = f.id))
                // Two renders of the same filter must match pixel for pixel.
                if (!px(a).contentEquals(px(b))) error("${f.id}: belirlenimci değil")
                val off = PhotoEdits.render(base, PhotoEdit(filter = f.id, intensity = 0f))
                val moved = px(off).zip(px(ident)).count { (x, y) -> abs(lum(x) - lum(y)) > 2 }
                // At intensity 0, fewer than 1/200 of pixels may shift by more than 2 levels, i.e.
                // under 192 of 38 400 for 240×160.
                if (moved >= off.width * off.height / 200) error("${f.id}: yoğunluk 0 etkili")
                save(a, File(dir, "filtre-${f.id}.png"))
            }
            // A fully transparent black sample would mean the test image was not drawn.
            if (red == 0) error("örnek")
            "ortalama parlaklık ${"%.0f".format(avgLum(ident))} → +${"%.0f".format(avgLum(brighter) - avgLum(ident))}; ${PhotoFilters.all.size} filtre"
        }

        // Checks crop, quarter-turn, mirror, and straighten geometry, then checks that the element
        // box keeps its area but adopts the edited image's ratio.
        check("fotoğraf: kırpma / 90° / çevirme / düzeltme geometrisi, öğe kutusu yeni orana uyar, geri alınır") {
            // kırpma: sağdan yarı, alttan 0.4
            val half = PhotoEdits.render(base, PhotoEdit(0f, 0f, 0.5f, 0.4f))
            if (half.width != 120 || half.height != 64) error("kırpma boyutu ${half.width}×${half.height}")
            // (60,30) in the cropped image must still be the red block, so the crop keeps the
            // top-left region.
            if (!Palettes.near(half.getPixel(60, 30), 0xFFD94F3D.toInt(), 6)) {
                error("kırpılan bölge ${"#%08X".format(half.getPixel(60, 30))}")
            }
            val rot = PhotoEdits.render(base, PhotoEdit(rot90 = 1))
            // One quarter-turn swaps 240×160 into 160×240.
            if (rot.width != 160 || rot.height != 240) error("90°")
            val flip = PhotoEdits.render(base, PhotoEdit(flipH = true))
            // Horizontal mirroring maps x to width − 1 − x, so (10,10) must equal the original
            // (229,10).
            if (!Palettes.near(flip.getPixel(10, 10), base.getPixel(229, 10), 6)) error("çevirme")
            // düzeltme: döndürülen görselde saydam köşe kalmaz
            val rotated = PhotoEdits.render(base, PhotoEdit(angle = 12f))
            // `ushr 24` extracts alpha. After a 12° straighten, no pixel may have alpha of 200 or
            // less, meaning the corners are filled, not transparent.
            if (px(rotated).any { it ushr 24 <= 200 }) error("düzeltmede boş köşe")
            // öğe kutusu oranı yeni görsele uyar
            val p = blankProject()
            val (path, w, h) = store.importImage(photo, p.id)!!
            val el = ImageEl(path, 500f, 500f, w.toFloat(), h.toFloat())
            p.frames[0].layers[0].add(el)
            val state = EditorState(p, store)
            state.selectOnly(el)
            val area = el.w * el.h
            // `cr = 0.5` halves the width, so the 240×160 source becomes 120×160, a 0.75 ratio.
            state.setPhotoEdit(el, PhotoEdit(cr = 0.5f), "test-crop")
            val ratio = el.w / el.h
            // The box must take the 0.75 ratio while its area stays within 1% of the original.
            if (abs(ratio - 0.75f) >= 0.01f || abs(el.w * el.h - area) / area >= 0.01f) error("kutu oranı ${el.w}×${el.h}")
            // geri al: ayar kalkar
            state.undo()
            // Undoing the edit must leave no `PhotoEdit` on the element.
            if (PhotoEdits.of(p.frames[0].layers[0][0] as ImageEl) != null) error("geri al")
            store.delete(p, false)
            "kırpma ${half.width}×${half.height}, 90° ${rot.width}×${rot.height}"
        }

        // Checks that photo edits live only in the project JSON under `pe`, and that preview and
        // export draw identical pixels. It also checks that a reader ignoring `pe` shows the raw
        // image.
        check("fotoğraf: tahribatsız JSON (pe), önizleme = dışa aktarma, eski okuyucu ham görseli görür") {
            val p = blankProject()
            val (path, w, h) = store.importImage(photo, p.id)!!
            val original = File(path).readBytes()
            // The element is drawn at three times the image size so that edits are visible in the
            // renders.
            val el = ImageEl(path, 500f, 500f, w * 3f, h * 3f)
            p.frames[0].layers[0].add(el)
            PhotoEdits.set(el, PhotoEdit(0.1f, 0f, 0.9f, 0f, 0f, 0, false, false, 0.1f,
                filter = "vintage", intensity = 0.8f))
            val j = Json.toJson(p)
            val ej = j.getJSONArray("frames").getJSONObject(0).getJSONArray("layers").getJSONArray(0).getJSONObject(0)
            // The `src` must remain the untouched import path, while the filter id is stored under
            // `pe.flt`.
            if (ej.getJSONObject("pe").getString("flt") != "vintage" || ej.getString("src") != path) error("JSON: $ej")
            // gidiş-dönüş, değerler üzerinde
            val q = Json.fromJson(JSONObject(j.toString()))
            // The edit values must survive a string round trip through `Json`.
            if (PhotoEdits.of(q.frames[0].layers[0][0] as ImageEl) != PhotoEdits.of(el)) error("gidiş-dönüş")
            // Serialising, parsing, and serialising again must give the same string, so repeated
            // saves do not drift.
            if (Json.toJson(q).toString() != Json.toJson(Json.fromJson(Json.toJson(q))).toString()) error("kararlı değil")
            // özgün dosya değişmez
            if (!File(path).readBytes().contentEquals(original)) error("özgün dosya değişti")
            // önizleme ile dışa aktarma aynı pikselleri üretmeli
            val preview = Renderer.bitmap(p, 0, 500, 500, RenderOpts())
            val exported = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888)
            // Export draws through `Exporter.drawFitted` into a plain 500×500 bitmap; every pixel
            // must match the preview within 2 luminance levels.
            Exporter.drawFitted(Canvas(exported), p, 0, 500, 500)
            val pa = px(preview); val pb = px(exported)
            val diff = pa.indices.count { abs(lum(pa[it]) - lum(pb[it])) > 2 }
            if (diff != 0) error("önizleme ≠ dışa aktarma: $diff piksel")
            save(preview, File(dir, "onizleme.png"))
            // eski okuyucu: bu alanı bilmez ve ham görseli görür
            val old = JSONObject(j.toString())
            // Removing `pe` simulates a reader that does not know the field.
            old.getJSONArray("frames").getJSONObject(0).getJSONArray("layers").getJSONArray(0).getJSONObject(0).remove("pe")
            val r = Renderer.bitmap(Json.fromJson(old), 0, 500, 500, RenderOpts())
            val pr = px(r)
            val differ = pr.indices.count { abs(lum(pr[it]) - lum(pa[it])) > 8 }
            // More than 1000 pixels must differ by over 8 levels; otherwise the edits would be
            // invisible in the normal render.
            if (differ <= 1000) error("ayarlar görünmüyor ($differ)")
            save(r, File(dir, "eski-okuyucu.png"))
            store.delete(p, false)
            "fark 0 piksel; eski okuyucu $differ piksel farklı (ham)"
        }

        // ── Yazı tipleri ──
        check("yazı tipleri: ≥ 20 OFL ailesi, ≤ 8 MB, lisans dosyaları, hepsi yükleniyor ve Türkçe glifleri var, ≥ 15 eşleştirme") {
            // At least 20 bundled families are required.
            if (FontLib.families.size < 20) error("aile ${FontLib.families.size}")
            val bytes = FontLib.libBytes()
            // 8_388_608 is 8 × 1024 × 1024, so the bundled library must be non-empty and at most 8
            // MiB.
            if (bytes !in 1L..8_388_608L) error("boyut ${bytes / 1024} KB")
            for (f in FontLib.families) {
                // Each family needs an OFL licence text at a path built from its id.
                val license = Res.bytes("/font/lib/licenses/${f.id}_OFL.txt")
                if (license == null || !String(license).contains("SIL OPEN FONT LICENSE", ignoreCase = true)) error("${f.id}: lisans yok")
                // Both regular and bold faces must load and provide a Skia typeface that covers
                // the Turkish letters listed.
                for (bold in listOf(false, true)) {
                    val face = FontLib.face(f.key, bold) ?: error("${f.id}: yüklenmedi")
                    val skia = face.skia!!
                    if (!FontLib.covers(skia, "çÇğĞıİöÖşŞüÜ")) error("${f.id}: Türkçe glif eksik")
                }
            }
            // eşleştirmeler var olan aileleri işaret eder
            if (FontLib.pairs.size < 15 || FontLib.pairs.any { FontLib.lib(it.heading) == null || FontLib.lib(it.body) == null }) error("eşleştirmeler")
            // ada ve kategoriye göre arama
            if (FontLib.search("playfair", null).none { it.id == "playfair" }) error("arama")
            // An empty query filtered by `MONO` may return only monospace families.
            if (FontLib.search("", FontCat.MONO).any { it.cat != FontCat.MONO }) error("arama")
            "${FontLib.families.size} aile, ${bytes / 1024} KB, ${FontLib.pairs.size} eşleştirme"
        }

        // Checks that a library font changes the drawn text without unresolved glyphs, is stored
        // as `ff` plus a fallback `f`, falls back for unknown ids, and can be applied as a pair.
        check("yazı tipleri: öğede kütüphane yazı tipi çizilir, Türkçe glifler çözülür, eski sürüm varsayılana düşer, eşleştirme uygulanır") {
            val p = blankProject()
            val t = TextEl("Ağaç Işık Şövalye İnci", 500f, 300f, 70f, 0xFF000000.toInt())
            p.frames[0].layers[0].add(t)
            // Lays out the text once so the baseline render below uses the built-in face.
            Bubbles.resolve(t, p)
            // varsayılan, kütüphaneden ÖNCE
            val before = px(Renderer.bitmap(p, 0, 400, 400, RenderOpts()))
            FontLib.setFont(t, "lib:lobster")
            // Setting `lib:lobster` also sets the fallback built-in face to `ROUND`, which is what
            // older readers use.
            if (t.fontId != "lib:lobster" || t.font != TextFont.ROUND) error("ff / f")
            val layout = Bubbles.layout(t, p)
            if (layout.block.unresolved != 0) error("çözülmeyen glif ${layout.block.unresolved}")
            val after = Renderer.bitmap(p, 0, 400, 400, RenderOpts())
            save(after, File(dir, "yazi-lobster.png"))
            val diff = px(after).zip(before).count { (a, b) -> a != b }
            // More than 200 pixels must change for the font switch to count as drawn.
            if (diff <= 200) error("yazı tipi değişmedi")
            // JSON + gidiş-dönüş: aile kimliği ff, yedek yüz f alanına girer
            val j = Json.toJson(p)
            val tj = j.getJSONArray("frames").getJSONObject(0).getJSONArray("layers").getJSONArray(0).getJSONObject(0)
            if (tj.getString("ff") != "lib:lobster" || tj.getString("f") != TextFont.ROUND.name) error("JSON: $tj")
            val q = Json.fromJson(JSONObject(j.toString()))
            if ((q.frames[0].layers[0][0] as TextEl).fontId != "lib:lobster") error("gidiş-dönüş")
            // bilinmeyen aile: varsayılan yüze düşer
            FontLib.setFont(t, "lib:yok-boyle-bir-aile")
            // For an unknown family, `faceFor` returns null and the element renders with the same
            // family as its built-in fallback.
            if (FontLib.faceFor(t) != null || Bubbles.faceOf(t).family != Bubbles.face(t.font, t.bold, t.italic).family) error("yedek")
            // ikinci metin öğesi gövde yazısını alır
            val body = TextEl("gövde", 500f, 700f, 30f, 0xFF000000.toInt())
            p.frames[0].layers[0].add(body)
            // Clearing the library font first means both text elements start from the default
            // before the pair is applied.
            FontLib.setFont(t, null)
            val state = EditorState(p, store)
            // `applyFontPair` reports how many text elements it changed: both of them here.
            if (applyFontPair(state, FontLib.pairs[0]) != 2) error("eşleştirme sayısı")
            // The first text takes the pair's heading family and the second takes the body family.
            if (t.fontId != "lib:${FontLib.pairs[0].heading}" || body.fontId != "lib:${FontLib.pairs[0].body}") error("başlık / gövde")
            if (TextStyleSpec.fromJson(t.textStyle().toJson()).family != t.fontId) error("TextStyleSpec")
            "çözülmeyen 0; JSON ff+f; eşleştirme 2 yazı"
        }

        // Checks user font import, including rejection of bad input and deduplication, then
        // packaging into a `.jointo` file that restores on a machine without the import record.
        check("yazı tipleri: kullanıcı TTF yükleme, Türkçe denetimi, .jointo paketine girer ve başka makinede çözülür") {
            val src = File(dir, "kullanici-font.ttf").apply {
                // A bundled library TTF serves as a known-valid user font.
                writeBytes(Res.bytes("/font/lib/nunito_400.ttf")!!)
            }
            // hatalı girdiler
            val txt = File(dir, "x.txt").apply { writeText("x") }
            // A wrong extension must produce an error result.
            if (FontLib.importFont(txt).error == null) error("geçersiz uzantı kabul edildi")
            // Sixty-four bytes of 0..63 form an invalid font file, which must not yield a font.
            val broken = File(dir, "bozuk.ttf").apply { writeBytes(ByteArray(64) { it.toByte() }) }
            if (FontLib.importFont(broken).font != null) error("bozuk dosya kabul edildi")
            // geçerli TTF: yüklenir, Türkçe'ye bakar ve kütüphanede bir kez durur
            val imported = FontLib.importFont(src)
            val user = imported.font ?: error("yüklenemedi: ${imported.error}")
            if (!imported.turkish || FontLib.user.none { it.id == user.id }) error("kullanıcı listesi")
            // Importing the same file again must return the same id and leave a single entry.
            if (FontLib.importFont(src).font?.id != user.id || FontLib.user.count { it.id == user.id } != 1) error("ikinci yükleme yineledi")
            // öğeye atanır
            val p = blankProject()
            val t = TextEl("Kullanıcı yazısı ğüşıöç", 500f, 400f, 60f, 0xFF000000.toInt())
            p.frames[0].layers[0].add(t)
            FontLib.setFont(t, user.key)
            // Assigning a user font records its stored file in `fontSrc` and must resolve to a
            // face.
            if (t.fontSrc != user.file || FontLib.faceFor(t) == null) error("ffs")
            // paket: dosya içeriğe girer, yeni kurulumda çözülür
            store.save(p)
            val out = File(dir, "font-paket.jointo")
            out.outputStream().use { Backup.writePackage(p, it) }
            // The written package is a zip, and at least one `.ttf` entry must be in it.
            val entries = ZipFile(out).use { z -> z.entries().asSequence().map { it.name }.toList() }
            if (entries.none { it.endsWith(".ttf") }) error("pakette yazı tipi yok: $entries")
            // yeni kurulum: yükleme kaydı yok, dosya pakette
            FontLib.removeUser(user.id)
            val restored = Backup.importPackage(store, out) ?: error("paket açılamadı")
            val rt = restored.frames[0].layers[0].filterIsInstance<TextEl>().first()
            // The imported project must point at a new, existing font file, not the original user
            // file, and that file must resolve to a face.
            if (rt.fontSrc == null || rt.fontSrc == user.file || !File(rt.fontSrc!!).isFile || FontLib.faceFor(rt) == null) error("paketten çözülmedi: ${rt.fontSrc}")
            for (x in listOf(p, restored)) store.delete(x, false)
            "kullanıcı yazı tipi ${user.name}; pakette ${entries.count { it.endsWith(".ttf") }} dosya"
        }

        // ── Paletler ──
        check("paletler: görselden çıkarma belirlenimci ve doğru, ≥ 20 hazır palet, uyum üretici, belgedeki renkler") {
            // Extraction is run twice with k = 6 on the same bitmap; the results must be equal and
            // non-empty.
            val e1 = Palettes.extract(base, 6)
            val e2 = Palettes.extract(base, 6)
            if (e1 != e2 || e1.isEmpty()) error("belirlenimci değil")
            // fotoğraftaki dört bloğun hepsi paletin içinde (tam eşleşme yok, yakın var)
            for (c in listOf(0xFFD94F3D.toInt(), 0xFF3D8FD9.toInt(), 0xFF5FBF5A.toInt(), 0xFFF2C14E.toInt())) {
                // Each of the four block colours needs an extracted colour within a tolerance of
                // 40.
                if (e1.none { Palettes.near(it, c, 40) }) error("#%06X bulunamadı: %s".format(c and 0xFFFFFF, e1.map { "%06X".format(it and 0xFFFFFF) }))
            }
            // At least 20 presets, each with at least 4 colours.
            if (Palettes.presets.size < 20 || Palettes.presets.any { it.colors.size < 4 }) error("hazır paletler")
            // The first four preset keys must start with "Keçe".
            if (!Palettes.presetKeys.take(4).all { it.startsWith("Keçe") }) error("keçe tonları")
            // uyum: aday sayısı, tohum koruması ve tam opaklık
            val seed = 0xFF6C4DF5.toInt()
            for (h in Harmony.entries) {
                val r = Palettes.harmony(seed, h)
                // Every harmony mode must return 5 colours, keep the seed at index 0, and make all
                // colours fully opaque (alpha `0xFF`).
                if (r.size != 5 || r[0] != seed || r.any { it ushr 24 != 0xFF }) error("uyum ${h.name}")
            }
            // tamamlayıcı gerçekten karşı renk
            val comp = Palettes.harmony(0xFFFF0000.toInt(), Harmony.COMPLEMENTARY)[2]
            // For pure red, index 2 of the complementary set must be cyan-like: red below 40,
            // green and blue above 200.
            if (Color.blue(comp) <= 200 || Color.green(comp) <= 200 || Color.red(comp) >= 40) error("tamamlayıcı #%06X".format(comp and 0xFFFFFF))
            // belgedeki renkler: katman + arka plan
            val p = blankProject()
            p.bgColor = 0xFFFFF8E7.toInt()
            p.frames[0].layers[0].add(TextEl("x", 1f, 1f, 30f, 0xFF123456.toInt()))
            val doc = Palettes.documentColors(p)
            // Document colours must include both the background and a text colour.
            if (!doc.contains(0xFF123456.toInt()) || !doc.contains(0xFFFFF8E7.toInt())) error("belge renkleri $doc")
            // marka kiti: eklenir, JSON'a girer, geri gelir, silinir
            BrandKitB.addPalette("Test ğ", e1)
            if (BrandKitB.kit.palettes.none { it.name == "Test ğ" && it.colors == e1 }) error("marka kitine eklenmedi")
            // The palette must survive a `toJson`/`fromJson` round trip of the kit with the same
            // colours.
            val back = BrandKitBData.fromJson(BrandKitB.kit.toJson()).palettes.first { it.name == "Test ğ" }
            if (back.colors != e1) error("marka kiti JSON")
            // The test palette is removed so the user's kit is left as it was.
            BrandKitB.removePalette("Test ğ")
            e1.joinToString(" ") { "#%06X".format(it and 0xFFFFFF) }
        }

        // ── Marka şablonu ──
        check("marka şablonu: seçili öğeler kilitli, şablondan proje, kilitli öğe düzenlenemez / açılamaz, diğerleri serbest") {
            // Checks brand templates: the selected elements become brand-locked in the template
            // and its projects, the locks resist every unlock path, and other elements stay
            // editable.
            val p = blankProject()
            val (path, w, h) = store.importImage(photo, p.id)!!
            val logo = ImageEl(path, 150f, 150f, w.toFloat(), h.toFloat())
            val title = TextEl("Başlık ğüş", 500f, 600f, 60f, 0xFF000000.toInt())
            p.frames[0].layers[0].add(logo); p.frames[0].layers[0].add(title)
            store.save(p)
            // seçimi kilitli öğe olarak şablona kaydet
            val ed = EditorState(p, store); ed.selectOnly(logo)
            // Only the selected logo id is passed, so only the logo should carry a brand lock.
            val tpl = ed.saveAsBrandTemplate("Kurumsal şablon ğ", ed.selectionIds) ?: error("şablon kaydedilmedi")
            if (!BrandTemplates.isTemplate(tpl) || tpl.id == p.id || BrandTemplates.list(store).none { it.id == tpl.id }) error("şablon listesi")
            // Saving a template must not lock the element in the source project.
            if (BrandLocks.isBrandLocked(logo)) error("kaynak projede kilit oluştu")
            // şablondan proje: kilitler yeni öğelere geçer
            val fresh = BrandTemplates.create(store, tpl, "Yeni iş") ?: error("şablondan proje")
            if (BrandTemplates.isTemplate(fresh) || fresh.id == tpl.id) error("şablon işareti kaldı")
            val freshLogo = fresh.frames[0].layers[0].filterIsInstance<ImageEl>().first()
            val freshTitle = fresh.frames[0].layers[0].filterIsInstance<TextEl>().first()
            // In the new project the logo is both locked and brand-locked, while the title stays
            // free.
            if (!freshLogo.locked || !BrandLocks.isBrandLocked(freshLogo) || freshTitle.locked) error("kilit durumu")
            // The image must be copied to a new path for the new project.
            if (freshLogo.path == path || !File(freshLogo.path).isFile) error("dosya kopyalanmadı")
            // kilitli öğe: açma aracı etkisiz, düzenleme kapalı
            val fe = EditorState(fresh, store)
            // `unlockElement` must return false and leave the brand lock in place.
            if (fe.unlockElement(0, freshLogo) || !freshLogo.locked) error("marka kilidi açıldı")
            fe.unlockAll()
            if (!freshLogo.locked) error("Tüm kilitleri aç marka kilidini açtı")
            fe.setPhotoEdit(freshLogo, PhotoEdit(brightness = 0.5f))
            // Photo edits on a brand-locked element are ignored.
            if (PhotoEdits.of(freshLogo) != null) error("kilitli öğe düzenlendi")
            // kilitli öğe kendi konumunda bulunur
            val hit = fe.lockedAt(freshLogo.x, freshLogo.y, 4f)
            // `lockedAt` searches with a 4-unit radius, and the instance found must be the same
            // logo object.
            if (hit?.second !== freshLogo) error("kilitli öğe bulunamadı")
            // serbest metin: düzenlenebilir
            fe.selectOnly(freshTitle)
            fe.editBubble("font") { FontLib.setFont(it, "lib:poppins", null) }
            // Edits through `editBubble` on the selected free title must still apply.
            if (freshTitle.fontId != "lib:poppins") error("serbest öğe düzenlenemedi")
            // JSON: kilitler yazılır ve geri gelir
            val j = Json.toJson(fresh).toString()
            // Both the brand lock (`blk`) and the ordinary lock (`lk`) must be written as true.
            if (!j.contains("\"blk\":true") || !j.contains("\"lk\":true")) error("JSON kilitleri")
            val back = Json.fromJson(JSONObject(j))
            if (!BrandLocks.isBrandLocked(back.frames[0].layers[0].filterIsInstance<ImageEl>().first())) error("gidiş-dönüş")
            // şablonun kendisinde kilit açılabilir
            val tplLogo = tpl.frames[0].layers[0].filterIsInstance<ImageEl>().first()
            // Inside the template project itself the lock can be removed.
            if (!EditorState(tpl, store).unlockElement(0, tplLogo) || tplLogo.locked) error("şablonda kilit açılmadı")
            for (x in listOf(p, fresh, tpl)) store.delete(x, false)
            return@check "şablon + proje, 1 marka kilidi"
        }

        // ── Geri uyum ──
        check("JSON: bilinmeyen alanlar korunur, Dalga B alanları yalnızca varken yazılır") {
            // Checks that the optional fields appear only when set, and that fields this code does
            // not know survive a load and save.
            val p = blankProject()
            p.frames[0].layers[0].add(ImageEl(photo.absolutePath, 10f, 10f, 10f, 10f))
            p.frames[0].layers[0].add(TextEl("a", 1f, 1f, 20f, 0xFF000000.toInt()))
            val v1 = Json.toJson(p).toString()
            // A default image and text must not emit `pe`, `ff`, or `blk`.
            if (v1.contains("\"pe\"") || v1.contains("\"ff\"") || v1.contains("\"blk\"")) error("varsayılanda yeni alan yazıldı")
            // bir "gelecek sürümden" gelen proje taklidi: bilinmeyen alanlar
            val mixed = JSONObject(v1)
            val layers = mixed.getJSONArray("frames").getJSONObject(0).getJSONArray("layers").getJSONArray(0)
            // Unknown keys are injected both at element level and inside the nested `pe` object.
            layers.getJSONObject(0).put("pe", JSONObject().put("br", 0.3).put("gelecek", 1)).put("yeniAlan", "x")
            layers.getJSONObject(1).put("ff", "lib:gelecek").put("yeniAlan2", 5)
            val kept = Json.toJson(Json.fromJson(mixed)).toString()
            if (!kept.contains("\"gelecek\":1") || !kept.contains("\"yeniAlan\":\"x\"") ||
                !kept.contains("lib:gelecek") || !kept.contains("\"yeniAlan2\":5")) error("korunmadı: $kept")
            return@check "korunuyor"
        }

        // ── MCP ──
        check("mcp: list_fonts, set_font, apply_filter, set_photo_adjust, extract_palette, list_versions, restore_version") {
            // Drives seven MCP tools through the `call` helper against a saved project, then
            // reloads from the store to confirm that the tools persisted their changes.
            val p = blankProject()
            val (path, w, h) = store.importImage(photo, p.id)!!
            val img = ImageEl(path, 500f, 500f, w.toFloat(), h.toFloat())
            val title = TextEl("MCP ğüş", 500f, 800f, 50f, 0xFF000000.toInt())
            p.frames[0].layers[0].add(img); p.frames[0].layers[0].add(title)
            store.save(p); History.flush()
            // A unique session name per run; setting `projectId` binds the tools to this project.
            val s = McpServer.session("canvab-" + System.nanoTime())
            s.projectId = p.id
            // list_fonts
            val lf = call(s, "list_fonts", JSONObject())
            if (lf.getJSONArray("library").length() < 20) error("list_fonts")
            // set_font (ada göre)
            call(s, "set_font", JSONObject().put("elements", title.id).put("font", "Lobster"))
            // apply_filter
            call(s, "apply_filter", JSONObject().put("element", img.id).put("filter", "felt").put("intensity", 0.7))
            // set_photo_adjust, yarısı kadar kırpma dahil
            call(s, "set_photo_adjust", JSONObject().put("element", img.id).put("brightness", 0.2)
                .put("crop", JSONArray(listOf(0.0, 0.0, 0.5, 1.0))))
            // Reloading from the store verifies that the tool changes were saved, not just held in
            // memory.
            val q = store.load(p.id)!!
            val ie = q.frames[0].layers[0].filterIsInstance<ImageEl>().first()
            val te = q.frames[0].layers[0].filterIsInstance<TextEl>().first()
            val a = PhotoEdits.of(ie) ?: error("pe yazılmadı")
            if (a.filter != "felt" || abs(a.intensity - 0.7f) >= 0.01f || abs(a.brightness - 0.2f) >= 0.01f || a.cr != 0.5f) error("foto: ${a.toJson()}")
            if (te.fontId != "lib:lobster") error("set_font ${te.fontId}")
            // extract_palette
            val copy = File(AppDirs.data, "canvab-foto.png").also { photo.copyTo(it, overwrite = true) }
            val pal = call(s, "extract_palette", JSONObject().put("path", copy.absolutePath).put("k", 4))
            val colors = pal.getJSONArray("colors")
            // With k = 4, between 2 and 4 colours are accepted.
            if (colors.length() !in 2..4) error("extract_palette")
            // list_versions + restore_version: en eski sürüme dönünce foto ayarı kalkar
            History.flush()
            val vers = call(s, "list_versions", JSONObject()).getJSONArray("versions")
            if (vers.length() < 2) error("list_versions ${vers.length()}")
            // Restores the last listed version, which must be the one without photo edits.
            call(s, "restore_version", JSONObject().put("ts", vers.getJSONObject(vers.length() - 1).getLong("ts")))
            val back = store.load(p.id)!!.frames[0].layers[0].filterIsInstance<ImageEl>().first()
            if (PhotoEdits.of(back) != null) error("restore_version")
            // The project and its history are removed so repeated runs do not accumulate versions.
            store.delete(p, false); History.drop("p", p.id)
            "7 araç; sürüm ${vers.length()}"
        }

        // ── Metinler ──
        check("metinler: Dalga B tablosu beş dilde eksiksiz, yer tutucular eşleşiyor, hazır adlar çevrili") {
            // Each row holds a key followed by four translations, and the keys must be unique.
            val rows = canvaBRows
            if (rows.map { it[0] }.toSet().size != rows.size) error("yinelenen anahtar")
            // Matches format tokens such as `%s` or `%.1f`; only their count is compared, not
            // their order.
            val ph = Regex("%[a-z.0-9]+")
            for (r in rows) {
                if (r.size != 5 || r.any { it.isBlank() }) error("eksik: ${r[0]}")
                val n = ph.findAll(r[0]).count()
                // Every translation must carry as many tokens as the key.
                for (i in 1..4) if (ph.findAll(r[i]).count() != n) error("yer tutucu: ${r[0]} / ${r[i]}")
            }
            // hazır palet adları da çevrili
            for (k in Palettes.presetKeys) {
                // Each preset palette key must appear in the English, German, French, and Spanish
                // tables.
                if (listOf(CanvaBEn, CanvaBDe, CanvaBFr, CanvaBEs).any { k !in it }) error("çevirisiz palet: $k")
            }
            "${rows.size} satır × 5 dil"
        }
    }

    // ── Yardımcılar ──

    private fun blankProject(): Project = Templates.create(
        TemplateKind.BLANK, "Dalga B ğüşıöç",
        Aspect.SQUARE, 12, -1, null,
    )

    /** Dört renk bloğu ve altta soldan sağa gri geçiş içeren deneme görseli;
     *  fotoğraf ve palet denetimleri bunun üzerinden yapılır. */
    private fun makePhoto(dir: File, name: String, w: Int = 240, h: Int = 160): File {
        // `ARGB_8888` gives a fully opaque drawing surface for the colour blocks.
        val img = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(img)
        val p = Paint()
        val cols = listOf(0xFFD94F3D.toInt(), 0xFF3D8FD9.toInt(), 0xFF5FBF5A.toInt(), 0xFFF2C14E.toInt())
        cols.forEachIndexed { i, col ->
            p.color = col
            // `i % 2` picks the column and `i / 2` the row. Each block is w/2 wide and 0.4·h tall,
            // so at 240×160: red (0–120, 0–64), blue (120–240, 0–64), green (0–120, 64–128),
            // yellow (120–240, 64–128).
            c.drawRect(RectF(i % 2 * w / 2f, i / 2 * h * 0.4f, (i % 2 + 1) * w / 2f, (i / 2 + 1) * h * 0.4f), p)
        }
        for (x in 0 until w) {
            // The grey level runs from 0 at x = 0 to 255 at x = w − 1, so w must be at least 2.
            val v = x * 255 / (w - 1)
            p.color = Color.rgb(v, v, v)
            // The ramp fills the bottom 20% (y from 128 to 160 at the default size),
            // one-pixel-wide columns.
            c.drawRect(RectF(x.toFloat(), h * 0.8f, x + 1f, h.toFloat()), p)
        }
        // The file is written before being returned, so callers can read or import it immediately.
        return File(dir, name).also { save(img, it) }
    }

    private fun px(b: Bitmap): IntArray {
        val pixels = IntArray(b.width * b.height)
        // Row-major ARGB with stride equal to width, so pixel (x, y) is at index y·width + x.
        b.getPixels(pixels, 0, b.width, 0, 0, b.width, b.height)
        return pixels
    }

    private fun save(b: Bitmap, f: File) {
        // Creates missing parent folders so saving into new subfolders does not fail.
        f.parentFile.mkdirs()
        FileOutputStream(f).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Integer weighted luminance: the weights sum to 10000, so a grey of value v gives exactly v
     * and white gives 255. Division truncates.
     */
    private fun lum(c: Int) = (Color.red(c) * 2126 + Color.green(c) * 7152 + Color.blue(c) * 722) / 10000

    /**
     * The average is taken over every pixel, transparent ones included.
     */
    private fun avgLum(b: Bitmap) = px(b).map { lum(it) }.average()

    private fun call(s: McpSession, name: String, args: JSONObject): JSONObject {
        // `first` throws if no tool has this name, so a missing tool fails the check.
        val t = McpServer.tools.first { it.name == name }
        // Every tool used here must belong to the `"studio"` profile.
        if (McpProfiles.profileOf(name) != "studio") error("$name profili")
        val r = t.run.invoke(s, args)
        // A tool error result becomes a check failure carrying the tool's content.
        if (r.isError) error("$name: ${r.content}")
        // Tools without structured output yield an empty object, so callers can still read it.
        return r.structured ?: JSONObject()
    }

    private fun addEntry(all: ArrayList<History.Entry>, ts: Long, name: String? = null): History.Entry {
        // Every synthetic entry claims 1_000 bytes, which makes the byte-cap arithmetic in the
        // pruning check exact.
        val e = History.Entry(ts, "v-$ts.json.gz", 1_000L, ts.toString(), name, "t", emptyMap())
        // The same instance is returned so tests can check it by containment in pruned lists.
        all.add(e); return e
    }
}
