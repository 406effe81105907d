package com.dorviren.jointo

import java.io.File
import kotlin.math.abs

class McpDocSlidesTest {

    companion object {
        private val docs = mutableListOf<String>()
        private val projects = mutableListOf<String>()
    }

    /** Slayt zinciri uçtan uca: oluştur → süzgeçle bul → çoğalt → taşı → gizle/göster → sil,
     *  sonra slayt ayarları, giriş efektleri, tema, şablon ve medya. */
    private fun slides(): String {
        val s = session()
        val id = call(s, "create_presentation",
            j("name" to "Slayt Çalışması", "theme" to "corporate", "lang" to "tr"))
            .getString("id")
        docs.add(id)
        // İki içerik slaytı ekle.
        call(s, "add_slide", j("layout" to "content", "title" to "İkinci", "body" to "- Bir\n- İki"))
        call(s, "add_slide", j("layout" to "content", "title" to "Üçüncü"))

        // Yeni sunum süzgeçle listede bulunmalı.
        val found = c(s, "list_presentations", j("query" to "Slayt Çalış"))
            .getJSONArray("presentations")
        check((0 until found.length()).any { found.getJSONObject(it).getString("id") == id }) { "liste" }

        // Çoğalt → taşı → gizle/göster → arada slaytı sil.
        c(s, "slide_op", j("op" to "duplicate", "slide" to 2))
        // One cover page plus the two added slides makes three, and the duplicate brings it to
        // four.
        var d = doc(id); check(d.pages.size == 4) { "çoğalt" }
        // After the move, the slide at position 1 is the one that gets hidden, shown again and
        // then deleted, so the count returns to three.
        c(s, "slide_op", j("op" to "move", "slide" to 4, "to" to 1))
        c(s, "slide_op", j("op" to "hide", "slide" to 1))
        d = doc(id); check(d.pages[0].slide?.hidden == true) { "gizle" }
        c(s, "slide_op", j("op" to "show", "slide" to 1))
        c(s, "slide_op", j("op" to "delete", "slide" to 1))
        d = doc(id); check(d.pages.size == 3 && d.pages.all { it.slide?.hidden != true }) { "sil / göster" }
        // Only three slides remain here, so slide 9 must be rejected with text containing "out of
        // range".
        check(f(s, "slide_op", j("op" to "move", "slide" to 9, "to" to 1)).contains("out of range")) { "aralık" }

        // Tüm slayt ayarları tek çağrıda: düzen, arka plan, bölüm, süre.
        c(s, "set_slide", j(
            "slide" to 2, "layout" to "two", "background" to "#112233",
            "section" to "Bölüm A", "advance" to 4))
        d = doc(id)
        val p2 = d.pages[1]
        val sl = p2.slide
        // "#112233" must be stored as an opaque colour: 0xFF112233 read as a signed Int. An
        // advance of 4 is stored as 4f.
        check(sl?.layout == "two" && p2.bg == 0xFF112233.toInt() && sl?.bgCustom == true
            && sl?.section == "Bölüm A" && sl?.advance == 4f) { "slayt ayarı" }
        // Düzen başlığı yerleştirdi; metni silmedi.
        val plain = (p2.elements.firstOrNull { it.role == "ph:title" } as? DocText)?.rich?.plain
        check(plain == "İkinci") { "düzende başlık korunmadı" }
        // Arka planı temaya geri: özel zemin kalkmalı, bölüm adı silinmeli.
        c(s, "set_slide", j("slide" to 2, "background" to "theme", "section" to ""))
        d = doc(id)
        // An empty section string must clear the section to null rather than store "".
        check(d.pages[1].slide?.bgCustom != true && d.pages[1].slide?.section == null) { "tema zemini" }

        // ── Giriş efektleri ──
        val title = d.pages[1].elements.first { it.role == "ph:title" }.id
        // The "two" layout set above is what supplies the ph:left placeholder.
        val left = d.pages[1].elements.first { it.role == "ph:left" }.id
        // Başlığa kaydırma girişi, sol gövdeye kelime kelime girişi.
        c(s, "set_slide_animation", j(
            "element" to title, "effect" to "slide", "direction" to "up",
            "trigger" to "click", "duration" to 0.7, "delay" to 0.1))
        val an = c(s, "set_slide_animation", j(
            "element" to left, "effect" to "words", "trigger" to "after", "order" to 1))
        // order 1 → sol öğe ilk sırada; tıklama sayısı en az 1.
        val entrances = an.getJSONArray("entrances")
        check(entrances.getJSONObject(0).getString("e") == left
            && an.getInt("clicks") >= 1) { "sıra: $an" }
        d = doc(id)
        val slide3 = d.pages[1].slide!!
        val en = slide3.anims.first { it.id == title }
        check(en.preset == AnimPreset.SLIDE && en.dir == AnimDir.UP
            && en.dur == 0.7f && en.delay == 0.1f) { "giriş" }
        // "none" giriş efektini kaldırır.
        c(s, "set_slide_animation", j("element" to left, "effect" to "none"))
        val slide4 = doc(id).pages[1].slide!!
        // Only the title's entrance is left after the left element's entrance is removed.
        check(slide4.anims.size == 1) { "giriş kaldır" }
        // Metin efekti şekle uygulanamaz.
        val shape = call(s, "doc_add_element", j("kind" to "shape", "page" to 2))
            .getString("element")
        // "type" is a text effect, so the shape must be refused with text containing "not
        // available".
        check(f(s, "set_slide_animation", j("element" to shape, "effect" to "type"))
            .contains("not available")) { "metin efekti şekilde" }

        // ── Tema: önce hazır tema, sonra tek tek ayarlar.
        c(s, "set_slide_theme", j("theme" to "forest"))
        // Tek çağrıda: vurgu + zemin çifti + iki yazı tipi + süs + logo.
        c(s, "set_slide_theme", j(
            "accent" to "#13452D", "cover_background" to "#0B2A1C",
            "content_background" to "#FFFFFF", "heading_font" to "montserrat",
            "body_font" to "nunito", "ornament" to "felt", "logo" to false))
        d = doc(id)
        val th = SlideTheme.of(d)
        // cover_background is expected in bg2 and content_background in onBg2.
        check(th.accent == 0xFF13452D.toInt() && th.bg2 == 0xFF0B2A1C.toInt()
            && th.onBg2 == 0xFFFFFFFF.toInt() && th.head == "montserrat"
            && th.body == "nunito" && th.deco == "felt" && !th.logo) { "tema: ${th.toJson()}" }
        // Kapak slaytı kapak zeminini alır.
        check(d.pages[0].bg == 0xFF0B2A1C.toInt()) { "kapak zemini" }
        // Oran 4:3: her slaytın genişliği 254 mm.
        c(s, "set_slide_theme", j("aspect" to "4:3"))
        d = doc(id)
        // The width is compared with a 0.1 mm tolerance because it is a float.
        check(d.pages.all { abs(it.wMm - 254f) < 0.1f }) { "oran" }
        // Şablon yeni slayt ekler, sunumun oranında.
        val added = c(s, "apply_slide_template",
            j("template" to "agenda", "lang" to "tr")).getInt("added")
        d = doc(id)
        // Three slides existed before the template, so the total must be exactly 3 + added.
        check(added > 0 && d.pages.size == 3 + added
            && d.pages.all { abs(it.wMm - 254f) < 0.1f }) { "şablon" }
        // Madde öğesi "-" satırlarını madde işaretli paragraflara çevirir.
        val bl = call(s, "doc_add_element",
            j("kind" to "bullets", "page" to 1, "text" to "- Keçe\n- Düğme")).getString("element")
        val bp = doc(id).element(bl)!!.second as DocText
        check(bp.rich.paras.all { it.style.list == ParaList.BULLET }) { "madde" }

        // Medya varlıkları: klip yolla, animasyon proje kimliğiyle bağlanır.
        val mp4 = File(dir, "klip.mp4")
        // The presentation's own mp4 export supplies the clip file used as the video source.
        call(s, "export_presentation", j(
            "path" to mp4.absolutePath, "format" to "mp4",
            "seconds_per_slide" to 0.5, "width" to 320))
        val vid = call(s, "doc_add_element", j(
            "kind" to "video", "page" to 1, "path" to mp4.absolutePath))
            .getString("element")
        val pr = call(s, "create_project", j("name" to "Slayt animasyonu", "frames" to 2))
            .getString("project_id")
        // The companion lists hold ids across instances of this class.
        projects.add(pr)
        val anim = call(s, "doc_add_element", j(
            "kind" to "animation", "page" to 1, "project" to pr, "w" to 100))
            .getString("element")
        // İki medyayı birden: döngü kapansın, kendiliğinden oynamasın.
        c(s, "doc_update_element", j(
            "elements" to arr(vid, anim), "loop" to false, "autoplay" to false))
        d = doc(id)
        val v = d.element(vid)!!.second as DocMedia
        check(v.kind == "video" && File(v.src).isFile && !v.loop) { "medya" }
        val m = d.element(anim)!!.second as DocMedia
        // An animation element keeps the project id as its src, not a file path.
        check(m.kind == "project" && m.src == pr && m.w == 100f && !m.autoplay) { "medya" }

        return "${d.pages.size} slayt"
    }

}
