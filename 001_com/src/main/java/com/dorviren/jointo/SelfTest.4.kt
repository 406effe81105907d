package com.dorviren.jointo

import org.json.JSONObject

class SelfTest {

    /**
     * The `check` calls inside each block take a Boolean and a message, so they resolve to
     * Kotlin's `check`, not this parameter. They throw IllegalStateException, and the block's
     * returned string is the case summary.
     */
    private fun workspaceTests(check: (String, () -> String) -> Unit) {
        val L = DockSide.LEFT
        val R = DockSide.RIGHT
        val lib = DeskPanel.LIBRARY
        val insp = DeskPanel.INSPECTOR
        val lay = DeskPanel.LAYERS

        check("çalışma alanı: JSON gidiş-dönüş") {
            val d = DeskLayout.default
            check(DeskLayout.parse(d.toJson().toString()) == d) { "varsayılan düzen aynı okunmadı" }
            val m = d.moveTo(lay, L).withWidth(L, 333f).withWidth(R, 401f)
                .hide(lib).copy(timeline = false, timelineH = 412f, libTab = 3, workspace = Workspace.EFFECTS)
            val back = DeskLayout.parse(m.toJson().toString())
            check(back == m) { "değiştirilmiş düzen farklı okundu: $back" }
            check(m.toJson().getInt("v") == 1) { "sürüm yazılmadı" }
            "sürüm 1, ${m.toJson().toString().length} bayt"
        }

        check("çalışma alanı: bozuk JSON → varsayılan") {
            check(DeskLayout.parse("{bozuk") == null) { "bozuk metin kabul edildi" }
            // Version 0 is rejected even when the columns are present; only "v":1 is accepted
            // here.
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
            check(o != null) { "onarılabilir JSON okunmadı" }
            check(o!!.left.map { it.panel } == listOf(lib)) { "sol sütun: ${o.left}" }
            check(o.right.map { it.panel } == listOf(insp, lay)) { "Katmanlar Özellikler'in altına eklenmedi: ${o.right}" }
            // Widths are clamped to 260..420 dp: 5 becomes 260 and 9999 becomes 420.
            check(o.leftW == 260f && o.rightW == 420f) { "genişlik sınırı: ${o.leftW}/${o.rightW}" }
            // A negative timeline height rises to the 155 dp minimum. An out-of-range libTab
            // becomes the last tab, and an unknown workspace name falls back to ANIMATE.
            check(o.timelineH == 155f && o.libTab == LibTab.entries.size - 1 &&
                o.workspace == Workspace.ANIMATE) { "sınırlar: $o" }
            // A 1e9 split weight is pulled into 0.05..20 rather than rejecting the file.
            check(o.right.all { it.weight >= 0.05f && it.weight <= 20f }) { "pay sınırı" }
            // An invalid active layout makes the whole bundle unreadable, not just that entry.
            check(DeskBundle.fromJson(JSONObject("{\"v\":1,\"active\":{\"v\":0}}")) == null) { "bozuk paket kabul edildi" }
            "bozuk ${4} biçim reddedildi, onarılabilir düzen düzeltildi"
        }

        check("çalışma alanı: eski tercihlerden taşıma") {
            // Migration yields null when no legacy key is present, so a fresh install keeps the
            // default.
            check(DeskLayout.fromLegacy { null } == null) { "eski anahtar yokken taşıma yapıldı" }
            val old = mapOf(
                "studio.lib" to false, "studio.insp" to true, "studio.tl" to false,
                "studio.tlH" to 400, "studio.libW" to 300, "studio.inspW" to 500,
                "studio.tab" to 2, "studio.ws" to "DRAW",
            )
            val m = DeskLayout.fromLegacy { old[it] } ?: error("taşınmadı")
            check(!m.isShown(lib) && m.isShown(insp) && m.isShown(lay)) { "görünürlük: ${m.hidden}" }
            // Legacy widths go through the same clamp, so inspW 500 becomes 420.
            check(!m.timeline && m.timelineH == 400f && m.leftW == 300f && m.rightW == 420f) { "ölçüler: $m" }
            check(m.libTab == 2 && m.workspace == Workspace.DRAW) { "sekme / çalışma alanı: ${m.libTab} ${m.workspace}" }
            // Katmanlar sağ sütunda Özellikler'in hemen altına yerleşir.
            check(m.sideOf(lay) == R && m.right.indexOfFirst { it.panel == lay } ==
                m.right.indexOfFirst { it.panel == insp } + 1) { "Katmanlar Özellikler'in altında değil" }
            // Yalnız tek eski anahtar olsa da taşınmalı.
            val one = DeskLayout.fromLegacy { if (it == "studio.tlH") 300 else null }
                ?: error("tek anahtar taşınmadı")
            // Keys that are absent keep their default values: library shown, timeline on.
            check(one.timelineH == 300f && one.isShown(lib) && one.timeline) { "tek anahtar: $one" }
            "kütüphane gizli, zaman çizelgesi 400 dp, genişlik 300 / 420 dp, Çizim"
        }

        check("çalışma alanı: taşı / yığ / gizle / ayır") {
            val d = DeskLayout.default
            val a = d.moveTo(lay, L)
            check(a.left.map { it.panel } == listOf(lib, lay) && a.right.map { it.panel } == listOf(insp)) { "sola taşı: $a" }
            check(a.moveTo(lay, L) == a) { "aynı sütuna taşımak değiştirdi" }
            // Yığ: kütüphaneyi Özellikler'in altına indir.
            val b = d.stackUnder(lib, insp)
            check(b.left.isEmpty() && b.right.map { it.panel } == listOf(insp, lib, lay)) { "altına yığ: ${b.right}" }
            // Boş sütun çizilmez.
            check(!b.fit(1400f, 900f).showLeft) { "boş sol sütun çizildi" }
            check(d.stackUnder(lay, lay) == d) { "kendi altına yığıldı" }
            // Gizlenen panel gösterilince eski yerine döner.
            val h = d.hide(insp)
            check(!h.isShown(insp) && h.sideOf(insp) == R && h.visible(R).map { it.panel } == listOf(lay)) { "gizle: $h" }
            check(h.show(insp).right.map { it.panel } == listOf(insp, lay) && h.show(insp).isShown(insp)) { "gizlenen yerine dönmedi" }
            // ayırıcı: payları yeniden dağıtır, sınırlar tutar.
            val s = d.resizeSplit(R, 0, 5f) // Özellikler büyür, Katmanlar küçülür
            // A large drag saturates at 15% / 85%, which is the figure printed in the summary.
            check(s.fraction(R, lay) >= 0.149f &&
                s.fraction(R, insp) <= 0.851f) { "ayırıcı sınırı: ${s.right}" }
            // Küçük kaydırma payı olduğu gibi aktarır.
            val s2 = d.resizeSplit(R, 0, -0.1f)
            // A small delta shifts the fraction by exactly that amount, here -0.1.
            check(kotlin.math.abs(s2.fraction(R, insp) - (d.fraction(R, insp) - 0.1f)) < 0.001f) { "ayırıcı kaydırma: ${s2.fraction(R, insp)}" }
            check(s.resetSplit(R).right.all { it.weight == 1f }) { "sıfırlama" }
            // Hazır düzen genişlikleri korur; Çizim'de kütüphane gizlenir.
            val p = DeskLayout.preset(Workspace.DRAW, a.withWidth(L, 350f))
            // The preset keeps the base layout's 350 dp left width but sets its own 170 dp
            // timeline height.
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
            val back = DeskBundle.fromJson(JSONObject(bundle.toJson().toString()))
                ?: error("paket okunmadı")
            check(back.active == a && back.named == bundle.named && back.saved.map { it.name } ==
                bundle.saved.map { it.name } && back.saved[1].layout == p && back.modified == 1234L) { "paket farklı" }
            // The exported bundle must stay under 64 KB of UTF-8; the Turkish characters take two
            // bytes each.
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
            // The sweep covers 600..2400 × 300..1400 in 50 dp steps for each layout.
            for (l in layouts) for (w in 600..2400 step 50) for (h in 300..1400 step 50) {
                val f = l.fit(w.toFloat(), h.toFloat())
                // A fixed 453 dp plus each shown column and its 7 dp must fit in w. For the
                // default 280/340 columns this is 453+287+347 = 1087 dp, so both fit at 1100.
                val used = 453f + (if (f.showLeft) f.leftW + 7f else 0f) + (if (f.showRight) f.rightW + 7f else 0f)
                check(used <= w + 0.01f) { "${w}×${h} taştı: $used" }
                // Fitting may only narrow a column, never below 260 dp and never past its own
                // width.
                if (f.showLeft) check(f.leftW >= 259.99f && f.leftW <= l.leftW + 0.01f) { "sol genişlik ${f.leftW}" }
                if (f.showRight) check(f.rightW >= 259.99f && f.rightW <= l.rightW + 0.01f) { "sağ genişlik ${f.rightW}" }
                if (f.timeline) {
                    check(f.timelineH >= 154.99f) { "zaman çizelgesi en küçükten kısa" }
                    // Yer varsa tuvale en az 220 dp kalmalı; yoksa zaman
                    // çizelgesi pencereyi aşmamalı.
                    if (h - 9f - 220f >= 155f) {
                        check(f.timelineH + 9f + 220f <= h + 0.01f) { "${w}×${h} tuvale yer kalmadı" }
                    } else check(f.timelineH + 9f <= h) { "${w}×${h} zaman çizelgesi taştı" }
                }
                // These counters are only reported, never asserted.
                if (f.leftW < l.leftW || f.rightW < l.rightW) shrunk++
                if (!f.showLeft && l.visible(L).isNotEmpty() || !f.showRight && l.visible(R).isNotEmpty()) collapsed++
            }
            // 1100 dp genişlikte iki sütun da sığar.
            check(DeskLayout.default.fit(1100f, 640f).run { showLeft && showRight && timeline }) { "1100 dp'de sütun gizlendi" }
            // Geniş pencerede ölçüler olduğu gibi kalır.
            val big = DeskLayout.default.copy(timelineH = 300f).fit(1920f, 1000f)
            check(big.leftW == 280f && big.rightW == 340f && big.timelineH == 300f) { "büyük pencerede ölçü değişti" }
            "taşma yok; $shrunk durumda daraldı, $collapsed durumda sütun gizlendi; 1100 dp'de iki sütun da görünür"
        }
    }
}
