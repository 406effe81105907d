/*
 * Runs self-checks on speech-bubble text elements: each named block passed to the caller's check
 * callback builds a small project or editor state and asserts on the results. The blocks drive
 * bubble layout, rendering, editor gestures, JSON round trips and text measurement. Each block
 * returns a one-line summary string. The Boolean check calls inside the blocks resolve to Kotlin's
 * check, which throws IllegalStateException with the lazy message. Shared helpers render a project
 * to an opaque bitmap, find the box of red ink pixels, mask non-white pixels and compare two masks
 * by intersection over union.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.gfx.Color
import com.dorviren.jointo.gfx.RectF
import com.dorviren.jointo.gfx.TextBlock
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import org.json.JSONObject

/**
 * Konuşma balonu özelliğinin davranış ve biçim sınamaları: yerleşim ve sığdırma,
 * hizalama, tutamaçlar, düzenleme, geometri, eski projelerin taşınması, JSON
 * uyumluluğu, metin ölçümü, çeviriler ve örnek sahnenin çizimi.
 */
object BubbleSelfTest {

    /**
     * Opaque pure red in ARGB; isInkColor accepts it, so text drawn in this colour can be located
     * in rendered bitmaps.
     */
    private val ink = 0xFFFF0000.toInt()

    /**
     * Renders frame 0 at the project size by default; transparent = false draws the background, so
     * untouched pixels keep the project background colour rather than zero alpha.
     */
    private fun render(p: Project, w: Int = p.width, h: Int = p.height) =
        Renderer.bitmap(p, 0, w, h, RenderOpts(transparent = false))

    private fun pixels(b: Bitmap): IntArray {
        // Row-major copy with stride equal to the width, so pixel (x, y) sits at index y * width +
        // x.
        val px = IntArray(b.width * b.height)
        b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
        return px
    }

    /** Kırmızı mürekkep rengine yakın, yeterince opak piksel mi. */
    private fun isInkColor(c: Int): Boolean =
        Color.red(c) > 160 && Color.green(c) < 110 && Color.blue(c) < 110 && Color.alpha(c) > 100

    /** Mürekkebin sınırlayıcı kutusu (sol, üst, sağ, alt); mürekkep yoksa null. */
    private fun inkBox(b: Bitmap, pred: (Int) -> Boolean = ::isInkColor): FloatArray? {
        // Sentinels start outside any real pixel range; r stays -1 only when no pixel matches.
        val px = pixels(b)
        var l = Int.MAX_VALUE
        var t = Int.MAX_VALUE
        var r = -1
        var bt = -1
        for (y in 0 until b.height) {
            for (x in 0 until b.width) {
                if (pred(px[y * b.width + x])) {
                    l = minOf(l, x); t = minOf(t, y); r = maxOf(r, x); bt = maxOf(bt, y)
                }
            }
        }
        // Right and bottom are exclusive: a single ink pixel at (3, 5) gives [3, 5, 4, 6].
        return if (r < 0) null else floatArrayOf(l.toFloat(), t.toFloat(), r + 1f, bt + 1f)
    }

    /** Beyaza yakın olmayan piksellerin maskesi. */
    private fun mask(b: Bitmap): BooleanArray {
        // A pixel counts as marked if any channel is below 235, so the white background used by
        // single drops out while strokes, fills and text stay in.
        val px = pixels(b)
        return BooleanArray(px.size) {
            val c = px[it]
            Color.red(c) < 235 || Color.green(c) < 235 || Color.blue(c) < 235
        }
    }

    /** Kesişim / birleşim oranı; iki maske de boşsa 1. */
    private fun iou(a: BooleanArray, b: BooleanArray): Float {
        // Walks a's indices only, so both masks must come from bitmaps of the same size.
        var inter = 0; var union = 0
        for (i in a.indices) {
            if (a[i] && b[i]) inter++
            if (a[i] || b[i]) union++
        }
        // Empty union means both masks are blank; that counts as a perfect match instead of
        // dividing by zero.
        return if (union == 0) 1f else inter.toFloat() / union
    }

    /**
     * A project of the given size, white by default, with the element added to layer 0 of frame 0;
     * the helpers rely on that white background.
     */
    private fun single(e: TextEl, w: Int = 1000, h: Int = 1000, bg: Int = 0xFFFFFFFF.toInt()): Project =
        Project("bt", "bt", w, h, 8, "GIF", bg, null).also { it.frames[0].layers[0].add(e) }

    /**
     * Places the element at 500, 500 on a 1000-pixel canvas, so layout rectangles, which are
     * relative to the element, map to canvas pixels by adding 500.
     */
    private fun sample(shape: Bubble, text: String, w: Float, h: Float, size: Float = 40f): TextEl =
        Bubbles.create(500f, 500f, 1f, ink, TextFont.ROUND, shape).also {
            it.text = text; it.bw = w; it.bh = h; it.size = size
        }

    /**
     * The callback gets a test name and a lambda returning a summary; the lambda signals failure
     * by throwing.
     */
    fun run(outDir: File, check: (String, () -> String) -> Unit) {
        // The bubbles subdirectory receives the PNGs written by the legacy-migration and demo
        // checks.
        val dir = File(outDir, "bubbles"); dir.mkdirs()

        // ---- Metin büyük kutuda büyür, taşmada küçülür ----------------------
        check("balon: sığdır kipinde yazı küçülür, kutuya sığar ve büyür") {
            // Uzun metin küçük kutuya sığdırılıyor.
            val e = sample(Bubble.SPEECH,
                "Bu uzun cümle küçük bir balona sığmak zorunda kalıyor, yazı küçülmeli.",
                300f, 140f, 60f).apply { fit = TextFit.SHRINK; fitMin = 8f; fitMax = 60f }
            // 60 px text in a 300 × 140 box with SHRINK is expected to come out below 60 px and
            // without the overflow flag.
            val l = Bubbles.layout(e)
            check(l.fontSize < 60f && !l.overflow) { "küçülmedi: ${l.fontSize}" }
            // İçerik içeri sığıyor mu.
            check(l.block.height <= l.inner.height() + 0.5f &&
                l.block.longestLine <= l.inner.width() + 0.5f) {
                "taşıyor: ${l.block.height} > ${l.inner.height()} / ${l.block.longestLine} > ${l.inner.width()}"
            }
            // Uygulanmış boyut çizimde de aynı sonucu vermeli.
            val el = sample(Bubble.NONE, e.text, 300f, 140f, 60f).apply { fit = TextFit.SHRINK; fitMin = 8f; fitMax = 60f }
            // The same text and fit but with shape NONE is rendered, so the only red pixels come
            // from the text.
            val box = inkBox(render(single(el))) ?: throw IllegalStateException("yazı çizilmedi")
            // A 300 × 140 box centred on 500, 500 spans 350..650 and 430..570; each bound gets one
            // pixel of slack.
            check(box[0] >= 349f && box[2] <= 651f && box[1] >= 429f && box[3] <= 571f) {
                "mürekkep kutu dışında: ${box.toList()}"
            }
            // Büyüme: kısa metin büyük kutuda büyür.
            val big = sample(Bubble.SPEECH, "Selam", 600f, 300f, 20f).apply {
                // fitMin keeps whatever create assigned; the short word in a 600 × 300 box must
                // grow past its 20 px start but not beyond 90.
                fit = TextFit.SHRINK; fitMax = 90f
            }
            val lb = Bubbles.layout(big)
            check(lb.fontSize > 20f && lb.fontSize <= 90f) { "büyümedi: ${lb.fontSize}" }
            // Çözülmüş boyut öğeye yazılır.
            Bubbles.resolve(e)
            // Exact float equality: resolve must write layout's font size unchanged, not recompute
            // it differently.
            check(e.size == l.fontSize) { "çözülmüş boyut yazılmadı" }
            fmt("küçük kutu %.1f px, büyük kutu %.1f px", l.fontSize, lb.fontSize)
        }

        // ---- Uydur kipi: kutu metne göre büyür, taşmaz ---------------------
        check("balon: uydur kipinde kutu metinle büyür, Sabit kipte taşma …") {
            // Fit is left as create sets it; the check expects this mode to grow the height while
            // the width stays at 300.
            val e = sample(Bubble.SPEECH, "Kısa", 300f, 100f, 36f)
            val h1 = Bubbles.layout(e).h
            // Satır sayısı arttıkça kutu büyür.
            e.text = "Kısa\nikinci satır\nüçüncü satır"
            val l3 = Bubbles.layout(e)
            // Going from one line to three must grow the height by more than 1.8 times.
            check(l3.h > h1 * 1.8f && l3.w == 300f) { "kutu büyümedi: $h1 → ${l3.h}" }
            check(l3.block.height <= l3.inner.height() + 0.5f) { "uydur kipinde taşma" }
            Bubbles.resolve(e)
            // After resolve the stored height must equal the layout height exactly.
            check(e.bh == l3.h) { "çözülmüş yükseklik yazılmadı" }
            // Sabit kipte kutu büyümez, büyük metin taşar ve işaretlenir.
            val f = sample(Bubble.BOX, "Bir\niki\nüç\ndört\nbeş\naltı", 300f, 120f, 36f).apply { fit = TextFit.FIXED }
            val lf = Bubbles.layout(f)
            // Overflow requires the flag, a trailing ellipsis in the laid-out text, and the cut
            // block still fitting the inner height.
            check(lf.overflow && lf.block.text.endsWith("…") &&
                lf.block.height <= lf.inner.height() + 0.5f) {
                "taşma işaretlenmedi: ${lf.overflow} '${lf.block.text}'"
            }
            fmt("yükseklik %.0f → %.0f px; Sabit kipte %d satır + …", h1, l3.h, lf.block.lineCount)
        }

        // ---- Yatay ve dikey hizalama --------------------------------------
        check("balon: hizalama 9 bileşim (görsel konum)") {
            // Collects every failing alignment pair so one run reports all nine combinations.
            val bad = ArrayList<String>()
            for (ha in listOf(HAlign.LEFT, HAlign.CENTER, HAlign.RIGHT)) {
                for (va in VAlign.entries) {
                    val e = sample(Bubble.NONE, "Ağ", 600f, 400f, 48f).apply {
                        // Zero padding makes the inner rectangle the only reference for edge
                        // alignment.
                        align = ha; valign = va; pad = 0f
                    }
                    val l = Bubbles.layout(e)
                    val b = inkBox(render(single(e))) ?: throw IllegalStateException("yazı yok")
                    // Inner rectangle converted to canvas pixels by adding the element position of
                    // 500.
                    val il = 500 + l.inner.left; val ir = 500 + l.inner.right
                    val it = 500 + l.inner.top; val ib = 500 + l.inner.bottom
                    val okX = when (ha) {
                        // Left and right alignment allow 8 px between the ink edge and the inner
                        // edge; glyph side bearings keep ink off the exact edge.
                        HAlign.LEFT -> abs(b[0] - il) < 8f
                        HAlign.RIGHT -> abs(b[2] - ir) < 8f
                        else -> abs((b[0] + b[2]) / 2 - 500) < 4f
                    }
                    val okY = when (va) {
                        // Top alignment allows ink at most 1 px above the inner top and less than
                        // 21.6 px below it.
                        VAlign.TOP -> b[1] >= it - 1 && b[1] - it < 21.599998f
                        VAlign.BOTTOM -> b[3] <= ib + 1 && ib - b[3] < 21.599998f
                        // Middle alignment compares the vertical ink midpoint with the centre,
                        // within 9.6 px.
                        VAlign.MIDDLE -> abs((b[1] + b[3]) / 2 - 500) < 9.6f
                    }
                    // A failure records the pair, the ink box and the inner rectangle so the
                    // mismatch can be read off directly.
                    if (!(okX && okY)) bad += "$ha/$va: ${b.toList()} iç=[$il,$it,$ir,$ib]"
                }
            }
            check(bad.isEmpty()) { bad.joinToString("; ") }
            // İki yana yaslı: son satır dışındaki satırların eni blok eniyle eşit.
            val j = sample(Bubble.NONE, "Bir iki üç dört beş altı yedi sekiz dokuz on on bir on iki", 300f, 400f, 30f)
                .apply { align = HAlign.JUSTIFY; pad = 0f }
            val lj = Bubbles.layout(j)
            // Needs at least three lines; every line except the last must be within 1.5 px of the
            // block width, the last being left ragged.
            check(lj.block.lineCount >= 3 && lj.block.lines.dropLast(1).all { abs(it.width - lj.block.width) < 1.5 }) {
                "iki yana yaslı satırlar dolmadı: ${lj.block.lines.map { it.width }}"
            }
            "sol/orta/sağ × üst/orta/alt ve iki yana yaslı doğru konumda"
        }

        // ---- Kuyruk, boyut ve döndürme tutamaçları ------------------------
        check("balon: kuyruk ucu, boyut ve döndürme tutamaçları") {
            // A blank square template with an EditorState; the element is added to frame 0 layer
            // 0, where the editor reads it.
            val q = Templates.create(TemplateKind.BLANK, "balon", Aspect.SQUARE, 8, 0xFFFFFFFF.toInt(), null)
            val st = EditorState(q, ProjectStore())
            val e = Bubbles.create(500f, 400f, 1f, 0xFF000000.toInt(), TextFont.ROUND, Bubble.SPEECH)
                .apply { text = "Merhaba"; fit = TextFit.FIXED }
            q.frames[0].layers[0].add(e)
            st.tool = Tool.SELECT
            // A tap (begin then end at one point) at the element position under SELECT must select
            // that exact instance.
            st.begin(500f, 400f, 10f); st.end()
            check(st.selectedText === e) { "tıklayınca balon seçilmedi" }

            // Tail offsets are relative to the element position, so the canvas tip is position
            // plus offset.
            val tx0 = 500f + e.tailX; val ty0 = 400f + e.tailY
            // The hit test at the tip must report a BUBBLE hit with corner code 9, which is the
            // code this test uses for the tail handle.
            check(st.smartHitAt(tx0, ty0, 10f).let { it.kind == SmartKind.BUBBLE && it.corner == 9 }) {
                "kuyruk tutamacı bulunamadı"
            }
            // Intermediate moves must not accumulate: ending at 650, 620 puts the tail at 150, 220
            // relative to the element at 500, 400.
            st.begin(tx0, ty0, 10f); st.move(tx0 + 40, ty0 + 30); st.move(650f, 620f); st.end()
            check(abs(e.tailX - 150f) < 0.01f && abs(e.tailY - 220f) < 0.01f) {
                "kuyruk ucu taşınmadı: ${e.tailX}, ${e.tailY}"
            }

            // Köşe tutamacıyla boyutlandırma.
            val l0 = Bubbles.layout(e)
            // Edges of the unrotated box before resizing, used to confirm the opposite corner
            // stays put.
            val left0 = 500f - l0.w / 2; val top0 = 400f - l0.h / 2   // dönmemiş: kutu tuvale hizalı
            // The bottom-right corner of the unrotated box; dragging it by 60, 40 must grow the
            // width and height by exactly that.
            val cx = 500f + l0.w / 2; val cy = 400f + l0.h / 2
            st.begin(cx, cy, 10f)
            st.move(cx + 30, cy + 20); st.move(cx + 60, cy + 40)
            st.end()
            // Checks the net drag only, so earlier moves in the same gesture must not add up.
            check(abs(e.bw - (l0.w + 60)) < 0.01f && abs(e.bh - (l0.h + 40)) < 0.01f) {
                "boyut: ${e.bw}×${e.bh}"
            }
            // Karşı köşe sabit; başlangıçta kutu döndürülmemişti.
            check(abs(e.x - e.bw / 2 - left0) < 0.01f && abs(e.y - e.bh / 2 - top0) < 0.01f) {
                "karşı köşe kaydı"
            }
            // Kuyruk ucu göreli; mutlak konumu da aynı kalmalı.
            check(abs(e.x + e.tailX - 650f) < 0.01f && abs(e.y + e.tailY - 620f) < 0.01f) {
                "kuyruk ucu tuvalde kaydı"
            }

            // Shift oranı korur.
            val w1 = e.bw; val h1 = e.bh
            // Bottom-right corner of the resized box, recomputed from the current position and
            // size.
            val c2x = e.x + w1 / 2; val c2y = e.y + h1 / 2
            st.begin(c2x, c2y, 10f)
            // With shift held, a mostly horizontal drag must still change width and height
            // together.
            st.move(c2x + 5, c2y, shift = true)
            st.move(c2x + w1 * 0.2f, c2y + 3, shift = true)
            st.end()
            // Ratio checked within 0.01 against the width-to-height ratio before this drag.
            check(abs(e.bw / e.bh - w1 / h1) < 0.01f) { "Shift oranı korumadı: ${e.bw / e.bh} ≠ ${w1 / h1}" }

            // Döndürme tutamacı derece adımlı döndürür.
            val l1 = Bubbles.layout(e)
            // Rotation handle: element centre x, 24 px above the top edge of the laid-out box.
            val rx = e.x; val ry = e.y - l1.h / 2 - 24f
            // Corner code 8 is the code this test uses for the rotation handle.
            check(st.smartHitAt(rx, ry, 10f).let { it.kind == SmartKind.BUBBLE && it.corner == 8 }) {
                "döndürme tutamacı bulunamadı"
            }
            // Ending the shift drag straight to the right of the centre must yield exactly 90
            // degrees.
            st.begin(rx, ry, 10f); st.move(rx + 10, ry); st.move(e.x + 300f, e.y, shift = true); st.end()
            check(abs(e.rot - 90f) < 0.01f) { "döndürme: ${e.rot}" }
            // Undo can restore a different instance, so the check accepts either e reset or the
            // element now in the frame being unrotated.
            st.undo()
            check(abs(e.rot) < 0.01f ||
                st.frame.layers[0].filterIsInstance<TextEl>().first().rot == 0f) { "döndürme geri alınmadı" }
            // Removes any project JSON the editor may have written under AppDirs.files for this
            // template.
            File(AppDirs.files, "projects/${q.id}.json").delete()
            "kuyruk ucu imlece, köşe karşı köşeyi ve kuyruk ucunu sabit tutar, Shift oranı kilitler, döndürme 15° adımlı"
        }

        // ---- Yerinde düzenleme, ikizler, bicim paylaşımı, hazır stil --------
        check("balon: yerinde düzenleme, ikizler, Özellikler ve hazır stil") {
            // Two extra empty frames give three frames, to see copying across frames.
            val q = Templates.create(TemplateKind.BLANK, "yazi", Aspect.SQUARE, 8, 0xFFFFFFFF.toInt(), null)
            q.frames.add(q.newEmptyFrame()); q.frames.add(q.newEmptyFrame())
            val st = EditorState(q, ProjectStore())
            // textAllFrames makes a new text go to every frame when the edit is committed.
            st.tool = Tool.TEXT; st.textAllFrames = true
            st.begin(400f, 300f, 10f); st.end()
            // A tap with the TEXT tool must open an edit; its element is used for the rest of the
            // check.
            val e = st.textEdit ?: throw IllegalStateException("düzenleme açılmadı")
            st.updateEditText("Merhaba")
            val h1 = Bubbles.layout(e, q).h
            st.updateEditText("Merhaba\nnasılsın\nbugün?")
            // Typing extra lines must grow the box live, with bh already matching the layout
            // height before commit.
            check(Bubbles.layout(e, q).h > h1 * 1.8f && e.bh == Bubbles.layout(e, q).h) { "kutu yazarken büyümedi" }
            st.commitTextEdit()
            // After commit the edit closes and each frame holds exactly one element with that
            // text.
            check(st.textEdit == null && q.frames.all { f ->
                f.layers[0].count { it is TextEl && it.text == e.text } == 1
            }) { "tüm karelere kopyalanmadı" }

            // İkizler: düzenleme tüm karelerdeki kopyalara gider.
            st.tool = Tool.SELECT
            // Re-editing e under SELECT must push the new text to its copies in all frames.
            st.startTextEdit(e); st.updateEditText("Selam"); st.commitTextEdit()
            check(q.frames.all { f -> f.layers[0].any { it is TextEl && it.text == "Selam" } }) {
                "ikizler güncellenmedi"
            }
            // Değişiklik yapılmayan düzenleme geri alma adımı eklemez.
            val undo0 = st.canUndo
            // Opening and committing without a change must leave canUndo as it was.
            st.startTextEdit(e); st.commitTextEdit()
            check(st.canUndo == undo0) { "boş düzenleme geri alma adımını bıraktı" }

            // Biçim ikizlere gider; geometri yalnız bu karede kalır.
            st.selectOnly(e)
            // Passing null as the first argument applies a format-only change, which the check
            // expects on every copy.
            st.editBubble(null) { it.bubble = Bubble.THOUGHT; it.align = HAlign.LEFT }
            // A change tagged "bw" with true must stay in this frame; the other frames' copies
            // must keep a width other than 500.
            st.editBubble("bw", true) { it.bw = 500f }
            // Frames 1 and 2 hold the copies; frame 0 holds the edited element.
            val others = q.frames.drop(1).map { f -> f.layers[0].filterIsInstance<TextEl>().first() }
            check(others.all { it.bubble == Bubble.THOUGHT && it.align == HAlign.LEFT && it.bw != 500f }) {
                "ikiz biçim / geometri ayrımı"
            }

            // Hazır stil.
            st.applyBubblePreset(Bubbles.Preset.SUBTITLE)
            check(e.bubble == Bubble.BOX && e.stroke == 0f && e.color == 0xFFFFFFFF.toInt()) { "hazır stil uygulanmadı" }
            st.undo()
            // The element is looked up again because undo may restore a different instance than
            // back or e.
            val back = st.frame.layers[0].filterIsInstance<TextEl>().first()
            check(back.bubble == Bubble.THOUGHT) { "hazır stil geri alınmadı: ${back.bubble}" }

            // Stil diğer balona kopyalanır; onun balon biçimi ve metni değişmez.
            val other = Bubbles.create(700f, 700f, 1f, 0xFF000000.toInt(), TextFont.MONO, Bubble.SHOUT)
                .apply { text = "Hey" }
            // A second bubble with its own shape, font and text on the same layer receives the
            // copied style.
            st.frame.layers[0].add(other)
            st.selectOnly(back)
            st.editBubble(null) { it.font = TextFont.SERIF; it.strokeColor = 0xFF123456.toInt() }
            // Copies style fields from the selection; shape and text of the target must stay SHOUT
            // and "Hey".
            st.applyStyleToAll()
            check(other.font == TextFont.SERIF && other.strokeColor == 0xFF123456.toInt() &&
                other.bubble == Bubble.SHOUT && other.text == "Hey") { "stil kopyalanmadı" }

            // Boş metin tüm karelerden silinir.
            st.startTextEdit(back); st.updateEditText(""); st.commitTextEdit()
            check(q.frames.all { f -> f.layers[0].none { it is TextEl && it.text == "Selam" } }) { "boş metin silinmedi" }
            File(AppDirs.files, "projects/${q.id}.json").delete()
            "yeni balon tüm karelerde, ikizler güncellenir, biçim ikizlere / geometri tek kareye, hazır stil ve stil kopyası geri alınabilir"
        }

        // ---- Biçim geometrisi belirlenimci ------------------------------------
        check("balon: biçim geometrisi belirlenimci") {
            // Summary built during the loop and returned once every shape passes.
            val out = StringBuilder()
            for (shape in Bubble.entries) {
                val e = sample(shape, "Merhaba", 320f, 180f).apply {
                    // Tail and curve are set so a curved tail is covered by the path and JSON
                    // checks.
                    tailX = -90f; tailY = 170f; tailCurve = 0.3f   // eğri kuyruk da tekrar üretilmeli
                }
                // Two independent builds of the same body path must serialise to identical bytes.
                val a = Bubbles.bodyPath(shape, 320f, 180f, Bubbles.corner(e)).sk.serializeToBytes()
                val b = Bubbles.bodyPath(shape, 320f, 180f, Bubbles.corner(e)).sk.serializeToBytes()
                check(a.contentEquals(b)) { "$shape gövdesi iki çizimde farklı" }
                // JSON gidiş-dönüşünden sonra da aynı yol ve noktalar çıkmalı.
                val copy = Json.fromJson(Json.toJson(single(e))).frames[0].layers[0][0] as TextEl
                // Full shapes of the original and its JSON round-tripped copy must match in path
                // bytes and dot arrays.
                val s1 = Bubbles.shape(e, 320f, 180f); val s2 = Bubbles.shape(copy, 320f, 180f)
                check(s1.path.sk.serializeToBytes().contentEquals(s2.path.sk.serializeToBytes()) &&
                    s1.dots.contentEquals(s2.dots)) { "$shape JSON sonrası farklı yol" }
                // Gövde kutunun içinde kalır (gövdesiz biçim hariç).
                val r = Bubbles.bodyPath(shape, 320f, 180f, Bubbles.corner(e)).sk.computeTightBounds()
                val rr = RectF(r.left, r.top, r.right, r.bottom)
                // NONE is skipped since it has no body; other shapes get half a pixel of slack.
                if (shape != Bubble.NONE)
                    check(rr.left >= -160.5f && rr.right <= 160.5f && rr.top >= -90.5f && rr.bottom <= 90.5f) {
                        "$shape gövdesi kutudan taşıyor: $rr"
                    }
            }
            // Çıkıntı sayısı çevreyle artar.
            val n1 = Bubbles.cloudParams(320f, 180f).first
            val n2 = Bubbles.cloudParams(900f, 500f).first
            val s1 = Bubbles.burstParams(320f, 180f).first
            val s2 = Bubbles.burstParams(900f, 500f).first
            check(n2 > n1 && s2 > s1) { "çıkıntı sayısı çevreyle artmıyor: bulut $n1/$n2, patlama $s1/$s2" }
            // Karma belirlenimci: aynı girdi aynı değeri, farklı girdiler farklı değeri verir.
            check(Bubbles.hash01(0) == Bubbles.hash01(0) && Bubbles.hash01(1) != Bubbles.hash01(2)) { "karma" }
            // Reports the counts for both sizes and the hash values for 0, 1 and 2.
            out.append("bulut $n1 → $n2 çıkıntı, patlama $s1 → $s2 uç; ")
            out.append("karma(0..2) = ${(0..2).joinToString { fmt("%.4f", Bubbles.hash01(it)) }}")
            out.toString()
        }

        // ---- Eski projelerin taşınması altın görselle karşılaştırılır -------
        check("balon: eski proje taşıma (altın görsel)") {
            // One entry per migrated shape, reporting its IoU and the text shift.
            val res = StringBuilder()
            for (shape in listOf(Bubble.NONE, Bubble.SPEECH, Bubble.THOUGHT, Bubble.SHOUT, Bubble.BOX)) {
                val old = TextEl("Merhaba İstanbul!\nNasılsın?", 500f, 420f, 48f, ink,
                    TextFont.ROUND, shape, 0xFFCCE0FF.toInt(), -60f, 160f)
                // Eski sürümün kaydı: balon geometrisi alanları çıkarılır.
                val legacyJson = Json.toJson(single(old)).also {
                    // Finds the element record at frames[0].layers[0][0] in the serialised
                    // project.
                    val el = it.getJSONArray("frames").getJSONObject(0).getJSONArray("layers").getJSONArray(0).getJSONObject(0)
                    // Stripping these keys makes the record look like one saved before these
                    // fields existed.
                    listOf("bw", "bh", "corner", "tail", "tailW", "pad", "padY").forEach(el::remove)
                }
                // The reference image: LegacyBubble draws the unstripped element on a white 1000 ×
                // 1000 bitmap.
                val gold = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888).also {
                    Canvas(it).apply {
                        drawColor(0xFFFFFFFF.toInt())
                        LegacyBubble.draw(this, old, 1000)
                    }
                }
                // Eski kayıt yeni okuyucuyla açılır ve yeni yoldan çizilir.
                val q = Json.fromJson(legacyJson)
                // The reader must fill bw and bh from the stripped record rather than leave them
                // NaN.
                val m = q.frames[0].layers[0][0] as TextEl
                check(!m.bw.isNaN() && !m.bh.isNaN()) { "$shape taşınmadı" }
                val now = render(q)
                // Karşılaştırma için iki görsel de diske yazılır.
                FileOutputStream(File(dir, "legacy_${shape.key}_old.png")).use { gold.compress(Bitmap.CompressFormat.PNG, 100, it) }
                FileOutputStream(File(dir, "legacy_${shape.key}_new.png")).use { now.compress(Bitmap.CompressFormat.PNG, 100, it) }
                val a = inkBox(gold) ?: throw IllegalStateException("eski yazı yok")
                val b = inkBox(now) ?: throw IllegalStateException("yeni yazı yok")
                // Largest difference over the four ink edges; for example boxes [400, 380, 600,
                // 460] and [401, 380, 600, 461] give 1.
                val dx = (0..3).maxOf { abs(a[it] - b[it]) }
                check(dx <= 1.5f) { "$shape yazı yeri değişti: ${a.toList()} → ${b.toList()}" }
                // Gövde benzerliği: biçime göre en düşük kesişim oranı.
                val u = iou(mask(gold), mask(now))
                // Required overlap per shape: NONE 0.97, SPEECH and BOX 0.93, the other two shapes
                // 0.72.
                val need = when (shape) {
                    Bubble.NONE -> 0.97f
                    Bubble.SPEECH, Bubble.BOX -> 0.93f
                    else -> 0.72f
                }
                check(u >= need) {
                    "$shape görünüm çok farklı: IoU ${fmt("%.3f", u)} < $need"
                }
                // Appends shape key, IoU and shift to the summary.
                res.append("${shape.key} IoU ${fmt("%.3f", u)} yazı ±${fmt("%.1f", dx)} px; ")
            }
            res.toString()
        }

        // ---- JSON gidiş-dönüşü, eski okuyucu ve bilinmeyen alanlar ----------
        check("balon: JSON gidiş-dönüş, eski okuyucu ve bilinmeyen alanlar") {
            // Sets every field to a value other than the one create assigns, plus an unknown
            // nested object in extra, so nothing can pass as a default.
            val e = sample(Bubble.WHISPER, "Fısıltı ğüşıöç", 333f, 144f).apply {
                corner = 0.4f; tail = true; tailW = 31f; tailCurve = -0.7f
                stroke = 5.5f; strokeColor = 0xFF123456.toInt(); shadow = false
                pad = 9f; padY = 7f; bold = false; italic = true
                align = HAlign.JUSTIFY; valign = VAlign.BOTTOM
                fit = TextFit.SHRINK; fitMin = 12f; fitMax = 77f
                lineH = 1.3f; tracking = 0.05f; font = TextFont.SERIF; rot = 12f; bubbleColor = 0xFFFFDDEB.toInt()
                extra = JSONObject().put("future", JSONObject().put("a", 1))
            }
            // The record is pulled out at frames[0].layers[0][0] for key checks.
            val js = Json.toJson(single(e))
            val el = js.getJSONArray("frames").getJSONObject(0).getJSONArray("layers").getJSONArray(0).getJSONObject(0)
            // Eski okuyucu için Fısıltı eski alanda Konuşma olarak yazılır.
            check(el.getString("bu") == "SPEECH" && el.getString("shape") == "whisper") {
                "eski okuyucu alanı: ${el.optString("bu")}"
            }
            // These keys must exist in the record alongside the newer fields.
            for (k in listOf("tx", "x", "y", "sz", "c", "f", "bu", "bc", "tlx", "tly", "rt")) {
                check(el.has(k)) { "eski alan yok: $k" }
            }
            // Reading back must reproduce every field exactly, compared with plain equality
            // including floats.
            val r = Json.fromJson(js).frames[0].layers[0][0] as TextEl
            val same = r.bubble == e.bubble && r.bw == e.bw && r.bh == e.bh && r.corner == e.corner &&
                r.tail == e.tail && r.tailW == e.tailW && r.tailCurve == e.tailCurve && r.stroke == e.stroke &&
                r.strokeColor == e.strokeColor && r.shadow == e.shadow && r.pad == e.pad && r.padY == e.padY &&
                r.bold == e.bold && r.italic == e.italic && r.align == e.align && r.valign == e.valign &&
                r.fit == e.fit && r.fitMin == e.fitMin && r.fitMax == e.fitMax && r.lineH == e.lineH &&
                r.tracking == e.tracking && r.text == e.text && r.size == e.size && r.font == e.font &&
                r.rot == e.rot && r.bubbleColor == e.bubbleColor
            check(same) { "alanlar korunmadı" }
            // The unknown nested object must survive reading so it is written out again.
            check(r.extra?.optJSONObject("future")?.optInt("a") == 1) { "bilinmeyen alan silindi" }
            // Kayıt değişmeden iki kez döner; varsayılan alanlar yazılmaz.
            val el2 = Json.toJson(single(r)).getJSONArray("frames").getJSONObject(0)
                .getJSONArray("layers").getJSONArray(0).getJSONObject(0)
            // Serialising the read-back element must produce a record JSON-similar to the first
            // one.
            check(el2.similar(el)) { "ikinci kayıt farklı: $el2 ≠ $el" }
            // A sample element left close to creation defaults.
            val d = sample(Bubble.SPEECH, "x", 300f, 120f)
            val dj = Json.toJson(single(d)).getJSONArray("frames").getJSONObject(0)
                .getJSONArray("layers").getJSONArray(0).getJSONObject(0)
            // Any key beyond this set means a field holding its default value was written.
            val extraKeys = dj.keySet() - setOf("t", "tx", "x", "y", "sz", "c", "f", "bu", "bc", "tlx", "tly", "rt", "b", "p", "bw", "bh", "id")
            check(extraKeys.isEmpty()) { "varsayılan alanlar yazıldı: $extraKeys" }

            // Eski okuyucu "bu" alanını tanıdığı bir biçim olarak okur.
            check(runCatching { Bubble.valueOf(el.getString("bu")) }.getOrNull() == Bubble.SPEECH) {
                "eski okuyucu biçimi"
            }
            "${el.length()} alan; Fısıltı eski okuyucuda Konuşma, bilinmeyen alan korunur, varsayılanlar yazılmaz"
        }

        // ---- Metin ölçümü: Türkçe, emoji, uzun sözcük ----------------------
        check("balon: Türkçe karakterler, emoji ve uzun sözcük ölçümü") {
            // Measurement uses a face with the second flag true and the third false; the last
            // TextBlock argument is the wrap width, wide at 2000 and narrow at 260.
            val face = Bubbles.face(TextFont.ROUND, true, false)
            val black = 0xFF000000.toInt()
            val tr = TextBlock("İĞÜŞÖÇı ığüşöç", face, 40f, black, 1, 1f, 0f, 2000f)
            // unresolved must be zero, meaning every glyph was found in the face, and the line
            // must have real width.
            check(tr.unresolved == 0 && tr.longestLine > 200f) { "Türkçe glifler eksik: ${tr.unresolved}" }
            val i1 = TextBlock("İ", face, 40f, black, 1, 1f, 0f, 2000f)
            val i2 = TextBlock("I", face, 40f, black, 1, 1f, 0f, 2000f)
            // Noktalı İ, I ile aynı genişlikte ve en az onun kadar yüksek ölçülür.
            check(i1.longestLine > 0f && abs(i1.longestLine - i2.longestLine) < 3f &&
                i1.height >= i2.height) { "İ ölçümü" }
            // Two emoji given as surrogate pairs must resolve and measure wider than one 40 px
            // cell.
            val em = TextBlock("\uD83D\uDE00\uD83C\uDF89", face, 40f, black, 1, 1f, 0f, 2000f)
            check(em.unresolved == 0 && em.longestLine > 40f) { "emoji ölçülmedi: ${em.unresolved} / ${em.longestLine}" }
            // Uzun sözcük dar kutuya sığacak biçimde kırılır.
            val wrap = TextBlock("Çekoslovakyalılaştıramadıklarımızdanmışsınız", face, 40f, black, 1, 1f, 0f, 260f)
            check(wrap.lineCount >= 2 && wrap.longestLine <= 260.5f) {
                "uzun sözcük kırılmadı: ${wrap.lineCount} satır, ${wrap.longestLine}"
            }
            // Emojili metin balona sığdırılır.
            val e = sample(Bubble.SPEECH, "Harika \uD83D\uDE00\uD83C\uDF89 değil mi?", 260f, 120f, 60f)
                .apply { fit = TextFit.SHRINK }
            // Emoji text with SHRINK in a 260 × 120 box must fit without overflow.
            val l = Bubbles.layout(e)
            check(!l.overflow && l.block.longestLine <= l.inner.width() + 0.5f) { "emoji'li sığdırma" }
            // Harf aralığı eni, satır aralığı yüksekliği gerçekten değiştiriyor.
            val sp = TextBlock("Harf aralığı", face, 40f, black, 1, 1f, 4f, 2000f)
            val n0 = TextBlock("Harf aralığı", face, 40f, black, 1, 1f, 0f, 2000f)
            // Line height 1.5 must make the two-line block more than 1.4 times as tall as at 1.0.
            val lh = TextBlock("a\nb", face, 40f, black, 1, 1.5f, 0f, 2000f)
            val lh1 = TextBlock("a\nb", face, 40f, black, 1, 1f, 0f, 2000f)
            check(sp.longestLine > n0.longestLine + 30f && lh.height > lh1.height * 1.4f) { "aralıklar ölçülmedi" }
            fmt("Türkçe %.0f px, emoji %.0f px, uzun sözcük %d satır", tr.longestLine, em.longestLine, wrap.lineCount)
        }

        // ---- Çeviriler ------------------------------------------------------
        check("balon: çeviriler (5 dil)") {
            // Each translation table must cover bubbleKeys and have exactly BubbleEn's key set.
            for ((name, t) in listOf("en" to BubbleEn, "de" to BubbleDe, "fr" to BubbleFr, "es" to BubbleEs)) {
                // Missing and blank values both count as absent.
                val miss = bubbleKeys.filter { t[it].isNullOrBlank() }
                check(miss.isEmpty()) { "$name eksik: $miss" }
                check(t.keys == BubbleEn.keys) { "$name fazladan anahtar: ${t.keys - BubbleEn.keys}" }
                for (k in bubbleKeys) {
                    // The key string and its translation must contain the same number of percent
                    // placeholders.
                    check(Regex("%[a-z.0-9]+").findAll(k).count() ==
                        Regex("%[a-z.0-9]+").findAll(t[k]!!).count()) { "$name biçim: $k" }
                }
            }
            // Every shape, fit mode and preset must have a non-blank label.
            check((Bubble.entries.map { it.label } + TextFit.entries.map { it.label }
                + Bubbles.Preset.entries.map { it.label }).none { it.isBlank() }) { "boş etiket" }
            "${bubbleKeys.size} metin × 4 dil + Türkçe kaynak"
        }

        // ---- Örnek sahnenin çizimi: önizleme = dışa aktarma ----------------
        check("balon: örnek sahne çizimi (önizleme = dışa aktarma)") {
            // A fixed demo project; rendering it before and after a JSON round trip must give
            // identical pixels.
            val p = BubbleDemo.create()
            // Kayıttan önceki ve sonraki çizim birebir aynı olmalı.
            val a = render(p); val b = render(Json.fromJson(Json.toJson(p)))
            FileOutputStream(File(dir, "demo.png")).use { a.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The first component of the diff is the count of differing pixels, the second the
            // largest difference.
            val (cnt, mx) = WaveOneSelfTest.diff(a, b)
            check(cnt == 0) { "kayıttan sonra farklı çizim: $cnt piksel (en büyük fark $mx)" }
            // Düzenlenen metin çizimde gizlenir.
            val e1 = p.frames[0].layers[0][0] as TextEl
            // hideText with the first element must change the image, so that element is left out
            // of the render.
            val hidden = Renderer.bitmap(p, 0, p.width, p.height, RenderOpts(transparent = false, hideText = e1))
            check(WaveOneSelfTest.diff(a, hidden).first > 0) { "düzenlenen metin gizlenmedi" }
            "${p.frames[0].layers[0].size} balon; kayıt sonrası piksel aynı"
        }
    }
}
