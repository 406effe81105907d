/*
 * Runs in-app self-checks over applying frame content, static layers, film timing, film rendering
 * and audio mixing, film JSON, editor panel fitting and selection, and film translations. run
 * passes each test body to the caller's check callback as a lambda, together with a label. Each
 * body builds its own project or film and drives the real editor, player, store and layout APIs.
 * It either throws IllegalStateException with a diagnostic or returns a one-line summary. The
 * tests that create projects delete their projects/<id>.json under AppDirs.files before they
 * return. Shared helpers turn bitmaps into pixel arrays and measure regional pixel change and
 * audio RMS.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import java.io.File
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sin
import org.jcodec.common.io.NIOUtils
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.json.JSONObject

/**
 * Kare uygulama, sabit katman ve film denetleri.
 */
object FilmSelfTest {

    /**
     * The object has no fields, so the tests share no state through it. outDir is used only by
     * filmRender, which writes film_export.mp4 and film_frame.png there. Each lambda's return
     * value is the summary string that check receives.
     */
    fun run(outDir: File, check: (String, () -> String) -> Unit) {
        check("sahneyi karelere uygula: seçili / tüm / sonraki, üzerine yaz / altına ekle, pozlar korunur, tek geri alma") { applyTests() }
        check("sabit katman: ortak liste, başka karede çizim, görüntü, JSON gidiş-dönüş, geri al, yeni kare") { staticTests() }
        check("film: kırp / böl / hız / geçiş süresi, toplam süre, editör geri al") { filmTiming() }
        check("film: video klip, karakter üst izi, yazı, müzik yumuşak giriş-çıkış, MP4 kare sayısı") { filmRender(outDir) }
        check("film: JSON v2 gidiş-dönüş ve eski biçim") { filmJson() }
        check("film editörü: panel sığdırma (1600 / 1360 / 1100), çoklu seçim, pano") { filmEditorUi() }
        check("film ve karelere uygula: çeviriler (5 dil)") { strings() }
    }

    // ── Sahneyi karelere uygula ──

    /** (x, y)'den başlayan üç noktalı, 18 kalınlığında çizgi. */
    private fun stroke(x: Float, y: Float, color: Int = 0xFF2244CC.toInt()) =
        Stroke(floatArrayOf(x, y, x + 120f, y + 40f, x + 200f, y), color, 18f)

    /** 6 kareli örnek proje: her karenin pozu farklı, eklenen "Dekor" katmanında 0. ve 2. karede çizgiler. */
    private fun sample(): EditorState {
        // Whatever frame count the template produces, the two loops force exactly six frames: they
        // pad with deep copies of the last frame or drop frames from the end.
        val p = Templates.create(TemplateKind.PITIR, "uygula", Aspect.SQUARE, 8, -1, null)
        while (p.frames.size < 6) p.frames.add(p.frames.last().deepCopy())
        while (p.frames.size > 6) p.frames.removeAt(p.frames.size - 1)
        // Frame i gets dx = 7·i and angles[1] = 5·i (frame 3: 21 and 15), so every frame has a
        // distinct pose and poses() can detect any apply that touches poses.
        p.frames.forEachIndexed { i, f -> f.pose.dx = 7f * i; f.pose.angles[1] = 5f * i }
        val st = EditorState(p, ProjectStore())
        // The tests use p.layers.lastIndex as this new layer's index, so they rely on addLayer
        // appending it at the end.
        st.addLayer()
        p.layers.last().name = "Dekor"
        // Frame 0 gets two strokes and frame 2 one green stroke on the new layer; frames 1, 3, 4
        // and 5 stay empty there, and the checks below depend on that emptiness.
        p.frames[0].layers.last().add(stroke(50f, 60f))
        p.frames[0].layers.last().add(stroke(80f, 300f, 0xFFCC2244.toInt()))
        p.frames[2].layers.last().add(stroke(400f, 400f, 0xFF22AA44.toInt()))
        return st
    }

    /**
     * One "dx/angle" string per frame, for example "14.0/10.0" for frame 2, so a whole-project
     * pose snapshot compares with a single equality.
     */
    private fun poses(p: Project) = p.frames.map { it.pose.dx.toString() + "/" + it.pose.angles[1] }
    /**
     * Strokes reduce to their color plus the first two pts values, so a deep copy compares equal
     * to its source even though it is a different object; other element kinds compare only by
     * class name.
     */
    private fun sig(l: List<Element>) = l.joinToString("|") { if (it is Stroke) "${it.color}:${it.pts.take(2)}" else it::class.java.simpleName }

    private fun applyTests(): String {
        // d is the index of the "Dekor" layer; p0 is the pose snapshot that every apply must leave
        // unchanged.
        val st = sample(); val p = st.project; val d = p.layers.lastIndex
        val p0 = poses(p)
        // Seçili: 0, 2 ve 3'e uygula.
        val src = sig(p.frames[0].layers[d]); val f2 = sig(p.frames[2].layers[d])
        // The selection includes the source frame 0, and the expected count n1 == 2 shows that the
        // source is not counted as a target.
        st.frameSel = setOf(0, 2, 3); st.frameIndex = 0
        val n1 = st.applyFrameContent(ApplyRequest(0, ApplyTarget.SELECTED, d), ApplyMode.REPLACE)
        if (n1 != 2) throw IllegalStateException("seçili: $n1")
        // Frame 1 is not in the selection, so its layer must still be empty after the apply.
        if (sig(p.frames[2].layers[d]) != src || sig(p.frames[3].layers[d]) != src ||
            !p.frames[1].layers[d].isEmpty()) throw IllegalStateException("seçili içerik")
        // Equal signatures are not enough: an identical first element would mean the frames share
        // objects, and a later edit in one frame would then leak into the source.
        if (p.frames[2].layers[d][0] === p.frames[0].layers[d][0]) throw IllegalStateException("kopya değil, aynı öğe")
        if (poses(p) != p0) throw IllegalStateException("pozlar değişti")
        // The notice must equal the plural form of trn for a count of 2.
        if (st.message != trn(2, "1 kareye uygulandı", "%d kareye uygulandı")) throw IllegalStateException("bildirim: ${st.message}")
        // Tek geri alma seçiliyi getirmeli.
        st.undo()
        // A single undo must restore both frame 2's own stroke and frame 3's emptiness, so the
        // whole multi-frame apply has to be recorded as one undo step.
        if (sig(p.frames[2].layers[d]) != f2 || !p.frames[3].layers[d].isEmpty())
            throw IllegalStateException("seçili geri al tek adımda dönmedi")
        // Tüm karelere uygula, ekleyerek: mevcut içeriğin altına.
        st.clearFrameSel()
        // ALL from source 0 over six frames targets the other five frames; UNDER mode keeps each
        // target's existing elements.
        val n2 = st.applyFrameContent(ApplyRequest(0, ApplyTarget.ALL, d), ApplyMode.UNDER)
        if (n2 != 5) throw IllegalStateException("tüm: $n2")
        // Frame 2 must hold 3 elements: the 2 source strokes first and its own stroke last, which
        // is the order UNDER is required to produce.
        if (p.frames[2].layers[d].size != 3 || sig(p.frames[2].layers[d].take(2)) != src
            || sig(p.frames[2].layers[d].drop(2)) != f2)
            throw IllegalStateException("altına ekle sırası: ${sig(p.frames[2].layers[d])}")
        if (poses(p) != p0) throw IllegalStateException("pozlar değişti (tüm)")
        st.undo()
        if (sig(p.frames[2].layers[d]) != f2 || !p.frames[5].layers[d].isEmpty())
            throw IllegalStateException("tüm geri al")
        // Sonraki: 2'den sağdakilere.
        val n3 = st.applyFrameContent(ApplyRequest(2, ApplyTarget.NEXT), ApplyMode.REPLACE)
        if (n3 != 3) throw IllegalStateException("sonraki: $n3")
        if (!(3..5).all { sig(p.frames[it].layers[d]) == f2 } || !p.frames[1].layers[d].isEmpty()
            || sig(p.frames[0].layers[d]) != src)
            throw IllegalStateException("sonraki içerik")
        if (poses(p) != p0) throw IllegalStateException("pozlar değişti (sonraki)")
        // Undoing restores the original content so the lock test starts from the sample layout.
        st.undo()
        // Kilitli katman reddedilir.
        st.toggleLock(d)
        val before = st.canUndo
        // On a locked layer the apply must report 0 targets, write nothing, and leave canUndo as
        // it was, so a rejected apply pushes no empty history step.
        val n4 = st.applyFrameContent(ApplyRequest(0, ApplyTarget.ALL, d), ApplyMode.REPLACE)
        if (n4 != 0 || !p.frames[4].layers[d].isEmpty()) throw IllegalStateException("kilitli katman değişti")
        if (st.canUndo != before) throw IllegalStateException("kilitli katmanda boş geri alma adımı")
        st.toggleLock(d)
        // Hedef sınırları (saf): kare yok / sınırda.
        if (FrameApply.targets(6, 2, setOf(2), ApplyTarget.SELECTED).isNotEmpty() ||
            FrameApply.targets(6, 5, emptySet(), ApplyTarget.NEXT).isNotEmpty())
            throw IllegalStateException("hedef sınırları")
        // Removes any saved file for the sample project, so repeated runs do not pile up test
        // projects.
        File(AppDirs.files, "projects/${p.id}.json").delete()
        return "seçili 2, tüm 5 (altına ekle sırası), sonraki 3 kare; pozlar aynen; kilitli katman atlanır; her biri tek geri alma"
    }

    // ── Sabit katman ──

    private fun staticTests(): String {
        // Each test calls sample() itself, so this test starts from the same six-frame layout as
        // applyTests.
        val st = sample(); val p = st.project; val d = p.layers.lastIndex
        // Sabit yap: geçerli kare (0.) kaynak olur, her yere aynı liste.
        st.frameIndex = 0
        // With frameIndex 0, frame 0's list must become the one list that every frame references.
        // That is why frame 4, which was empty, must then show frame 0's two strokes.
        st.setLayerStatic(d, true)
        if (!p.layers[d].isStatic) throw IllegalStateException("sabit değil")
        if (!p.frames.all { it.layers[d] === p.frames[0].layers[d] })
            throw IllegalStateException("kareler aynı listeyi paylaşmıyor")
        if (sig(p.frames[4].layers[d]) != sig(p.frames[0].layers[d]))
            throw IllegalStateException("kaynak geçerli kare olmalı")
        // Başka karede çiz → tüm karelerde görünür.
        st.frameIndex = 4; st.layerIndex = d; st.tool = Tool.BRUSH; st.brush = Brush.PEN; st.size = 40f
        st.begin(600f, 600f, 10f); st.move(700f, 650f); st.move(800f, 700f); st.end()
        val n = p.frames[0].layers[d].size
        if (n != 3 || p.frames[1].layers[d].size != 3)
            throw IllegalStateException("başka karede çizim kaynağa gitmedi: $n")
        // Frames 1, 5 and 0 are rendered at 200×200 and must each have dark pixels near (700,
        // 650), the stroke's first move point.
        if (!(inked(200, p, px(p, 200, 1)) && inked(200, p, px(p, 200, 5)) && inked(200, p, px(p, 200, 0)))) {
            val txt = (p.frames[0].layers[d].lastOrNull() as? Stroke)
            // The count of dark pixels, and the rest of the message below, serve only as
            // diagnostics when the visibility check fails.
            val c = px(p, 200, 1).count { (it shr 16 and 255) + (it shr 8 and 255) + (it and 255) < 200 }
            throw IllegalStateException("sabit çizim tüm karelerde görünmüyor: ${p.width}x${p.height} ${txt?.pts?.toList()} renk ${Integer.toHexString(txt?.color ?: 0)} koyu=$c katman=${p.layers[d].visible}/${p.layers.size} ${p.frames[1].layers[d].size}")
        }
        // Geri al: tek adım, hâlâ hepsi aynı liste.
        st.undo()
        // Undo must drop back to 2 elements without breaking the sharing: every frame still
        // references frame 0's list.
        if (!p.frames.all { it.layers[d] === p.frames[0].layers[d] } || p.frames[3].layers[d].size != 2)
            throw IllegalStateException("geri al sonrası paylaşım / içerik: ${p.frames[3].layers[d].size}")
        st.redo()
        if (p.frames[2].layers[d].size != 3) throw IllegalStateException("yinele")
        // JSON: her kareye kopya, sabit işaretli; geri okunca tekrar bağlanır.
        val js = Json.toJson(p)
        // The layer entry must carry static = true, and each frame's JSON must still hold its own
        // full 3-element copy of the layer.
        if (!js.getJSONArray("layers").getJSONObject(d).optBoolean("static")) throw IllegalStateException("static yazılmadı")
        val fa = js.getJSONArray("frames")
        if (!(0 until fa.length()).all { fa.getJSONObject(it).getJSONArray("layers").getJSONArray(d).length() == 3 })
            throw IllegalStateException("kopyalar yazılmadı")
        // Reading goes through a string round trip, so the re-linking must come from the static
        // flag and not from object identity.
        val back = Json.fromJson(JSONObject(js.toString()))
        if (!back.layers[d].isStatic || !back.frames.all { it.layers[d] === back.frames[0].layers[d] })
            throw IllegalStateException("okununca paylaşılmadı")
        // Eski okuyucu (static'i yok sayan) her kareye kopya görür.
        val obj = JSONObject(js.toString())
        // Removing the flag mimics a reader that ignores it. Each frame then has its own 3-element
        // list, and frames 1 and 2 must be distinct objects.
        obj.getJSONArray("layers").getJSONObject(d).remove("static")
        val ob = Json.fromJson(obj)
        if (ob.layers[d].isStatic || !ob.frames.all { it.layers[d].size == 3 } ||
            ob.frames[1].layers[d] === ob.frames[2].layers[d])
            throw IllegalStateException("eski okuyucu her karede görmeli")
        // Yeni kare ve çoğaltma listeyi paylaşır; temizleme silmez.
        st.frameIndex = 2; st.addFrame()
        if (p.frames[3].layers[d] !== p.frames[0].layers[d]) throw IllegalStateException("yeni kare paylaşmıyor")
        st.duplicateFrames()
        if (p.frames[4].layers[d] !== p.frames[0].layers[d]) throw IllegalStateException("çoğaltılan kare paylaşmıyor")
        st.clearFrames()
        if (p.frames[0].layers[d].size != 3) throw IllegalStateException("kare temizleme sabit katmanı sildi")
        // Sabitliği kaldır: her karede kendi kopyası kalır, bağlantı kopar.
        st.setLayerStatic(d, false)
        if (p.layers[d].isStatic || p.frames[1].layers[d] === p.frames[2].layers[d] ||
            !p.frames.all { it.layers[d].size == 3 })
            throw IllegalStateException("sabitlik kaldırılınca kopyalar")
        // Geri al sabitliği döndürür; sabit katmana uygulama yapılmaz.
        st.undo()
        if (!p.layers[d].isStatic || !p.frames.all { it.layers[d] === p.frames[0].layers[d] })
            throw IllegalStateException("sabitlik geri alınmadı")
        if (st.applyFrameContent(ApplyRequest(0, ApplyTarget.ALL, d), ApplyMode.REPLACE) != 0)
            throw IllegalStateException("sabit katmana uygulandı")
        File(AppDirs.files, "projects/${p.id}.json").delete()
        // p.frames.size now includes the frames added by addFrame and duplicateFrames.
        return "${p.frames.size} kare tek listeyi paylaşır; 5. karede çizilen çizgi tüm karelerde; JSON'da her kareye kopya + static, eski okuyucu da görür; geri al / yinele; yeni kare ve çoğaltma bağlanır"
    }

    // ── Film zamanlaması ──

    private fun near(a: Float, b: Float, eps: Float = 0.002f) = Math.abs(a - b) <= eps

    /** Kırpma, bölme, hız ve geçiş süresinin toplam süreye etkisi; editörde geri al. */
    private fun filmTiming(): String {
        val store = ProjectStore(); val films = FilmStore()
        val p = Templates.create(TemplateKind.CAT, "film sahne", Aspect.LANDSCAPE, 8, -1, null)
        // The scene project is saved through ProjectStore; the timing code here receives it
        // through the projects map.
        store.save(p)
        // T is the scene's untrimmed length. The starting film is a 3 s title followed by the
        // scene, so its total is 3 + T.
        val T = p.totalSeconds
        val f = Film(UUID.randomUUID().toString(), "film test", 640, 360, mutableListOf(
            Shot(kind = "title", title = "Başlık", seconds = 3f),
            Shot(kind = "scene", projectId = p.id)
        ))
        val projects = mapOf(p.id to p)
        val sc = f.shots[1]
        if (!near(timingTotal(f, projects), 3f + T)) throw IllegalStateException("toplam: ${timingTotal(f, projects)} ≠ ${3f + T}")
        // Baştan 0,5 sn kırp (başlık hariç): kaynaktan 0,5 sn eksilir.
        val a1 = FilmPlayer.trim(sc, p, true, 0.5f)
        if (!near(a1, 0.5f) || !near(sc.trimIn, 0.5f) || !near(timingTotal(f, projects), 2.5f + T))
            throw IllegalStateException("baş kırpma: $a1 ${timingTotal(f, projects)}")
        // A tail trim of +1 extends the clip: trimOut must become −1, and the total must become
        // 3.5 + T (3 + T − 0.5 + 1).
        FilmPlayer.trim(sc, p, false, 1f)
        if (!near(sc.trimOut, -1f) || !near(timingTotal(f, projects), 3.5f + T))
            throw IllegalStateException("sondan uzatma: ${sc.trimOut} ${timingTotal(f, projects)}")
        // Hız: 2× yarıya iner, 0,5× iki katına çıkar; başlık etkilenmez.
        val len1 = T - 0.5f + 1f
        FilmPlayer.setSpeed(sc, 2f)
        if (!near(timingTotal(f, projects), 3f + len1 / 2f)) throw IllegalStateException("2× hız: ${timingTotal(f, projects)}")
        FilmPlayer.setSpeed(sc, 0.5f)
        if (!near(timingTotal(f, projects), 3f + len1 * 2f)) throw IllegalStateException("0,5× hız: ${timingTotal(f, projects)}")
        // Speed goes back to 1 so that film seconds and source seconds match in the split
        // arithmetic below.
        FilmPlayer.setSpeed(sc, 1f)
        // Bölme: toplam süre değişmez, iki yarı bölme noktasında buluşur.
        var segs = FilmPlayer.layout(f, projects)
        val tSplit = segs[1].start + 1.25f
        val tot0 = timingTotal(f, projects)
        // Splitting 1.25 s into the scene segment must add one shot and keep the total. The first
        // half must end exactly where the second half starts.
        val b = FilmPlayer.split(f, segs, tSplit)
        if (b == null || f.shots.size != 3) throw IllegalStateException("bölünmedi")
        segs = FilmPlayer.layout(f, projects)
        if (!near(timingTotal(f, projects), tot0) || !near(segs[1].end, tSplit) || !near(segs[2].start, tSplit))
            throw IllegalStateException("bölme süresi: ${timingTotal(f, projects)} vs $tot0")
        // Her iki yarı da AYNI kaynağa işaret etmeli (dondurma / atlama yok).
        if (!near(b!!.trimIn, 1.75f) || b.transition != Transition.CUT)
            throw IllegalStateException("bölme kaynağı: ${b.trimIn}")
        if (!near(segs[1].sourceAt(tSplit), segs[2].sourceAt(tSplit)))
            throw IllegalStateException("bölmede kaynak atladı")
        // Başlıklar da bölünür, süreleri toplar.
        val b2 = FilmPlayer.split(f, segs, 1f)
        if (b2 == null || !near(f.shots[0].seconds, 1f) || !near(b2.seconds, 2f) || !near(timingTotal(f, projects), tot0))
            throw IllegalStateException("başlık bölme")
        // Geçiş süresi toplamı değiştirmez.
        f.shots[2].trSec = 1.5f; f.shots[2].transition = Transition.DISSOLVE
        if (!near(timingTotal(f, projects), tot0)) throw IllegalStateException("geçiş süresi toplamı değiştirdi")
        // Video klibi: uzatma kaynak süresini aşamaz, en kısa klip 0,2 sn.
        val v = Shot(kind = "video", video = "/yok/video.mp4", seconds = 4f)
        FilmPlayer.trim(v, null, false, 3f)
        if (!near(v.trimOut, 0f)) throw IllegalStateException("video kaynağını aştı: ${v.trimOut}")
        FilmPlayer.trim(v, null, true, 10f)
        if (!near(FilmPlayer.clipLength(v, null), 0.2f)) throw IllegalStateException("en kısa klip: ${FilmPlayer.clipLength(v, null)}")
        // Editör: tek adım geri al, yeniden yap, sil, taşı.
        val ed = FilmEditor(f, films, false); ed.projects = projects
        val n0 = f.shots.size
        // ed.t is set to 0.6 s past the start of segment 2 before split(), and the shot count must
        // grow by one.
        ed.t = ed.segs[2].start + 0.6f
        if (!ed.split() || f.shots.size != n0 + 1) throw IllegalStateException("editör bölme")
        ed.undo(); if (f.shots.size != n0) throw IllegalStateException("bölme geri al")
        ed.redo(); if (f.shots.size != n0 + 1) throw IllegalStateException("bölme yinele")
        ed.sel = FilmSel.Clip(f.shots[0].id)
        // Deleting the 1 s title shot brings the count back to n0, which is 4.
        ed.deleteSelected(); if (f.shots.size != n0) throw IllegalStateException("sil")
        val ids = f.shots.map { it.id }
        // Wrapping move in edit makes it undoable. The expected order [1, 2, 0, 3] shows that the
        // shot at index 0 is removed and then inserted at index 2 of the shortened list.
        ed.edit { FilmPlayer.move(f, 0, 2) }
        if (f.shots.map { it.id } != listOf(ids[1], ids[2], ids[0], ids[3])) throw IllegalStateException("taşı: ${f.shots.map { it.id }}")
        ed.undo(); if (f.shots.map { it.id } != ids) throw IllegalStateException("taşı geri al")
        // Mıknatıs: yakın noktaya kenetler, kapalıyken dokunmaz.
        ed.t = 2f; ed.magnet = true
        // With the magnet on, 2.05 lies within the 0.1 radius of 2 and must snap to 2, while 2.3
        // is 0.3 away and comes back as is. With the magnet off, 2.05 must come back unchanged.
        if (!near(ed.snap(2.05f, 0.1f), 2f) || !near(ed.snap(2.3f, 0.1f), 2.3f))
            throw IllegalStateException("mıknatıs: ${ed.snap(2.05f, 0.1f)} ${ed.snap(2.3f, 0.1f)} ${ed.segs.map { it.start to it.end }}")
        ed.magnet = false
        if (!near(ed.snap(2.05f, 0.1f), 2.05f)) throw IllegalStateException("mıknatıs kapalı")
        File(AppDirs.files, "projects/${p.id}.json").delete()
        return "T=${"%.2f".format(T)} sn; baştan kırp −0,5, sondan uzat +1, 2× ½, 0,5× 2×, böl toplamı korur, geçiş süresi toplamı değiştirmez; editörde böl/sil/taşı tek adım"
    }

    /** Kareyi w×w bitmap'e çizip piksellerini döndürür. */
    private fun px(p: Project, w: Int, fi: Int): IntArray {
        // The frame is always rendered square, w×w, whatever the project's aspect; inked scales x
        // and y separately, to match that.
        val b = Renderer.bitmap(p, fi, w, w, RenderOpts())
        val a = IntArray(w * w); b.getPixels(a, 0, w, 0, 0, w, w); return a
    }
    private fun inked(w: Int, p: Project, a: IntArray): Boolean {
        // Integer division maps project coordinates onto the bitmap. For example, a 1080×1080
        // project at w = 200 maps (700, 650) to (129, 120). The loop then scans a 7×7 window and
        // counts a pixel as ink when R+G+B < 200.
        val cx = 700 * w / p.width; val cy = 650 * w / p.height
        for (y in cy - 3..cy + 3) for (x in cx - 3..cx + 3) {
            val c = a[y * w + x]; if ((c shr 16 and 255) + (c shr 8 and 255) + (c and 255) < 200) return true
        }
        return false
    }

    /** Filmin [FilmPlayer.layout] üzerinden toplam süresi. */
    private fun timingTotal(f: Film, projects: Map<String, Project>) = FilmPlayer.total(FilmPlayer.layout(f, projects))

    // ── Video, üst iz, yazı, müzik ──

    /** Bitmap'e çizip piksellerini döndürür. */
    private fun bmp(w: Int, h: Int, draw: (Canvas) -> Unit): IntArray {
        // The bitmap is recycled after its pixels are copied, so the returned array outlives it
        // and each call leaves no bitmap behind.
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        draw(Canvas(b))
        val a = IntArray(w * h); b.getPixels(a, 0, w, 0, 0, w, h); b.recycle(); return a
    }
    /**
     * r holds the fractions left, top, right, bottom. For example, (0, 0, 0.4, 0.4) on 320×180
     * covers 128×72 = 9216 pixels. The result is the share of those pixels that changed.
     */
    private fun diffIn(a: IntArray, b: IntArray, w: Int, h: Int, r: FloatArray): Float {
        var d = 0; var n = 0
        for (y in (r[1] * h).toInt() until (r[3] * h).toInt()) for (x in (r[0] * w).toInt() until (r[2] * w).toInt()) {
            n++; val c = a[y * w + x]; val q = b[y * w + x]
            // Alpha is ignored. A pixel counts as changed only when its summed RGB difference
            // exceeds 24; for example, 10 + 10 + 5 = 25 counts.
            val dd = abs((c shr 16 and 255) - (q shr 16 and 255)) + abs((c shr 8 and 255) - (q shr 8 and 255)) + abs((c and 255) - (q and 255))
            if (dd > 24) d++
        }
        // An empty region divides by 1 and yields 0 instead of NaN.
        return d / n.coerceAtLeast(1).toFloat()
    }

    /** Video klibi, karakter üst izi, yazı, müzik ve MP4 dışa aktarımı. */
    private fun filmRender(outDir: File): String {
        val store = ProjectStore()
        val dir = File(AppDirs.files, "video").apply { mkdirs() }
        val vf = File(dir, "selftest-film.mp4")
        // Generates the test clip. The probe below expects this file to be 320 pixels wide and
        // close to 2 s long.
        VideoBench.make(vf, 320, 176, 2f, 24)

        // Video bilgisi ve çözme: iki zamanda farklı kareler gelmeli.
        val info = VideoFiles.probe(vf.absolutePath)
        if (info == null || !near(info.duration, 2f, 0.05f) || info.width != 320)
            throw IllegalStateException("video bilgisi: ${info?.width}x${info?.height} ${info?.duration}")
        // use closes the reader. Frames decoded at 0.1 s and 1.5 s must differ in more than 20% of
        // their pixels, otherwise decoding is not advancing through the clip.
        VideoReader(vf.absolutePath).use { r ->
            val k01 = r.bitmapAt(0.1); val k15 = r.bitmapAt(1.5)
            if (k01 == null || k15 == null || k01.width != 320) throw IllegalStateException("video karesi çözümlenmedi")
            val pa = IntArray(320 * 176); k01.getPixels(pa, 0, 320, 0, 0, 320, 176)
            val pb = IntArray(320 * 176); k15.getPixels(pb, 0, 320, 0, 0, 320, 176)
            if (diffIn(pa, pb, 320, 176, floatArrayOf(0f, 0f, 1f, 1f)) <= 0.20f)
                throw IllegalStateException("video kareleri aynı (çözme ilerlemiyor)")
        }

        // This saved portrait project serves as the overlay character and also feeds
        // characterThumb.
        val host = Templates.create(TemplateKind.PITIR, "anlatıcı", Aspect.PORTRAIT, 8, -1, null)
        store.save(host)
        // The film is 320×180 and holds a single 2 s video shot; the clip itself is 176 pixels
        // tall.
        val f = Film(UUID.randomUUID().toString(), "film render", 320, 180, mutableListOf(
            Shot(kind = "video", seconds = 2f, transition = Transition.CUT, video = vf.absolutePath)
        ))
        val projects = mapOf(host.id to host)
        var segs = FilmPlayer.layout(f, projects)
        if (!near(FilmPlayer.total(segs), 2f, 0.05f)) throw IllegalStateException("video klip süresi")

        // Kare çizilip pikseller karşılaştırılır: görsel öğelerin süresi ve yeri.
        val w = 320; val h = 180
        // One ExportFrames instance is passed to every draw call. The finally block below closes
        // it even when a check throws.
        val exp = FilmPlayer.ExportFrames()
        var br = 0f
        try {
        // This is the baseline at t = 1 with no overlays or texts; later images are compared
        // against it.
        val plain = bmp(w, h) { FilmPlayer.draw(it, segs, 1f, w, h, f, projects, exp) }

        // Karakter üst izi: sağ alta çizilir, sol üst değişmez.
        f.overlays.add(Overlay(host.id, start = 0.5f, length = 1.2f, place = OverlayPlace.BOTTOM_RIGHT, scale = 0.6f))
        val withOv = bmp(w, h) { FilmPlayer.draw(it, segs, 1f, w, h, f, projects, exp) }
        br = diffIn(plain, withOv, w, h, floatArrayOf(0.6f, 0.45f, 1f, 1f))
        val tl = diffIn(plain, withOv, w, h, floatArrayOf(0f, 0f, 0.4f, 0.4f))
        if (br <= 0.02f || tl >= 0.001f) throw IllegalStateException("karakter üst izi: sağ alt %.3f, sol üst %.3f".format(br, tl))
        // Süresi dışında çizilmez: 1,9 sn'deki bitmap üst izsiz olanla aynı olmalı.
        val after = bmp(w, h) { FilmPlayer.draw(it, segs, 1.9f, w, h, f, projects, exp) }
        // This draw passes null for the film. Drawing at 1.9 s, after the overlay's window, must
        // match that image to within 0.1% of the pixels.
        val plainAfter = bmp(w, h) { FilmPlayer.draw(it, segs, 1.9f, w, h, null, projects, exp) }
        if (diffIn(after, plainAfter, w, h, floatArrayOf(0f, 0f, 1f, 1f)) >= 0.001f)
            throw IllegalStateException("karakter süresi dışında çizildi")

        // Yazı: görünür süresinde çizilir, dışarıda hiçbir şey yoktur.
        f.overlays.clear(); f.texts.add(FilmText("Merhaba dünya", start = 0.2f, length = 1f, style = FilmTextStyle.CAPTION))
        val tIn = bmp(w, h) { FilmPlayer.draw(it, segs, 0.7f, w, h, f, projects, exp) }
        val tNone = bmp(w, h) { FilmPlayer.draw(it, segs, 0.7f, w, h, null, projects, exp) }
        val tOut = bmp(w, h) { FilmPlayer.draw(it, segs, 1.5f, w, h, f, projects, exp) }
        val tOutNone = bmp(w, h) { FilmPlayer.draw(it, segs, 1.5f, w, h, null, projects, exp) }
        // Altyazı alt bantta kalır, üst yarı değişmez.
        if (diffIn(tIn, tNone, w, h, floatArrayOf(0.1f, 0.7f, 0.9f, 0.95f)) <= 0.05f ||
            diffIn(tIn, tNone, w, h, floatArrayOf(0f, 0f, 1f, 0.5f)) >= 0.001f)
            throw IllegalStateException("altyazı yeri")
        if (diffIn(tOut, tOutNone, w, h, floatArrayOf(0f, 0f, 1f, 1f)) >= 0.001f)
            throw IllegalStateException("altyazı süresi dışında")
        // Her yazı stili çizilmeli.
        for (st in FilmTextStyle.entries) {
            f.texts[0].style = st; f.texts[0].sub = "alt satır"
            val im = bmp(w, h) { FilmPlayer.draw(it, segs, 0.7f, w, h, f, projects, exp) }
            if (diffIn(im, tNone, w, h, floatArrayOf(0f, 0f, 1f, 1f)) <= 0.01f)
                throw IllegalStateException("${st.name} çizilmedi")
        }
        } finally {
            // Closing ExportFrames here is what releases it; the later PNG step opens its own
            // instance.
            exp.close()
        }

        // Karakter küçük resmi boş olmamalı.
        val th = FilmPlayer.characterThumb(host, 72)
        val tpx = IntArray(72 * 72); th.getPixels(tpx, 0, 72, 0, 0, 72, 72)
        // A pixel counts as opaque when its alpha is above 40. More than 518 of the 5184 pixels,
        // roughly 10%, must be opaque.
        val opaque = tpx.count { it ushr 24 > 40 }
        if (opaque <= 518) throw IllegalStateException("karakter küçük resmi boş: $opaque")

        // Yumuşak giriş-çıkış: 0 / yarım / tam / yarım / sıfır.
        if (!near(FilmAudio.fadeGain(0f, 0f, 10f, 2f, 3f), 0f) || !near(FilmAudio.fadeGain(1f, 0f, 10f, 2f, 3f), 0.5f) ||
            !near(FilmAudio.fadeGain(5f, 0f, 10f, 2f, 3f), 1f) || !near(FilmAudio.fadeGain(8.5f, 0f, 10f, 2f, 3f), 0.5f) ||
            !near(FilmAudio.fadeGain(10f, 0f, 10f, 2f, 3f), 0f)) throw IllegalStateException("fadeGain")

        // Müzik: 0,5 sn'de başlar, yumuşak giriş ve çıkışla.
        // Beklenen örnek, aynı kaynak örneği üzerinden türetilir.
        f.texts.clear()
        // Music starts at 0.5 s, with a 1 s fade-in and a 0.5 s fade-out.
        f.music = MusicTrack.HAPPY.res; f.musicStart = 0.5f; f.musicFadeIn = 1f; f.musicFadeOut = 0.5f
        val pcm = FilmPlayer.audioFor(f, segs, 2_000_000L, projects)
        if (pcm == null || pcm.rate != 44100) throw IllegalStateException("müzik karışmadı")
        // The mix must be at 44100 and nearly silent, with normalized RMS below 0.0001, until 0.45
        // s.
        if (rms(pcm, 0f, 0.45f) >= 0.0001) throw IllegalStateException("müzik erken başladı")
        // The track is decoded a second time, independently, so the expected samples come from the
        // same source data as the mix.
        val mus = Audio.decode(MusicTrack.HAPPY.res)!!
        var maxErr = 0.0; var energy = 0.0
        for (k in 0 until 14) {
            val t = 0.6f + k * 0.1f                               // 0,6 … 1,9 sn
            // src is the fractional source position (t − 0.5) · mus.rate. The value is linearly
            // interpolated between samples i0 and i0+1 (indices scaled by mus.ch) and then
            // multiplied by the fade gain. At t = 1.0 the fade-in is half done, so the gain is
            // 0.5.
            val src = (t - 0.5f) * mus.rate
            val i0 = src.toInt(); val fr = src - i0
            val v = (mus.data[i0 * mus.ch] + (mus.data[(i0 + 1) * mus.ch] - mus.data[i0 * mus.ch]) * fr) *
                FilmAudio.fadeGain(t, 0.5f, 2f, 1f, 0.5f)
            energy += abs(v)
            // The mix is compared at its own first channel, index (t · rate) · 2. The largest
            // error must stay under 600 sample units, and energy serves only as a diagnostic.
            maxErr = max(maxErr, abs(pcm.data[(t * pcm.rate).toInt() * 2] - v).toDouble())
        }
        // Karışımdaki örnekler kaynak × kazanca yakın olmalı.
        if (maxErr >= 600.0) throw IllegalStateException("müzik örnekleri / kazanç: en büyük sapma %.0f (enerji %.0f)".format(maxErr, energy))

        // Zarf: bilinen bir ton karıştırılır, kazanç oranları ölçülür.
        val ss = ShortArray(44100 * 3) { (10000 * sin(it * 2 * Math.PI * 440 / 44100)).toInt().toShort() }
        val mix = FloatArray(176400)
        FilmAudio.add(mix, Audio.Pcm(ss, 44100, 1), 0.5f, 2f, 0f, 1f, true) { t -> FilmAudio.fadeGain(t, 0.5f, 2f, 0.5f, 0.4f) }
        // The fade envelope runs from 0.5 to 2 s, with a 0.5 s fade-in and a 0.4 s fade-out. The
        // midpoint of 0.7–0.8 s lies 0.25 s into the fade-in, so the gain should be 0.5. Near 1.9
        // s only 0.1 s of fade-out remains, so the gain should be 0.25. These ratios are taken
        // against the 1.2–1.5 s plateau.
        val ref = rmsT(mix, 1.2f, 1.5f)         // plato: tam kazanç
        val g1 = rmsT(mix, 0.7f, 0.8f) / ref     // giriş ortası: 0,5
        val g2 = rmsT(mix, 1.88f, 1.92f) / ref   // çıkış sonuna yakın: 0,25
        // Before 0.49 s the RMS must be exactly 0.0: nothing at all may be written before the
        // start. The gain ratios may deviate from their targets by less than 0.06.
        if (rmsT(mix, 0f, 0.49f) != 0.0 || abs(g1 - 0.5) >= 0.06 || abs(g2 - 0.25) >= 0.06)
            throw IllegalStateException("zarf: giriş %.3f (0,5) çıkış %.3f (0,25)".format(g1, g2))

        // Dışa aktar: kare sayısı formülle ve MP4'ün kendi başlığıyla tutmalı.
        f.shots[0].speed = 2f
        f.shots.add(Shot(kind = "title", title = "Son", seconds = 1f, transition = Transition.FADE, trSec = 0.4f))
        segs = FilmPlayer.layout(f, projects)
        val total = FilmPlayer.total(f, segs)
        if (!near(total, 2f, 0.05f)) throw IllegalStateException("dışa aktarma toplamı: $total")
        val expected = FilmPlayer.frameCount(f, segs)
        if (expected != Math.round(total * 24)) throw IllegalStateException("kare sayısı formülü")
        val out = FilmPlayer.export(f, projects, 160, false) { }
        // Any failure in opening or demuxing turns into −1, which then fails the comparison with
        // the frame counts in the message.
        val frames = runCatching {
            val ch = NIOUtils.readableChannel(out)
            try { MP4Demuxer.createMP4Demuxer(ch).videoTracks.first().meta.totalFrames } finally { NIOUtils.closeQuietly(ch) }
        }.getOrDefault(-1)
        if (frames != expected) throw IllegalStateException("MP4 kare sayısı $frames ≠ $expected")
        out.copyTo(File(outDir, "film_export.mp4"), overwrite = true)

        // Üst iz ve alt bantlı tek kare PNG olarak kaydedilir.
        f.overlays.add(Overlay(host.id, start = 0f, length = 2f, place = OverlayPlace.BOTTOM_LEFT, scale = 0.7f))
        f.texts.add(FilmText("Jointo", start = 0f, length = 2f, style = FilmTextStyle.LOWER, sub = "film editörü"))
        FilmPlayer.ExportFrames().use { exportFrames ->
            val b = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888)
            FilmPlayer.draw(Canvas(b), FilmPlayer.layout(f, projects), 0.5f, 640, 360, f, projects, exportFrames)
            File(outDir, "film_frame.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

        // Removes the generated video and the host project's file.
        vf.delete(); File(AppDirs.files, "projects/${host.id}.json").delete()
        return "video 320×176 çözüldü; karakter sağ altta (%.0f%% fark), sol üst aynı; altyazı + 4 stil; müzik 0,5 sn'de başlar, giriş/çıkış; MP4 $frames kare = $expected".format(br * 100)
    }

    // ── JSON v2 ──

    private fun filmJson(): String {
        val films = FilmStore()
        // Every shot, music, overlay, text and voice field below is given a non-default value, so
        // the round trip exercises each one.
        val f = Film("json-test", "json", 1280, 720, mutableListOf(
            Shot(kind = "scene", projectId = "p1", trimIn = 0.5f, trimOut = -1.25f, speed = 1.5f, muted = true, volume = 0.4f, trSec = 1f),
            Shot(kind = "video", video = "/x/v.mp4", seconds = 4f),
            Shot(kind = "title", title = "Son")
        ))
        f.music = "res:music_happy"; f.musicName = "Mutlu"
        f.musicStart = 1.5f; f.musicVolume = 0.7f; f.musicFadeIn = 2f; f.musicFadeOut = 3f
        f.overlays.add(Overlay("p2", start = 2f, length = 4f, trimIn = 0.3f, place = OverlayPlace.TOP_LEFT,
            scale = 0.6f, muted = true, volume = 0.8f, speech = "Merhaba", voice = "/x/ses.wav", autoCaption = true))
        f.texts.add(FilmText("Başlık", start = 1f, length = 2.5f, style = FilmTextStyle.LOWER, sub = "alt", color = 0xFF00C2A8.toInt(), source = "ov1"))
        f.voices.add(AudioClip("/x/kayit.wav", "Kayıt 1", 3f, 0.9f, -1, 2.2f))

        // The round trip goes through a string, so only what toJson writes can come back.
        val b = films.fromJson(JSONObject(films.toJson(f).toString()))
        val s0 = b.shots[0]
        if (!near(s0.trimIn, 0.5f) || !near(s0.trimOut, -1.25f) || !near(s0.speed, 1.5f) ||
            !s0.muted || !near(s0.volume, 0.4f) || !near(s0.trSec, 1f))
            throw IllegalStateException("çekim alanları")
        // The title shot was built without speed or trSec, and it must read back with speed 1 and
        // trSec 0.6.
        if (!b.shots[1].isVideo || b.shots[1].video != "/x/v.mp4" ||
            !b.shots[2].isTitle || !near(b.shots[2].speed, 1f) || !near(b.shots[2].trSec, 0.6f))
            throw IllegalStateException("video / başlık")
        // Başlık kartının dokunma alanı ortayı kapsar, karenin tamamını değil.
        val tk = Shot(kind = "title", title = "Benim filmim", subtitle = "alt yazı")
        // The checks treat 720 and 1280 as width and height. The rect must contain the centre
        // (360, 640) but keep left > 20, top > 100 and bottom < 1180.
        val kut = FilmPlayer.titleRect(tk, 720, 1280)
        if (!(kut.left < 720 / 2f && kut.right > 720 / 2f && kut.top < 1280 / 2f && kut.bottom > 1280 / 2f))
            throw IllegalStateException("başlık kartı tıklama alanı ortayı kapsamıyor: $kut")
        if (kut.left <= 20f || kut.top <= 100f || kut.bottom >= 1180f)
            throw IllegalStateException("başlık kartı tıklama alanı tüm kareyi kaplıyor: $kut")
        if (b.musicName != "Mutlu" || !near(b.musicStart, 1.5f) || !near(b.musicVolume, 0.7f) ||
            !near(b.musicFadeIn, 2f) || !near(b.musicFadeOut, 3f))
            throw IllegalStateException("müzik alanları")
        val o = b.overlays.single()
        if (o.projectId != "p2" || !near(o.start, 2f) || !near(o.length, 4f) || !near(o.trimIn, 0.3f) ||
            o.place != OverlayPlace.TOP_LEFT || !near(o.scale, 0.6f) || !o.muted ||
            o.speech != "Merhaba" || o.voice != "/x/ses.wav" || !o.autoCaption)
            throw IllegalStateException("üst iz")
        val x = b.texts.single()
        if (x.text != "Başlık" || x.style != FilmTextStyle.LOWER || x.sub != "alt" || x.source != "ov1" ||
            !near(x.length, 2.5f))
            throw IllegalStateException("yazı")
        val voice = b.voices.single()
        if (voice.name != "Kayıt 1" || !near(voice.start, 3f) || !near(voice.duration, 2.2f))
            throw IllegalStateException("kayıt")
        // Varsayılan alanlar yazılmaz.
        val plain = films.toJson(Film("eski", "eski", 720, 1280, mutableListOf(Shot(kind = "scene", projectId = "p"))))
        val ps = plain.getJSONArray("shots").getJSONObject(0)
        if (ps.has("ti") || ps.has("sp") || ps.has("ts") || plain.has("ov") || plain.has("tx") || plain.has("ms"))
            throw IllegalStateException("varsayılanlar yazıldı: $plain")
        // v1 biçimi değişmeden açılır.
        val v1 = JSONObject("{\"id\":\"v1\",\"name\":\"eski film\",\"w\":720,\"h\":1280,\"updatedAt\":1,\"music\":null," +
            "\"shots\":[{\"k\":\"scene\",\"p\":\"abc\",\"t\":\"\",\"st\":\"\",\"sec\":3,\"r\":2,\"tr\":\"SLIDE\",\"c\":-9679371,\"id\":\"s1\"}]}")
        val ov = films.fromJson(v1)
        val q = ov.shots.single()
        if (q.repeat != 2 || q.transition != Transition.SLIDE || !near(q.speed, 1f) || !near(q.trimIn, 0f) ||
            q.muted || q.video != null || ov.overlays.isNotEmpty() || ov.texts.isNotEmpty() || !near(ov.musicVolume, 1f))
            throw IllegalStateException("eski biçim")
        return "v2 alanları (kırpma, hız, ses, geçiş süresi, video, müzik konumu/fade, üst iz + Anlatıcı alanları, yazı izi, kayıtlar) gidiş-dönüş; varsayılanlar yazılmaz; v1 dosyası açılır"
    }

    // ── Film editörü ──

    /** Panel genişliklerinin sığdırılması, çoklu seçim ve pano. */
    private fun filmEditorUi(): String {
        // room is the width left after two fixed margins and the first two panels. For example,
        // the wide case gives 1600 − 76 − 300 − 340 − 48 = 836.
        fun room(w: Float, r: Triple<Float, Float, Float>) = w - 76f - r.first - r.second - 48f
        // Geniş ve varsayılan ekranda istenen genişlikler korunur.
        val wide = FilmLayout.fit(1600f, 1000f, 300f, 340f, 280f, true, true)
        if (wide.first != 300f || wide.second != 340f || wide.third != 280f) throw IllegalStateException("geniş: $wide")
        val def = FilmLayout.fit(1360f, 860f, 284f, 320f, 280f, true, true)
        if (def.first != 284f || def.second != 320f) throw IllegalStateException("varsayılan: $def")
        // 1100 dp'de istenenler sığmaz: paneller daralır ama alt sınırın altına inmez.
        val narrow = FilmLayout.fit(1100f, 700f, 420f, 420f, 600f, true, true)
        if (narrow.first < 232f || narrow.second < 264f || room(1100f, narrow) < 329.5f)
            throw IllegalStateException("dar: $narrow")
        if (narrow.third > 400f || narrow.third < 176f)
            throw IllegalStateException("dar zaman çizelgesi: ${narrow.third}")
        // Yer yetmezse kütüphane katlanır.
        val tiny = FilmLayout.fit(900f, 600f, 300f, 340f, 280f, true, true)
        if (tiny.first != 0f || room(900f, tiny) < 329.5f) throw IllegalStateException("çok dar: $tiny")
        // Kütüphane açık değilse genişlik almaz.
        if (FilmLayout.fit(1360f, 860f, 300f, 340f, 280f, false, true).first != 0f)
            throw IllegalStateException("katlı kütüphane")

        // Two 2 s titles and two texts give the selection tests both clip and text targets.
        val f = Film(UUID.randomUUID().toString(), "ui test", 720, 1280, mutableListOf(
            Shot(kind = "title", title = "A", seconds = 2f), Shot(kind = "title", title = "B", seconds = 2f)
        ))
        val x1 = FilmText("bir", start = 0.5f, length = 1f)
        val x2 = FilmText("iki", start = 2f, length = 1f)
        f.texts.add(x1); f.texts.add(x2)
        val ed = FilmEditor(f, FilmStore(), false)

        // Çoklu seçim: düz dokunuş yeniden kurar, ekle ekler, öğeye ikinci dokunuş çıkarır.
        ed.select(FilmSel.Text(x1.id))
        ed.select(FilmSel.Text(x2.id), true)
        ed.select(FilmSel.Clip(f.shots[0].id), true)
        if (ed.selection.size != 3 || !ed.isSel(FilmSel.Text(x1.id))) throw IllegalStateException("çoklu seçim: ${ed.selection}")
        ed.select(FilmSel.Text(x1.id), true)
        if (ed.selection.size != 2 || ed.isSel(FilmSel.Text(x1.id))) throw IllegalStateException("seçimden çıkarma")

        // Toplu silme: iki yazı + bir klip tek adımda; bir geri alma hepsini döndürmeli.
        ed.select(FilmSel.Text(x1.id), true)
        ed.deleteSelected()
        if (f.texts.isNotEmpty() || f.shots.size != 1 || ed.sel != null) throw IllegalStateException("toplu silme: ${f.texts.size} ${f.shots.size}")
        ed.undo()
        if (f.texts.size != 2 || f.shots.size != 2) throw IllegalStateException("toplu silme geri al")

        // Kopyala / yapıştır: yazı oynatma konumuna yeni kimlikle yapışır.
        ed.select(FilmSel.Text(f.texts[0].id)); ed.select(FilmSel.Text(f.texts[1].id), true)
        // Assigning sel directly must collapse the two-item selection to one, so only texts[0] is
        // copied.
        ed.sel = FilmSel.Text(f.texts[0].id)            // tek seçim: kopyalanan budur
        if (ed.selection.size != 1) throw IllegalStateException("tek seçim")
        ed.copySelected()
        ed.t = 3f
        // The paste at ed.t = 3 must append a copy with start 3, the same text and a different id.
        if (!ed.paste() || f.texts.size != 3 || f.texts.last().start != 3f || f.texts.last().text != f.texts[0].text ||
            f.texts.last().id == f.texts[0].id) throw IllegalStateException("yazı yapıştır")
        // Klip kopyalanır ve oynatma konumuna eklenir.
        ed.sel = FilmSel.Clip(f.shots[1].id); ed.copySelected(); ed.t = 0f
        // The copy of clip "B" pasted with ed.t = 0 must become shots[0], with an id different
        // from the original, which is now shots[2]. Undo must remove it.
        if (!ed.paste() || f.shots.size != 3 || f.shots[0].title != "B" || f.shots[0].id == f.shots[2].id)
            throw IllegalStateException("klip yapıştır: ${f.shots.map { it.title }}")
        ed.undo()
        if (f.shots.size != 2) throw IllegalStateException("yapıştır geri al")

        return "1600: ${wide.first.toInt()}/${wide.second.toInt()}, 1360: ${def.first.toInt()}/${def.second.toInt()}, " +
            "1100: ${narrow.first.toInt()}/${narrow.second.toInt()}/${narrow.third.toInt()} dp, 900: kütüphane katlı; " +
            "çoklu seçim + toplu sil + geri al; kopyala / yapıştır"
    }

    // ── 5 dil ──

    private fun strings(): String {
        // The Turkish strings act as the keys themselves, so each map is checked for a non-blank
        // value on every key in filmKeys and for exactly FilmEn's key set.
        val langs = listOf("en" to FilmEn, "de" to FilmDe, "fr" to FilmFr, "es" to FilmEs)
        for ((name, t) in langs) {
            val miss = filmKeys.filter { t[it].isNullOrBlank() }
            if (miss.isNotEmpty()) throw IllegalStateException("$name eksik: $miss")
            if (t.keys != FilmEn.keys) throw IllegalStateException("$name fazladan anahtar: ${t.keys - FilmEn.keys}")
            // Biçim yer tutucuları dilden dile tutmalı (%s, %.1f, %d).
            for (k in filmKeys) {
                // Only the number of %-tokens is compared, not their order or type. For example,
                // "%d kareye uygulandı" has one token, so its translation needs exactly one.
                val src = Regex("%[a-z.0-9]+").findAll(k).count()
                val dst = Regex("%[a-z.0-9]+").findAll(t[k]!!).count()
                if (src != dst) throw IllegalStateException("$name biçim: $k")
            }
        }
        // Görünüm etiketleri her dilde dolu olmalı.
        val labels = listOf("Sol alt", "Sağ alt", "Tam ekran", "Sol üst", "Sağ üst", "Orta",
            "Büyük başlık", "Alt bant", "Altyazı", "Renkli", "Bu kareyi uygula")
        // These labels must have a non-blank entry in every translation map.
        for (t in listOf(FilmEn, FilmDe, FilmFr, FilmEs))
            if (!labels.all { t[it]?.isNotBlank() == true }) throw IllegalStateException("etiket çevirisi eksik")
        return "${filmKeys.size} metin × ${langs.size} dil + Türkçe kaynak"
    }

    /** Stereo sesin [a, b) saniye aralığında ilk kanalın RMS'i. */
    private fun rms(pcm: Audio.Pcm, a: Float, b: Float): Double {
        var s = 0.0; var n = 0
        // Reads every second value of the interleaved buffer and scales it by 1/32768. An empty
        // range returns 0 because the divisor is at least 1.
        for (i in (a * pcm.rate).toInt() until (b * pcm.rate).toInt()) { val v = pcm.data[i * 2] / 32768.0; s += v * v; n++ }
        return Math.sqrt(s / n.coerceAtLeast(1))
    }

    /** Aynısı, 44,1 kHz stereo karışım dizisi için. */
    private fun rmsT(mix: FloatArray, a: Float, b: Float): Double {
        var q = 0.0; var n = 0
        // Same stride-2 read on the float mix, without scaling, so results are in raw sample
        // units. The envelope test uses only ratios between them.
        for (i in (a * 44100).toInt() until (b * 44100).toInt()) { q += mix[i * 2].toDouble() * mix[i * 2]; n++ }
        return Math.sqrt(q / n.coerceAtLeast(1))
    }
}
