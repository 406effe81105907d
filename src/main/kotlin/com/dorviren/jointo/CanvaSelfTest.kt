/*
 * Runs a self-test suite over the element library, photo frames, QR insertion, aspect-ratio
 * reframing of projects and films, the template catalog and the element translation tables. `run`
 * hands each numbered section to the caller's `check` callback as a title plus a lambda. Inside
 * each lambda, Boolean `check` calls throw `IllegalStateException` on failure, and the lambda
 * returns a one-line summary on success. Sections build their own projects (via `Templates`,
 * `TemplateCatalog`, `StudioDebug` or `FilmDemo`), drive them through `EditorState` or
 * `FilmEditor`, render with `Renderer` and sample pixels to confirm visible results. Rendered
 * images go to PNG files under `outDir/canva`, and several sections delete the projects or films
 * they saved before returning.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.gfx.Color
import com.dorviren.jointo.gfx.Paint
import com.dorviren.jointo.gfx.Rect
import com.dorviren.jointo.gfx.RectF

import java.io.File
import java.io.FileOutputStream
import java.util.Locale

import kotlin.math.abs

import org.json.JSONObject

/**
 * Canva-benzeri yetenekleri ölçer:
 *
 *  • Öğe kütüphanesi: tüm öğeler çözülüyor mu, paket ≤ 15 MB, beş dilde adları
 *    var mı, çerçeve / ızgara örnekleri yeterli mi, arama ve kategori süzgeci.
 *  • Öğe bırakma: payload → tuvalde ImageEl (her karede, dosya projeye
 *    kopyalanmış); renk boyama gerçek piksele işliyor mu, geri al kaldırıyor mu.
 *  • Fotoğraf çerçevesi: daire maskesiyle kırpma, ızgarada hedef pencere,
 *    sürükleyip bırakmanın pencereye oturması, kalp yolu, JSON'a `frm`
 *    olarak gidip okunması, bilinmeyen alanların korunması.
 *  • QR, yeniden boyutlandırma, film oranı, şablonlar ve metin çevirileri.
 *
 * Her denetim `check` ile adlandırılıp yürütülür; hata `IllegalStateException`
 * ile bildirilir, başarıda kısa bir özet döner. Görseller `outDir/canva`
 * altına yazılır.
 */
object CanvaSelfTest {

    /**
     * Fills a row-major array whose stride equals the width, so pixel (x, y) sits at index y *
     * width + x; a 120×80 bitmap yields 9600 entries.
     */
    private fun pixels(b: Bitmap): IntArray {
        val a = IntArray(b.width * b.height); b.getPixels(a, 0, b.width, 0, 0, b.width, b.height); return a
    }

    /**
     * Creates any missing parent directories before opening the stream; `use` closes the stream
     * even if compress throws.
     */
    private fun save(b: Bitmap, f: File) {
        f.parentFile.mkdirs(); FileOutputStream(f).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Boş şablondan kurulan sınama projesi. */
    private fun blank(aspect: Aspect = Aspect.SQUARE, bg: Int = -1): Project =
        Templates.create(TemplateKind.BLANK, "Canva testi ğüşıöç", aspect, 12, bg, null)

    /**
     * Writes a w×h image (120×80 by default) filled with one opaque color and returns its file;
     * the frame checks use these as photos whose color is easy to spot in rendered pixels.
     */
    private fun solidPng(dir: File, name: String, color: Int, w: Int = 120, h: Int = 80): File {
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(b).drawColor(color)
        val f = File(dir, name); save(b, f); return f
    }

    /**
     * `check` receives a section title and a lambda producing its summary. Inside the lambdas, a
     * `check` call whose first argument is a Boolean does not fit this String-typed parameter, so
     * it resolves to the standard-library `check`. That function throws `IllegalStateException`
     * with the lazily built message, and `error` throws the same exception type.
     */
    fun run(outDir: File, check: (String, () -> String) -> Unit) {
        // Every section writes its PNGs into this one subfolder, created before any section runs.
        val dir = File(outDir, "canva").apply { mkdirs() }

        // ── 1. Öğe kütüphanesi ─────────────────────────────────────────────
        check("öğeler: katalog ≥ 100 öğe, görseller çözülüyor, paket ≤ 15 MB, beş dilde adlar") {
            val items = ElementCatalog.items
            check(items.size >= 100) { "öğe sayısı ${items.size}" }
            // Converting the ids to a set drops repeats, so a set smaller than the list means some
            // id occurs twice.
            check(items.map { it.id }.toSet().size == items.size) { "yinelenen kimlik" }
            val cats = ElementCatalog.cats.map { it.id }.toSet()
            for (e in items) {
                // Each item's category must be one of the declared category ids.
                check(e.cat in cats) { "${e.id}: kategori ${e.cat}" }
                for (l in Lang.entries) {
                    // Every `Lang` entry needs a non-blank name, so adding a language without
                    // names fails here.
                    check(!e.nameIn(l.code).isNullOrBlank()) { "${e.id}: ${l.code} adı yok" }
                }
                // `bitmap` returns null when the image cannot be decoded; each side must then lie
                // between 16 and 1024 px.
                val b = ElementCatalog.bitmap(e.id) ?: error("${e.id}: görsel çözülemedi")
                check(maxOf(b.width, b.height) <= 1024 && minOf(b.width, b.height) >= 16) {
                    "${e.id}: boyut ${b.width}×${b.height}"
                }
                // Sol üst köşe saydam olmalı (alfa < 40).
                check(b.getPixel(0, 0) ushr 24 < 40) { "${e.id}: köşe saydam değil" }
            }
            // The limit is 15 × 1024 × 1024 = 15,728,640 bytes; the message reports whole KB by
            // integer division.
            val bytes = ElementCatalog.totalBytes()
            check(bytes <= 15L * 1024 * 1024) { "paket ${bytes / 1024} KB" }
            // Items with a non-null frame are counted only for the summary string.
            val frames = items.count { it.frame != null }
            check(items.count { it.cat == "frames" } >= 6 && items.count { it.cat == "grids" } >= 4) { "çerçeve/ızgara az" }
            // A grid whose frame is null counts as 0 cells and fails, so every grid needs at least
            // two windows.
            check(items.filter { it.cat == "grids" }.all { (it.frame?.cells?.size ?: 0) >= 2 }) { "ızgara pencereleri" }
            // Arama hem Türkçe hem İngilizce adı bulmalı; kategori süzgeci yalnız o kategoriyi vermeli.
            check(ElementCatalog.filter(null, "yıldız").any { it.id == "star" } &&
                ElementCatalog.filter(null, "STAR").any { it.id == "star" }) { "arama (tr/en)" }
            // An empty query with the `arrows` category must return only arrows, and at least 10
            // of them.
            check(ElementCatalog.filter("arrows", "").all { it.cat == "arrows" } &&
                ElementCatalog.filter("arrows", "").size >= 10) { "kategori süzgeci" }
            "${items.size} öğe, ${cats.size} kategori, $frames çerçeve/ızgara, ${bytes / 1024} KB"
        }

        // ── 2. Öğe bırakma + renk boyama ───────────────────────────────────
        check("öğeler: tuvale bırakma, dosya projeye kopyalanır, boya (tint) marka rengini verir") {
            // -1 is 0xFFFFFFFF as an ARGB int, an opaque white background, so the tinted circle
            // stands out against it.
            val p = blank()
            p.bgColor = -1
            val s = EditorState(p, ProjectStore())
            // `dropPayload` returns false when the drop fails; the element must land centered at
            // the given canvas point (300, 400).
            check(s.dropPayload("el:sh_circle", null, 300f, 400f)) { "bırakma" }
            val e = s.selectedImage ?: error("seçili değil")
            check(abs(e.x - 300f) < .5f && abs(e.y - 400f) < .5f) { "konum ${e.x},${e.y}" }
            // The dropped element's file must be a copy stored with the project, named with the
            // project id as its prefix.
            check(File(e.path).isFile && File(e.path).name.startsWith(p.id)) { "dosya: ${e.path}" }
            // Tüm karelere eklendi (diğer öğeler gibi).
            check(p.frames.all { f -> f.layers[0].any { it is ImageEl && it.path == e.path } }) { "tüm karelerde değil" }
            // An opaque ARGB color with a zero red channel; the rendered center must therefore
            // read blue > 170 and red < 90.
            val brand = 0xFF00A0FF.toInt()
            s.setImageTint(e, brand)
            // `copiesOf` yields the element's copies in other frames, and one `setImageTint` call
            // must reach all of them.
            check(s.copiesOf(e).all { it.tint == brand }) { "kopyalar boyanmadı" }
            // Renders frame 0 at 1000×1000; sampling (300, 400) hits the drop point only when the
            // render size equals the project's canvas size.
            val bmp = Renderer.bitmap(p, 0, 1000, 1000, RenderOpts(false, 0, 0, 0f, false, false, 0f, false, false))
            val mid = bmp.getPixel(300, 400)
            check(Color.blue(mid) > 170 && Color.red(mid) < 90) { "boyalı merkez rengi #%08X".format(mid) }
            save(bmp, File(dir, "tint.png"))
            // One undo must revert the tint on every frame copy, as the next check verifies.
            s.undo()
            check(p.frames.all { f -> f.layers[0].filterIsInstance<ImageEl>().all { it.tint != brand } }) {
                "geri al boyayı kaldırmadı"
            }
            "merkez #%08X".format(mid)
        }

        // ── 3. Fotoğraf çerçevesi ──────────────────────────────────────────
        check("öğeler: fotoğraf çerçevesi maskesi (daire / kalp / ızgara), sürükleyip bırakma ve JSON") {
            // a) Daire çerçeve + eklenen fotoğraf: maske + tek görsel.
            val p = blank()
            val s = EditorState(p, ProjectStore())
            // Red landscape (120×80) and blue portrait (80×120) photos; their distinct colors let
            // pixel samples tell the windows apart.
            val red = solidPng(dir, "kirmizi.png", 0xFFFF0000.toInt())
            val blue = solidPng(dir, "mavi.png", 0xFF0000FF.toInt(), 80, 120)
            // Adds the circular frame at the canvas center and leaves it selected, which the next
            // line relies on.
            check(s.addCatalogElement("fr_circle", 500f, 500f)) { "çerçeve eklenmedi" }
            val fr = s.selectedImage!!
            // Setting the size directly makes the frame box span 200..800 on both axes around
            // (500, 500).
            fr.w = 600f; fr.h = 600f
            // With a frame selected, `addImage` fills the frame's first window instead of adding a
            // separate element; the checks below confirm both effects.
            s.addImage(red.absolutePath, 120, 80)
            check(fr.frame!!.photos[0] == red.absolutePath) { "fotoğraf yerleşmedi: ${fr.frame!!.photos}" }
            check(p.frames[0].layers[0].count { it is ImageEl } == 1) { "ayrı görsel eklendi" }
            val bmp = Renderer.bitmap(p, 0, 1000, 1000, RenderOpts(false, 0, 0, 0f, false, false, 0f, false, false))
            save(bmp, File(dir, "frame_circle.png"))
            // The frame's center lies inside the circular window, so it must show the red photo.
            val mid = bmp.getPixel(500, 500)
            check(Color.red(mid) > 200 && Color.green(mid) < 60) { "pencere ortası kırmızı değil #%08X".format(mid) }
            // Pencere kutusunun köşesi dairenin dışında kalır: maske orada fotoğrafı kesmeli.
            val r = ElementArt.cellRect(fr.frame!!, 0, RectF(-300f, -300f, 300f, 300f))
            // `cellRect` gives window 0 relative to a box centered on the origin. Adding 500 moves
            // it to the frame's center, and +6 steps 6 px inside the window box's top-left corner.
            // That point lies outside the circle, so seeing red there means the mask did not clip
            // the photo.
            val cx = (500 + r.left + 6).toInt(); val cy = (500 + r.top + 6).toInt()
            val corner = bmp.getPixel(cx, cy)
            // Only pure red fails here; the frame art or the background may show any other color
            // at that spot.
            check(!(Color.red(corner) > 200 && Color.green(corner) < 60 && Color.blue(corner) < 60)) {
                "maske dışı kırmızı #%08X @ $cx,$cy".format(corner)
            }

            // b) İki pencereli yatay ızgara: fotoğraf yalnız hedef pencereye oturur.
            val q = blank(Aspect.LANDSCAPE); val qs = EditorState(q, ProjectStore())
            // A horizontal two-window grid placed at the center of the landscape canvas and left
            // selected.
            qs.addCatalogElement("gr_2h", 640f, 360f)
            val grid = qs.selectedImage!!
            // With x = 640 and w = 800, the grid box spans 240..1040 horizontally.
            grid.w = 800f; grid.h = 468.75f
            // r1 is window 1 in canvas coordinates, computed from the grid's box (x ± w/2, y ±
            // h/2) so it matches where the renderer draws.
            val r1 = ElementArt.cellRect(grid.frame!!, 1, RectF(grid.x - grid.w / 2, grid.y - grid.h / 2, grid.x + grid.w / 2, grid.y + grid.h / 2))
            qs.addImage(blue.absolutePath, 80, 120)             // 1. pencerede
            check(grid.frame!!.photos[0] == blue.absolutePath) { "ızgara 1. pencere" }
            // Clearing the selection makes the next `addImage` create a free element rather than
            // fill the grid.
            qs.clearAllSelection()
            // Sürükleyip bırak simülasyonu: görseli ikinci pencerenin üstüne koy.
            qs.addImage(red.absolutePath, 120, 80)
            val img = qs.selectedImage!!
            // Moves the free image's center onto window 1 to mimic a drag that ends over that
            // window.
            img.x = r1.centerX(); img.y = r1.centerY()
            qs.dropSelectionIntoFrame()
            check(grid.frame!!.photos[1] == red.absolutePath) { "sürükle-bırak 2. pencere: ${grid.frame!!.photos}" }
            check(q.frames[0].layers[0].none { it is ImageEl && it.frame == null }) { "bırakılan görsel kalktı mı" }
            check(qs.selectedImage === grid) { "seçim çerçeveye geçmedi" }
            val gb = Renderer.bitmap(q, 0, 1280, 720, RenderOpts(false, 0, 0, 0f, false, false, 0f, false, false))
            save(gb, File(dir, "grid_2h.png"))
            // x = 640 − 0.22 × 800 = 464, which is inside the left window, where the blue photo
            // went; the right sample uses r1's center.
            val left = gb.getPixel((grid.x - grid.w * 0.22f).toInt(), grid.y.toInt())
            val right = gb.getPixel(r1.centerX().toInt(), r1.centerY().toInt())
            check(Color.blue(left) > 200 && Color.red(left) < 60) { "sol pencere mavi değil #%08X".format(left) }
            check(Color.red(right) > 200 && Color.blue(right) < 60) { "sağ pencere kırmızı değil #%08X".format(right) }

            // c) Kalp yolu gerçekten kalp (orta içeride, alt köşeler dışarıda).
            val heart = ElementArt.windowPath("heart", RectF(0f, 0f, 100f, 100f))
            // In a 100×100 box, (50, 60) must be inside the heart while both bottom corners, (3,
            // 97) and (97, 97), fall outside.
            check(heart.contains(50f, 60f) && !heart.contains(3f, 97f) && !heart.contains(97f, 97f)) { "kalp yolu" }

            // d) JSON: görsel `frm` olarak gider ve geri okunur; bilinmeyen alanlar düşmez.
            val js = Json.toJson(q)
            // Assumes the grid serializes as the first element of the first layer in frame 0.
            val el = js.getJSONArray("frames").getJSONObject(0).getJSONArray("layers").getJSONArray(0).getJSONObject(0)
            // The element must be tagged as an image (`t` = `i`), carry its frame under `frm` and
            // keep a non-empty source.
            check(el.getString("t") == "i" && el.has("frm") && el.getString("src").isNotEmpty()) { "JSON görsel: $el" }
            // Injects an unknown key into the serialized element before reading it back, to test
            // that unknown fields survive.
            el.put("yeniAlan", 7)
            val back = Json.fromJson(js)
            val g2 = back.frames[0].layers[0].first { it is ImageEl } as ImageEl
            // The photo list must match exactly, including the window order, and both cells must
            // survive.
            check(g2.frame!!.photos == grid.frame!!.photos && g2.frame!!.cells.size == 2) { "frm geri okunmadı" }
            val text = Json.toJson(back).toString()
            // Serializing the reloaded project again must still carry the injected key with its
            // value.
            check(text.contains("\"yeniAlan\":7")) { "bilinmeyen alan silindi" }

            // e) Paket: kopyalama fotoğrafları yeni kimlik altına yeniden adlandırır.
            val store = ProjectStore(); store.save(q)
            // `duplicate` returns null when copying fails.
            val dup = Backup.duplicate(store, q, "kopya") ?: error("kopya yok")
            val ph = (dup.frames[0].layers[0].first { it is ImageEl } as ImageEl).frame!!.photos
            // Every window's photo must be a non-null, existing file whose name starts with the
            // duplicate's id, not the source's.
            check(ph.all { it != null && File(it).isFile && File(it).name.startsWith(dup.id) }) { "paket fotoğrafları: $ph" }
            // Removes both stored projects so repeated runs start clean.
            store.delete(dup); store.delete(q)
            "daire merkez #%08X, köşe #%08X; ızgara sol/sağ dolu".format(mid, corner)
        }

        // ── 4. Karekod (QR) ekleme ─────────────────────────────────────────
        check("öğeler: QR ekle, keçe çerçeveli kod zxing ile geri okunur") {
            // A link with a non-ASCII path and a query string, to exercise encoding in the QR
            // round trip.
            val link = "https://studio.example/ğüşıöç?x=1"
            // Açık, koyu ve saydam boya: koddan geri okunmalı.
            for (c in listOf(0xFFB9A3E3.toInt(), 0xFF6C4DF5.toInt(), 0)) {
                // `qrBitmap` returns null when no code can be produced.
                val b = ElementArt.qrBitmap(link, c) ?: error("QR üretilmedi")
                save(b, File(dir, "qr_%08X.png".format(c)))
                check(QrCode.decode(b) == link) { "çözülmedi (tint #%08X)".format(c) }
            }
            val p = blank(Aspect.PORTRAIT)
            val s = EditorState(p, ProjectStore())
            check(s.addQr("studio.example", 0xFF00C2A8.toInt())) { "addQr" }
            val e = s.selectedImage!!
            val bmp = Renderer.bitmap(p, 0, 720, 1280, RenderOpts(false, 0, 0, 0f, false, false, 0f, false, false))
            save(bmp, File(dir, "qr.png"))
            // Öğeyi 20 px payla kırp: okuyucu kenara yapışık kodu çözemeyebilir.
            val crop = Bitmap.createBitmap(e.w.toInt() + 40, e.h.toInt() + 40, Bitmap.Config.ARGB_8888)
            // The source rect covers the element box plus 20 px on each side, and the destination
            // is exactly the crop's size, so pixels copy at 1:1 apart from integer truncation.
            Canvas(crop).drawBitmap(bmp,
                Rect((e.x - e.w / 2 - 20).toInt(), (e.y - e.h / 2 - 20).toInt(),
                    (e.x + e.w / 2 + 20).toInt(), (e.y + e.h / 2 + 20).toInt()),
                RectF(0f, 0f, crop.width.toFloat(), crop.height.toFloat()), Paint())
            val got = QrCode.decode(crop)
            // `decode` may return null when no code is found, which fails the equality and prints
            // the null.
            check(got == "https://studio.example") { "tuvaldeki QR: $got" }
            // Bağlantı düzeltme.
            check(ElementArt.normalizeLink(" mailto:a@b.c ") == "mailto:a@b.c" &&
                ElementArt.normalizeLink("merhaba dünya") == "merhaba dünya") { "bağlantı düzeltme" }
            "3 renk + tuval (${e.w.toInt()} px) okundu"
        }

        // ── 5. Yeniden boyutlandır: 16:9 → 9:16 ────────────────────────────
        check("yeniden boyutlandır: 16:9 → 9:16, öğeler ve kuklalar çerçevede, göreli konum, yazı sığıyor") {
            // A landscape template with a meadow scene gives puppets and a background to carry
            // through the reframe.
            val p = Templates.create(
                TemplateKind.PITIR, "Yeniden boyut", Aspect.LANDSCAPE, 8, -1, Scene.MEADOW.res)
            // Positions below are fractions of the source canvas, so the relative-position check
            // can compare them after resizing.
            val W = p.width.toFloat(); val H = p.height.toFloat()
            val l = p.frames[0].layers[0]
            // Sol üste yıldız, sağ alta kalp, üste uzun bir başlık.
            val sElA = ElementCatalog.makeImage(p, ElementCatalog.byId("star")!!, W * 0.20f, H * 0.30f, 200f)!!
            val sElB = ElementCatalog.makeImage(p, ElementCatalog.byId("heart")!!, W * 0.85f, H * 0.70f, 200f)!!
            val txt = TextEl("Çok uzun bir başlık: Jointo ile keçe kuklalarını canlandır ğüşıöç",
                W / 2f, H * 0.12f, 64f, 0xFF2B2140.toInt(), bubble = Bubble.SPEECH)
            // The bubble width is set to 90% of the canvas before `resolve`, so the long title
            // wraps wide and stresses the fit check after resizing.
            txt.bw = W * 0.9f; Bubbles.resolve(txt, p)
            // `copyElement` gives each frame its own instance, so editing one frame does not alter
            // another.
            for (f in p.frames) {
                f.layers[0].add(sElA.copyElement())
                f.layers[0].add(sElB.copyElement())
                f.layers[0].add(txt.copyElement())
            }
            // A stroke in frame 0 only, so reframing must also handle elements that are not
            // present in every frame.
            p.frames[0].layers[0].add(Stroke(floatArrayOf(100f, 600f, 300f, 650f, 500f, 600f), 0xFF000000.toInt(), 8f))
            // Kamera izi: yeniden boyutlandırmada orantılanmalı.
            p.tracks.add(Track(-100000, mutableListOf(
                Key(0f, floatArrayOf(100f, -50f, 1.2f, 0f)))))
            // The before image is rendered at half size, 640×360, keeping the 16:9 ratio.
            val before = Renderer.bitmap(p, 0, 640, 360, RenderOpts(false, 0, 0, 0f, false, false, 0f, false, false))
            save(before, File(dir, "reframe_before_16x9.png"))

            val s = EditorState(p, ProjectStore())
            s.resizeTo(Aspect.PORTRAIT)
            check(p.width == 720 && p.height == 1280) { "boyut ${p.width}×${p.height}" }
            // The checks below compare against this region with a 2 px tolerance on every side.
            val reg = Reframe.region(p)
            val tol = 2f
            // Passes when the rect lies inside `reg`, widened by `tol` on each side.
            fun inside(r: RectF, what: String) =
                check(r.left >= reg.left - tol && r.top >= reg.top - tol &&
                    r.right <= reg.right + tol && r.bottom <= reg.bottom + tol) {
                    "$what çerçeve dışında: $r / $reg"
                }
            val els = p.frames[0].layers[0]
            // Serbest görseller (kemiğe bağlı olmayanlar) ve yazı çerçevede.
            val imgs = els.filterIsInstance<ImageEl>().filter { it.bone < 0 }
            imgs.forEach { inside(Bounds.of(it, null, p)!!, "görsel") }
            val tx = els.filterIsInstance<TextEl>().first()
            inside(Bounds.of(tx, null, p)!!, "yazı")
            // Göreli konum korundu: sıra ve dikey oran aynı.
            val star = imgs.first { it.path == sElA.path }
            val heart = imgs.first { it.path == sElB.path }
            // The star started above and left of the heart, and that order must hold on the new
            // canvas.
            check(star.x < heart.x && star.y < heart.y) { "sıra bozuldu" }
            // The vertical fractions must stay within 0.08 of 0.30 and 0.70; horizontal fractions
            // are not compared, since the width shrank.
            check(abs(star.y / p.height - .30f) < .08f && abs(heart.y / p.height - .70f) < .08f) {
                "dikey göreli konum ${star.y / p.height} ${heart.y / p.height}"
            }
            // Each puppet's bounds must fit the new region.
            for (g in p.rig.puppets) {
                inside(Reframe.puppetBounds(p, g)!!, "kukla")
            }
            // The camera key's x scales by the width ratio and y by the height ratio: 100 × 720 /
            // 1280 = 56.25 and −50 × 1280 / 720 ≈ −88.89, while the zoom of 1.2 stays unchanged.
            val cam = p.tracks.first { it.isCamera }.keys[0].v
            check(abs(cam[0] - 56.25f) < .5f && abs(cam[1] - -88.888885f) < .5f && cam[2] == 1.2f) {
                "kamera ${cam.toList()}"
            }
            val after = Renderer.bitmap(p, 0, 360, 640, RenderOpts(false, 0, 0, 0f, false, false, 0f, false, false))
            save(after, File(dir, "reframe_after_9x16.png"))
            // Undo must restore the full 1280×720 canvas in one step.
            s.undo()
            check(p.width == 1280 && p.height == 720) { "geri al boyutu döndürmedi: ${p.width}×${p.height}" }
            "yazı ${Bounds.of(tx, null, p)}, kukla ${p.rig.puppets.size}"
        }

        // ── 6. Tüm oranlar, kopya ve çoğaltma ──────────────────────────────
        check("yeniden boyutlandır: tüm oranlar, dünya / hareket yolu / takip, kopya ve üç oranda çoğaltma") {
            val store = ProjectStore()
            // Kuklalı sahne: 4× dünya + takip + yay biçimli hareket yolu.
            val p = StudioDebug.charScene()
            // Gives the scene a world preset; the multiplier pair from `SceneWorld.mult` must be
            // the same after every reframe.
            p.world = SceneWorld.preset(p.width, p.height, 4f, 1f)
            p.camFollow.add(CamFollow(0, 0f, 1f, 0f, 0f, 0f, false, false, 0f, 40f, 10f))
            // An arc path for puppet 0 from (300, 500) to (900, 500); its end x is checked for
            // proportional scaling.
            p.paths.add(MotionPath(MotionPath.newId(), PathTarget.Puppet(0),
                PathShape(PathKind.ARC).also { it.sx = 300f; it.sy = 500f; it.ex = 900f; it.ey = 500f }))
            // Saved so that `copyAs` and `triple` can store derived projects next to it.
            store.save(p)
            // The baseline multipliers, taken before any target is applied.
            val mult0 = SceneWorld.mult(p)
            for (asp in Reframe.TARGETS) {
                // A JSON round trip gives an independent copy, so each target starts from the
                // untouched source p.
                val q = Json.fromJson(Json.toJson(p))
                Reframe.reframe(q, asp.w, asp.h)
                check(q.width == asp.w && q.height == asp.h) { "${asp.label} boyut" }
                // Dünya kat sayıları aynı kalmalı.
                val m = SceneWorld.mult(q)
                check(abs(m.first - mult0.first) < .01f && abs(m.second - mult0.second) < .01f) {
                    "${asp.label} dünya katı $m"
                }
                // Kukla yeni çerçeveye sığar.
                val reg = Reframe.region(q)
                for (g in q.rig.puppets) {
                    val r = Reframe.puppetBounds(q, g)!!
                    // A puppet may be no taller than the region (+2 px) and must stay within its
                    // left and right edges; only its height is bounded vertically.
                    check(r.height() <= reg.height() + 2f && r.left >= reg.left - 2f && r.right <= reg.right + 2f) {
                        "${asp.label} kukla $r"
                    }
                }
                // Yol ucu genişliğe göre orantılı taşındı.
                val sh = q.paths[0].shape
                // Example: 900 / 1280 ≈ 0.703, so on a 720-wide target the end must land near 506
                // px, within 0.02 of the fraction.
                check(abs(sh.ex / q.width - 900f / p.width) < .02f) { "${asp.label} yol ucu ${sh.ex}" }
                // Her orandan birkaç kare çiziliyor.
                for (i in q.frames.indices step 5)
                    // Renders every fifth frame at width 160 with proportional height (for 9:16,
                    // 160 × 1280 / 720 = 284); only a throw would fail, and each bitmap is
                    // recycled at once.
                    Renderer.bitmap(q, i, 160, 160 * q.height / q.width).recycle()
            }
            // Kopyaya çevir: yeni kimlik, 1:1, kaydediliyor.
            val c = Reframe.copyAs(store, p, Aspect.SQUARE) ?: error("kopya yok")
            // The copy must get a new id, a 1000×1000 canvas, a name ending in "1:1", and it must
            // be loadable from the store.
            check(c.id != p.id && c.width == 1000 && c.height == 1000 && c.name.endsWith("1:1") &&
                store.load(c.id) != null) { "kopya ${c.name}" }
            // Confirms that `copyAs` left the source at its 1280 width.
            check(p.width == 1280) { "özgün değişti" }
            // Çoğalt: kaynağın dışındaki iki oran.
            val three = Reframe.triple(store, p)
            check(three.size == 2 && three.map { Reframe.aspectOf(it.width, it.height) }
                .toSet() == setOf(Aspect.PORTRAIT, Aspect.SQUARE)) {
                "üç oranda: ${three.map { it.width to it.height }}"
            }
            // Deletes both duplicates, the square copy and the source.
            for (x in three + c + p) store.delete(x)
            "${Reframe.TARGETS.size} oran, kopya + 2 çoğaltma"
        }

        // ── 7. Film oranı değişimi ─────────────────────────────────────────
        check("yeniden boyutlandır: film oranı (sahne kopyaları, üst iz ölçeği, geri al)") {
            val store = ProjectStore(); val films = FilmStore()
            // Creates a demo film whose scene projects go into `store`; the undo check below
            // expects it to start at 720×1280.
            val f = FilmDemo.create(store, films, "Oran filmi")
            // A square overlay project with a background of 0, saved so that `overlayRect` and the
            // reframe can load it.
            val ov = Templates.create(TemplateKind.CAT, "üst iz", Aspect.SQUARE, 8, 0, null)
            store.save(ov)
            // The overlay starts at scale 0.45; the check compares the screen area it covers
            // before and after the reframe.
            f.overlays.add(Overlay(ov.id, 0f, 2f, 0f, scale = 0.45f))
            val sc0 = f.overlays[0].scale
            val s = FilmEditor(f, films, false)
            s.edit { Reframe.reframeFilm(store, f, Aspect.LANDSCAPE, true) }
            check(f.width == 1280 && f.height == 720) { "film boyutu" }
            // Tüm sahne projeleri yeni boyutta.
            val scenes = f.shots.filter { it.kind == "scene" }
                .mapNotNull { it.projectId?.let(store::load) }
            // The demo film must hold exactly two scene shots, each loadable and resized to
            // 1280×720.
            check(scenes.size == 2 && scenes.all { it.width == 1280 && it.height == 720 }) {
                "sahneler ${scenes.map { it.width to it.height }}"
            }
            // Üst iz aynı alan payını kapsamalı (ya da ölçeği 1'e dayanmış olmalı).
            val r0 = FilmPlayer.overlayRect(Overlay(ov.id, 0f, 2f, 0f, scale = sc0), ov, 720, 1280)
            val r = FilmPlayer.overlayRect(f.overlays[0], ov, f.width, f.height)
            // Area fraction = rect area / frame area; for example, 0.2 of 921,600 px² would be
            // 184,320 px².
            val fr0 = r0.width() * r0.height() / (720f * 1280f)
            val fr1 = r.width() * r.height() / (f.width.toFloat() * f.height)
            // The fraction may change by less than 8%, or the scale may have been clamped to 1
            // when the ratio could not be kept.
            check(abs(fr1 / fr0 - 1f) < .08f || f.overlays[0].scale == 1f) { "üst iz alan payı $fr0 → $fr1" }
            // The overlay must stay inside the film frame, with 0.5 px of slack on the right and
            // bottom.
            check(r.left >= 0f && r.top >= 0f && r.right <= f.width + .5f && r.bottom <= f.height + .5f) {
                "üst iz dışarıda $r"
            }
            // Read after the reframe only for the summary.
            val sc1 = s.film.overlays[0].scale
            // Undo must return the film to its original portrait size.
            s.undo()
            check(f.width == 720 && f.height == 1280) { "geri al: ${f.width}×${f.height}" }
            // Film kopyası yeni kimlikle kaydediliyor.
            val c = Reframe.copyFilm(store, films, f, Aspect.SQUARE)
            check(c.id != f.id && c.width == 1000 && films.load(c.id) != null) { "film kopyası" }
            // Deletes the copy and the demo film from the film store.
            films.delete(c)
            films.delete(f)
            "sahneler 16:9, üst iz ölçeği ${"%.2f".format(Locale.ROOT, sc0)} → ${"%.2f".format(Locale.ROOT, sc1)}"
        }

        // ── 8. Hazır şablonlar ─────────────────────────────────────────────
        check("şablonlar: ≥ 60 şablon, 8 amaç, beş dil, hepsi kuruluyor ve çiziliyor (yazılar çerçevede)") {
            val catalog = TemplateCatalog.all
            // The catalog must hold at least 60 templates.
            check(catalog.size >= 60) { "şablon sayısı ${catalog.size}" }
            // Tam 8 amaç ve her amaç en az bir şablonda kullanılıyor.
            val ids = TemplateCatalog.purposes.map { it.id }.toSet()
            // Exactly 8 purpose ids, and the set used by the templates must equal it, so no
            // purpose is unused or undeclared.
            check(ids.size == 8 && catalog.map { it.purpose }.toSet() == ids) {
                "amaçlar ${catalog.map { it.purpose }.toSet()}"
            }
            // The catalog must use exactly the square, portrait and landscape aspects.
            check(catalog.map { it.aspect }.toSet() == setOf(Aspect.SQUARE, Aspect.PORTRAIT, Aspect.LANDSCAPE)) { "oranlar" }
            // Every template's duration must lie within 3–15 s inclusive.
            check(catalog.all { it.dur in 3f..15f }) { "süre 3–15 sn" }
            // Her şablon: beş dilde ad/açıklama, doğru boyut ve süre, beklenen kukla
            // ve öğe sayısı, yazılar ve kukla merkezleri tuvalde; önizlemesi çiziliyor.
            val sheet = ArrayList<Bitmap>()
            for (t in catalog) {
                for (l in Lang.entries) {
                    check(!t.nameIn(l.code).isNullOrBlank() && !t.descIn(l.code).isNullOrBlank()) { "${t.id}: ${l.code}" }
                }
                // A preview build in Turkish; the counts below come from the recipe body, not from
                // the built project.
                val p = TemplateCatalog.build(t, preview = true, lang = "tr")
                check(p.width == t.aspect.w && p.height == t.aspect.h) { "${t.id}: boyut" }
                // Frame count times frame time must match the declared duration to within 0.2 s.
                check(abs(p.totalSeconds - t.dur) < .2f) { "${t.id}: süre ${p.totalSeconds}" }
                // `!!` throws NullPointerException, not IllegalStateException, when a body has no
                // `items` array.
                val items = t.body.optJSONArray("items")!!
                // Items typed `puppet` or `char` must each produce one puppet.
                val wantP = (0 until items.length()).count { items.getJSONObject(it).optString("t") in setOf("puppet", "char") }
                check(p.rig.puppets.size == wantP) { "${t.id}: kukla ${p.rig.puppets.size}/$wantP" }
                // Uses the last frame with all layers merged, where items that animate in are
                // expected to be present.
                val els = p.frames.last().layers.flatten()
                // Items typed `el`, `logo` or `text` must each yield one free image (bone < 0) or
                // one text element.
                val wantEl = (0 until items.length()).count { items.getJSONObject(it).optString("t") in setOf("el", "logo", "text") }
                check(els.count { (it is ImageEl && it.bone < 0) || it is TextEl } == wantEl) {
                    "${t.id}: öğe ${els.count { (it is ImageEl && it.bone < 0) || it is TextEl }}/$wantEl"
                }
                // Yazılar çerçevede (son kare).
                val reg = RectF(0f, 0f, p.width.toFloat(), p.height.toFloat())
                for (e in els.filterIsInstance<TextEl>()) {
                    val r = Bounds.of(e, null, p)!!
                    check(r.left >= reg.left - 4 && r.right <= reg.right + 4 &&
                        r.top >= reg.top - 4 && r.bottom <= reg.bottom + 4) {
                        "${t.id}: yazı taşıyor '${e.text}' $r"
                    }
                }
                // Kukla gövde merkezi tuvalin içinde.
                for (g in p.rig.puppets) {
                    val r = Reframe.puppetBounds(p, g)!!
                    // Only the puppet's center must lie on the canvas, since limbs may reach past
                    // the edge.
                    check(r.centerX() in 0f..p.width.toFloat() && r.centerY() in 0f..p.height.toFloat()) {
                        "${t.id}: kukla dışarıda $r"
                    }
                }
                // For a portrait 720×1280 template the thumbnail is 180×320, which fits the 330 px
                // cell with its 5 px margin.
                val tw = 180; val th = tw * p.height / p.width
                sheet += Renderer.bitmap(p, p.frames.size - 1, tw, th)
                // A second, smaller render that is recycled at once; it only checks that small
                // sizes draw without throwing.
                Renderer.bitmap(p, p.frames.size - 1, 90, 90 * p.height / p.width).recycle()
            }
            // Önizleme ızgarası: tüm şablonların küçük resimleri.
            val cols = 10; val cw = 190; val ch = 330
            // Ceiling division: for example, 61 thumbnails in 10 columns gives 7 rows.
            val rows = (sheet.size + cols - 1) / cols
            // Ten 190 px columns make the sheet 1900 px wide; the height grows by 330 px per row.
            val out = Bitmap.createBitmap(cols * cw, rows * ch, Bitmap.Config.ARGB_8888)
            val c = Canvas(out); c.drawColor(0xFFE8E6F0.toInt())
            // Thumbnail i goes to column i % 10 and row i / 10, offset 5 px into its cell at its
            // own size.
            sheet.forEachIndexed { i, b ->
                c.drawBitmap(b, null, RectF(i % cols * cw + 5f, i / cols * ch + 5f,
                    i % cols * cw + 5f + b.width, i / cols * ch + 5f + b.height), Paint(2))
            }
            // Writes the contact sheet of all template previews.
            save(out, File(dir, "templates.png"))
            "${catalog.size} şablon (${catalog.map { it.recipe }.toSet().size} tarif)"
        }

        // ── 9. Şablon süzgeçleri ───────────────────────────────────────────
        check("şablonlar: süzgeçler (amaç, oran, süre, arama), kategori kartları, ana sayfa araması, kayıtlı kurulum") {
            val catalog = TemplateCatalog.all
            // Her amaç süzgeci dolu ve yalnız kendi amacını içeriyor.
            for (pu in TemplateCatalog.purposes) {
                // The first positional field of `TemplateFilter` is the purpose; each filter must
                // be non-empty and contain only that purpose.
                val l = TemplateCatalog.filter(TemplateFilter(pu.id))
                check(l.isNotEmpty() && l.all { it.purpose == pu.id }) { "amaç ${pu.id}" }
            }
            // Oran süzgeçleri yalnız o oranı verir; süre kovaları tüm kataloğu paylaştırır.
            for (a in catalog.map { it.aspect }.distinct()) {
                // Each aspect used in the catalog must match at least 15 templates, and only ones
                // with that aspect.
                val l = TemplateCatalog.filter(TemplateFilter(aspect = a))
                check(l.size >= 15 && l.all { it.aspect == a }) { "oran ${a.label}" }
            }
            // The bucket sizes must add up to the catalog size, which is what happens when every
            // template falls into exactly one duration bucket.
            val n = DurBucket.entries.sumOf { TemplateCatalog.filter(TemplateFilter(dur = it)).size }
            check(n == catalog.size) { "süre kovaları $n / ${catalog.size}" }
            // Arama: aksansız Türkçe ve İngilizce.
            check(TemplateCatalog.filter(TemplateFilter(query = "dogum gunu")).any { it.recipe == "bday_party" }) {
                "arama (aksansız)"
            }
            // The English name must also find the same recipe, as the unaccented Turkish query
            // does above.
            check(TemplateCatalog.filter(TemplateFilter(query = "birthday")).any { it.recipe == "bday_party" }) {
                "arama (İngilizce)"
            }
            // Süzgeçler birleşiyor (AND): sosyal + dikey + 5–10 sn.
            val combo = TemplateCatalog.filter(TemplateFilter("social", Aspect.PORTRAIT, DurBucket.MID))
            // Passes vacuously if the combination is empty; its size appears only in the summary.
            check(combo.all { it.purpose == "social" && it.aspect == Aspect.PORTRAIT && it.dur > 5f && it.dur <= 10f }) {
                "birleşik süzgeç"
            }
            // Oranı olan her kategori kartı dolu bir liste vermeli.
            for (cat in DesignCategory.entries.filter { it.aspects.isNotEmpty() }) {
                // Only a category's first aspect is tried.
                val f = TemplateFilter(aspect = cat.aspects.first())
                check(TemplateCatalog.filter(f).isNotEmpty()) { "kategori ${cat.name} boş" }
            }
            // Ana sayfa aramasında şablon satırı çıkıyor ve var olan bir şablona bağlanıyor.
            val hits = HomeSearch.search("logo", emptyList(), emptyList())
            // Template hits carry a `cat:` prefix, and stripping it must give an id that `byId`
            // resolves.
            check(hits.any {
                it.kind == HomeSearch.Kind.TEMPLATE && it.id.startsWith("cat:") &&
                    TemplateCatalog.byId(it.id.removePrefix("cat:")) != null
            }) { "ana sayfa araması" }
            // Şablondan kurulan projenin öğe dosyaları proje kimliğiyle adlanmış.
            val t = TemplateCatalog.byId("bday_party@9:16") ?: error("bday_party@9:16 yok")
            // A non-preview build writes element files; the project is deleted at the end of the
            // section.
            val p = TemplateCatalog.build(t)
            val imgs = p.frames[0].layers.flatten().filterIsInstance<ImageEl>().filter { it.bone < 0 }
            // Every free image file must be named with the new project id as its prefix.
            check(imgs.isNotEmpty() && imgs.all { File(it.path).name.startsWith(p.id) }) { "öğe dosyaları" }
            // A JSON round trip must keep the frame count and the effect count.
            val q = Json.fromJson(Json.toJson(p))
            check(q.frames.size == p.frames.size && q.fx.size == p.fx.size) { "JSON" }
            // Metinler istenen dilde (İngilizce).
            val en = TemplateCatalog.build(t, preview = true, lang = "en")
            // The English build must contain the recipe's English greeting text.
            check(en.frames[0].layers.flatten().filterIsInstance<TextEl>().any { it.text == "Happy birthday!" }) {
                "İngilizce metin"
            }
            // Uzak katalog: tanıdık tarifi tazeler, yenisini ekler, desteklenmeyen sürümü yoksayar.
            val remote = TemplateCatalog.parse(JSONObject("""{"purposes":[],"recipes":[
                {"id":"bday_party","v":1,"purpose":"celebrate","aspects":["1:1"],"dur":4,"n":{"tr":"Uzak"},"d":{"tr":"x"},"items":[]},
                {"id":"uzak_yeni","v":1,"purpose":"promo","aspects":["16:9"],"dur":3,"n":{"tr":"Yeni"},"d":{"tr":"x"},"items":[{"t":"bilinmeyen"}]},
                {"id":"gelecek","v":99,"purpose":"promo","aspects":["16:9"],"dur":3,"n":{"tr":"G"},"d":{"tr":"x"},"items":[]}]}"""), true)
            // Merges the remote recipes into the bundled data: a known id replaces the bundled
            // version, an unknown id is added, and v 99 is dropped.
            val merged = TemplateCatalog.merge(TemplateCatalog.data, remote)
            // The refreshed recipe now lists only 1:1, so its template id ends in @1:1 and takes
            // the remote label.
            val bday = merged.templates.first { it.id == "bday_party@1:1" }
            check(bday.label == "Uzak" &&
                merged.templates.any { it.id == "uzak_yeni@16:9" } &&
                merged.templates.none { it.recipe == "gelecek" }) { "birleşme" }
            // Bilinmeyen öğe türü içeren tarif de kurulabiliyor.
            val uzak = merged.templates.first { it.id == "uzak_yeni@16:9" }
            // Building a recipe with an unknown item type must not throw; no result is checked.
            TemplateCatalog.build(uzak, preview = true)
            // Removes the project built from `bday_party@9:16`.
            ProjectStore().delete(p)
            "amaç/oran/süre/arama tamam; ${combo.size} sosyal-dikey-orta"
        }

        // ── 10. Diller ─────────────────────────────────────────────────────
        check("öğeler / şablonlar / yeniden boyutlandırma metinleri 4 dilde") {
            // English keys define the expected set; each other table must match it exactly, with
            // no missing or extra keys.
            val ids = ElementsEn.keys
            for ((kod, t) in listOf("de" to ElementsDe, "fr" to ElementsFr, "es" to ElementsEs)) {
                // A key that is missing or has a blank value counts as a gap.
                val eksik = ids.filter { t[it].isNullOrBlank() }
                check(eksik.isEmpty()) { "$kod eksik: $eksik" }
                check(t.keys == ids) { "$kod fazladan: ${t.keys - ids}" }
                // Biçim belirteçlerinin sayısı anahtarla aynı olmalı.
                for (k in ids) {
                    // Counts `%` specifiers such as %d, %s or %.1f in the key and in its
                    // translation; the counts must agree, or formatting would break.
                    check(Regex("%[a-z.0-9]+").findAll(k).count() == Regex("%[a-z.0-9]+").findAll(t[k]!!).count()) {
                        "$kod biçim: $k"
                    }
                }
            }
            // Applies the same specifier check to the English table itself.
            for (k in ids) {
                check(Regex("%[a-z.0-9]+").findAll(k).count() == Regex("%[a-z.0-9]+").findAll(ElementsEn[k]!!).count()) {
                    "en biçim: $k"
                }
            }
            "${ids.size} metin × 4 dil"
        }
    }
}
