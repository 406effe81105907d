/*
 * Runs a series of named self-checks by handing each block to the caller's check callback in
 * written order. The blocks cover per-company tagging and filtering of projects, films, documents
 * and music; the company and tab MCP tools called directly; tab list behaviour; translation
 * coverage; and pixel checks on off-screen renders of the title bar, avatar, home screen and
 * menus. The blocks change shared global state (Companies, Tabs, I18n, Prefs), so each saves the
 * originals first and puts them back in finally blocks. A block returns a summary string on
 * success and fails by throwing, and the rendering blocks write PNG samples into outDir.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.UUID
import org.jetbrains.skia.Bitmap
import org.json.JSONObject

/**
 * Fonksiyonel sınama: çoklu şirket (etiketleme, süzme, kaldırma),
 * MCP şirket araçları, sekmeler, üst çubuk çizimi ve dillerdeki
 * karşılıklar.
 *
 * Sınamanın değiştirdiği şirketler, dosyalar ve şirkete özel anahtarlar
 * sonda temizlenir; etkin şirket ve süzme eski hâline döner.
 */
object CompanySelfTest {

    /** Doğrulama başarısız olunca atılır; sebep iletinin kendisidir. */
    private fun eq(actual: Any?, expected: Any?, what: String) {
        // Uses !=, which is structural equality, so lists compare element by element and null
        // equals null; eq(listOf("t2"), listOf("t2"), …) passes even though the two lists are
        // different objects.
        if (actual != expected)
            error("$what: beklenen «$expected», gelen «$actual»")
    }

    /**
     * @param outDir çizim örneklerinin yazılacağı dizin
     * @param check her sınamayı adıyla çalıştırır; sınama bir özet döndürür
     */
    fun run(outDir: File, check: (label: String, verify: () -> String) -> Unit) {
        // Used only during cleanup, to clear the company-suffixed keys that a temporary company
        // may have left behind.
        val prefs = Prefs.of("jointo")

        // Sınamalar bittiğinde etkin şirket ve "Tüm şirketler" geri yüklenir.
        val active0 = Companies.activeId
        // Captured before any block runs; both company blocks restore these two values in their
        // finally clauses, so later blocks and the app see the original company and filter.
        val all0 = Companies.all

        // Inside the blocks, check(Boolean) { … } resolves to the standard library check, which
        // throws IllegalStateException, because its arguments don't fit this parameter's (String,
        // () -> String) type.
        check("çoklu şirket: şirket başına bilgiler, dosya etiketi, süzme, kaldırma") {
            // The test starts from "main" because the next assertion expects that company's key to
            // be the bare, unsuffixed name.
            Companies.switch("main")
            // İlk şirketin anahtarı eski (etiketsiz) anahtarla aynı.
            eq(Companies.key("brand.kit"), "brand.kit", "ilk şirketin anahtarı eskisiyle aynı")
            // These baselines are taken before the test company exists and are compared again
            // after switching back, to show that writes in the new company did not leak into main.
            val mainParty = BusinessProfile.company().name
            val mainSeq = DocNumbers.peek("TST")
            val store = ProjectStore()
            val films = FilmStore()
            // Cleanup lambdas are queued here as each file is saved. The finally block runs every
            // one, each wrapped in runCatching, so a failed delete does not skip the rest.
            val dirty = mutableListOf<() -> Unit>()
            // Created outside try on purpose: if add itself throws there is nothing to remove, and
            // once it succeeds, c is in scope for the finally block.
            val c = Companies.add("Denetim Şirketi")
            try {
                eq(Companies.activeId, c.id, "eklenen şirkete geçildi")
                // For example, an id "abc" gives "brand.kit@abc". The same "$key@$id" form is what
                // the cleanup later clears through prefs.
                eq(Companies.key("brand.kit"), "brand.kit@${c.id}", "şirket anahtarı")

                // Firma bilgisi ve belge sayacı şirkete özel.
                BusinessProfile.saveCompany(Party("Denetim A.Ş."))
                // After two next calls, the peeked number is expected to end in "0003". That only
                // holds if this company's counter started fresh rather than continuing main's
                // sequence.
                DocNumbers.next("TST"); DocNumbers.next("TST")
                eq(DocNumbers.peek("TST").takeLast(4), "0003", "şirketin kendi belge sayacı")
                eq(Companies.legalName(c.id), "Denetim A.Ş.", "unvan")

                // Proje: etiket diske yazılır.
                val p = Templates.create(TemplateKind.BLANK, "Şirket denetim", Aspect.SQUARE, 12, -1, null)
                // The delete is queued right after the save, so the file is removed even if the
                // assertion on the next line throws.
                store.save(p); dirty += { store.delete(p, false) }
                eq(store.load(p.id)?.company, c.id, "proje etiketi (diske yazıldı)")

                // Film etiketi.
                val f = Film(UUID.randomUUID().toString(), "Şirket filmi", 1280, 720)
                films.save(f); dirty += { films.delete(f, false) }
                eq(films.load(f.id)?.company, c.id, "film etiketi")

                // Belge: etiket JSON gidiş-dönüşünde korunur.
                val d = DocProject.blank("Şirket belgesi")
                DocStore.save(d); dirty += { DocStore.delete(d.id) }
                eq(DocStore.load(d.id)?.company, c.id, "belge etiketi")
                // Checks that the company tag survives toJson/fromJson without going through
                // DocStore, in addition to the disk round trip above.
                eq(DocProject.fromJson(d.toJson()).company, c.id, "belge JSON gidiş-dönüşü")

                // Müzik etiketi.
                val m = MusicStore.create("Şirket müziği")
                // No explicit save precedes the load below, so create is expected to persist the
                // track on its own.
                dirty += { MusicStore.delete(m.id) }
                eq(MusicStore.load(m.id)?.company, c.id, "müzik etiketi")

                // Başka şirketteyken yeniden kaydetmek dosyanın şirketini korur.
                Companies.switch("main")
                // While main is active, the file tagged for c is loaded and saved again. The
                // assertion expects save to keep an existing tag rather than stamp the active
                // company.
                val loaded = store.load(p.id)!!
                store.save(loaded)
                eq(store.load(p.id)?.company, c.id, "kayıtlı dosyanın şirketi korunur")

                // Bulut indirmesi gibi kaydedilen dosya etiketsiz kalır.
                val q = Templates.create(TemplateKind.BLANK, "Buluttan", Aspect.SQUARE, 12, -1, null)
                // The two-argument save with false is expected to leave the project untagged
                // (company null), which main then treats as its own.
                store.save(q, false); dirty += { store.delete(q, false) }
                eq(store.load(q.id)?.company, null, "bulut indirmesi etiketsiz kalır (ilk şirket)")

                // İlk şirkette yalnız etiketsiz dosyalar görünür.
                check(!Companies.visible(p.company) && Companies.visible(null)) {
                    "ilk şirkette denetim dosyası görünmemeli"
                }
                // The document index is expected to apply the same company filter as
                // Companies.visible, so d, which is tagged for c, must be absent while main is
                // active.
                check(DocsIndex.list().none { it.id == d.id }) { "belge listesi süzülmedi" }

                // Firma bilgisi de şirkete göredir: ilk şirketin değeri değişmedi.
                eq(BusinessProfile.company().name, mainParty, "ilk şirketin firma bilgisi değişmedi")
                // Compares the full peeked string, not only the last four digits, against the
                // value taken before the test company was added.
                eq(DocNumbers.peek("TST"), mainSeq, "ilk şirketin belge sayacı değişmedi")

                // "Tüm şirketler" süzmeyi kaldırır.
                Companies.all = true
                // With the all flag set, the visibility check and the document index must both
                // ignore company tags.
                check(Companies.visible(p.company) &&
                      DocsIndex.list().any { it.id == d.id })  { "Tüm şirketler süzmemeli" }
                // Reset before switching, so the next visibility check tests real per-company
                // filtering.
                Companies.all = false

                // Denetim şirketinde yalnız kendi dosyaları.
                Companies.switch(c.id)
                check(Companies.visible(p.company) && !Companies.visible(null)) {
                    "denetim şirketinde yalnız onun dosyaları"
                }

                // Yeniden adlandırma; kaldırınca ilk şirkete dönülür.
                Companies.update(c.id, "Denetim 2", Companies.COLORS[2])
                // Only the name is asserted; the colour passed to update is not checked.
                eq(Companies.list().first { it.id == c.id }.name, "Denetim 2", "ad değişti")
                // Removing the active company is expected to move activeId back to "main".
                Companies.remove(c.id)
                eq(Companies.activeId, "main", "kaldırınca ilk şirkete dönüldü")
                // p still carries c's id as its tag, yet after removal it must load and be visible
                // in main. Files of a removed company are expected to fall back to the first
                // company.
                check(Companies.visible(p.company) && store.load(p.id) != null) {
                    "kaldırılan şirketin dosyası ilk şirkette görünmeli"
                }

                "proje / film / belge / müzik etiketlendi; firma bilgisi, belge sayacı ayrı; süzme, Tüm şirketler, kaldırma doğru"
            } finally {
                // Runs before the company is removed, so files are deleted while their tag still
                // names an existing company.
                dirty.forEach { runCatching { it() } }
                // Sınama yarıda kaldıysa şirket yine de kaldırılır.
                if (Companies.list().any { it.id == c.id }) Companies.remove(c.id)
                // Şirkete özel anahtarlar silinir.
                for (key in listOf("brand.company", "docs.seq", "docs.customers",
                                   "brand.kit", "brand.kitB")) {
                    // A null value is used to clear each key. The list includes keys this block
                    // never writes, which covers anything the new company may have stored.
                    prefs.put("$key@${c.id}", null)
                }
                // Restores the company from before all blocks, not necessarily "main".
                Companies.switch(active0)
                Companies.all = all0
            }
        }

        // The MCP tools are called in-process with a session, the way an agent would call them, so
        // their JSON argument handling is tested too.
        check("MCP: şirket araçları (listele, ekle, geç, firma bilgisi etkin şirkette, dosya taşı, kaldır), sekmeler") {
            // Araçlar bir ajanın çağıracağı gibi doğrudan çağrılır.
            val tools = (McpCompany.tools().asSequence() + McpBusiness.tools().asSequence())
                .associateBy { it.name }
            // One session is shared by every call and callFails in this block.
            val s = McpServer.newSession()
            // Builds a JSONObject from the pairs and runs the named tool. An error result is
            // turned into an exception, and a missing structured result becomes an empty object,
            // so optString then yields its default rather than a null dereference.
            fun call(n: String, vararg kv: Pair<String, Any?>): JSONObject =
                tools.getValue(n).run(s, JSONObject().apply { kv.forEach { (k, v) -> put(k, v) } }).let {
                    if (it.isError) error("$n hata verdi: ${it.content}")
                    it.structured ?: JSONObject()
                }
            // Returns true when the tool reports isError or throws OpsError. Any other exception,
            // including an unknown tool name from getValue, gives false and so fails the check.
            fun callFails(n: String, vararg kv: Pair<String, Any?>): Boolean = runCatching {
                tools.getValue(n).run(s, JSONObject().apply { kv.forEach { (k, v) -> put(k, v) } }).isError
            }.getOrElse { it is OpsError }

            // Şirket işaretleri.
            val all = McpTools.all().associateBy { it.name }
            // Flags are read from McpTools.all rather than the merged map above, so the tools are
            // expected to be registered there too.
            check(all.getValue("remove_company").destructive &&
                  !all.getValue("set_file_company").destructive &&
                  all.getValue("list_companies").readOnly) { "işaretler" }
            // Şirket araçlarının profili "projects".
            check(McpCompany.TOOLS.all { all.getValue(it).profile == "projects" }) { "profil" }

            Companies.switch("main")
            // Read while main is active; used later to show that the profile write went only to
            // the new company.
            val mainName = call("get_company_profile").optString("name")
            // add_company is expected to switch to the new company, which the list check below
            // asserts.
            val id = call("add_company", "name" to "MCP Şirketi", "color" to "#1D9E75").getString("id")
            val dirty = mutableListOf<() -> Unit>()
            try {
                // Eklenen şirkete geçilir.
                val listed = call("list_companies").getJSONArray("companies")
                // JSONArray has no Kotlin iterator, so indices are walked. The check passes only
                // if one entry has both the new id and active set to true.
                check((0 until listed.length()).any {
                    listed.getJSONObject(it).optString("id") == id &&
                        listed.getJSONObject(it).optBoolean("active")
                }) { "eklenen etkin değil" }
                // Firma bilgisi etkin şirkete yazılır.
                call("set_company_profile", "name" to "MCP Ticaret Ltd.")
                eq(call("get_company_profile").optString("name"), "MCP Ticaret Ltd.", "firma bilgisi etkin şirkette")
                // After this switch, reading the profile must give main's original name, not the
                // one just written.
                call("switch_company", "company" to "main")
                eq(call("get_company_profile").optString("name"), mainName, "ilk şirketin firma bilgisi değişmedi")
                call("rename_company", "company" to id, "name" to "MCP 2")
                eq(Companies.list().first { it.id == id }.name, "MCP 2", "yeniden adlandırma")

                // Dosya taşıma: dosya ilk şirkette, hedef MCP 2.
                val p = Templates.create(TemplateKind.BLANK, "Taşınacak", Aspect.SQUARE, 12, -1, null)
                OpsHub.store.save(p); dirty += { OpsHub.store.delete(p, false) }
                // The target company is given by its new name "MCP 2", not its id, and the
                // assertion expects the stored tag to be the id. It also expects the reported kind
                // to be "project".
                eq(call("set_file_company", "file" to p.id, "company" to "MCP 2").optString("kind"), "project", "taşınan tür")
                eq(OpsHub.store.load(p.id)?.company, id, "proje taşındı")
                // Olmayan bir dosyayı taşımak reddedilmeli.
                check(callFails("set_file_company", "file" to "yok-boyle-dosya", "company" to id)) {
                    "olmayan dosya hata vermeli"
                }

                // İlk şirket kaldırılamaz.
                check(callFails("remove_company", "company" to "main")) { "ilk şirket kaldırılamamalı" }

                // "all" Tüm şirketler'e geçer; kaldırılan şirketin dosyası ilk şirkette görünür.
                call("switch_company", "company" to "all")
                // Switching to "all" is expected to set the all flag rather than change the active
                // company.
                check(Companies.all) { "Tüm şirketler" }
                call("switch_company", "company" to "main")
                // Switching to main first makes the test company non-active before it is removed.
                call("remove_company", "company" to id)
                // Same fallback as the first block: p keeps the removed id as its tag, yet it must
                // be visible from main.
                check(Companies.list().none { it.id == id } &&
                      Companies.visible(OpsHub.store.load(p.id)?.company)) {
                    "kaldırınca dosya ilk şirkette"
                }

                // Sekme araçları.
                val tabs0 = Tabs.open.toList()
                // The tab list, active tab and select hook are global, so all three are saved and
                // put back in the finally block below.
                val active00 = Tabs.active
                val select0 = Tabs.select
                try {
                    Tabs.open.clear()
                    // Seçim yalnız etkin sekmeyi değiştirir.
                    Tabs.select = { Tabs.active = it }
                    Tabs.note(TabKind.DOC, "t1", "Teklif")
                    Tabs.note(TabKind.FILM, "t2", "Film")
                    val tabs = call("list_tabs")
                    eq(tabs.getJSONArray("tabs").length(), 2, "sekme sayısı")
                    // Index 1 is "t2", the most recently noted tab, which is expected to be the
                    // active one.
                    eq(tabs.getJSONArray("tabs").getJSONObject(1).optBoolean("active"), true, "etkin sekme")
                    call("open_tab", "tab" to "t1")
                    eq(Tabs.active?.id, "t1", "open_tab")
                    call("close_tab", "tab" to "t1")
                    eq(Tabs.open.map { it.id }, listOf("t2"), "close_tab")
                    // "home" is expected to clear the active tab (null) rather than name a tab.
                    call("open_tab", "tab" to "home")
                    eq(Tabs.active, null, "Ana sayfa")
                } finally {
                    // Clearing before addAll restores the exact saved order without duplicates.
                    Tabs.open.clear(); Tabs.open.addAll(tabs0)
                    Tabs.active = active00; Tabs.select = select0
                }

                "ekle / geç / yeniden adlandır / taşı / kaldır, firma bilgisi şirkete göre, sekmeler; işaretler ve profil doğru"
            } finally {
                // Same cleanup order as the first block: files first, then the company, then its
                // suffixed keys, then the original active company and filter.
                dirty.forEach { runCatching { it() } }
                if (Companies.list().any { it.id == id }) Companies.remove(id)
                for (key in listOf("brand.company", "docs.seq", "docs.customers",
                                   "brand.kit", "brand.kitB")) {
                    prefs.put("$key@$id", null)
                }
                Companies.switch(active0); Companies.all = all0
            }
        }

        // This block checks tab ordering, de-duplication, neighbour selection on close and the
        // 12-tab cap, with the select hook recording each choice.
        check("sekmeler: açılan dosya sekme olur, en çok 12, kapatınca komşusu etkin") {
            val tabs0 = Tabs.open.toList()
            val active0 = Tabs.active
            val select0 = Tabs.select
            try {
                Tabs.open.clear(); Tabs.active = null
                // Seçilen sekmeler sırayla kaydedilir.
                val picked = mutableListOf<String?>()
                // Records each selected id, with null for the home page, so the test can see which
                // tab close chose next.
                Tabs.select = { picked += it?.id; Tabs.active = it }

                Tabs.note(TabKind.PROJECT, "a", "A")
                Tabs.note(TabKind.FILM, "b", "B")
                Tabs.note(TabKind.DOC, "c", "C")
                eq(Tabs.open.map { it.id }, listOf("a", "b", "c"), "sıra")

                // Yeniden açmak başlığı günceller, çoğaltmaz.
                Tabs.note(TabKind.PROJECT, "a", "A2")
                // A second note for the same id "a" must update that tab in place. The count stays
                // 3 and the title becomes "A2".
                eq(Tabs.open.size, 3, "aynı dosya yeni sekme açmaz")
                eq(Tabs.open[0].title, "A2", "başlık güncellenir")
                eq(Tabs.active?.id, "a", "etkin")

                // Etkin kapanınca sağdaki etkin olur.
                Tabs.close(Tabs.open[0])
                // Closing the active tab at index 0 is expected to select its right neighbour,
                // "b".
                eq(picked.last(), "b", "etkin kapanınca sağdaki")
                // Sonuncuyu da kapayınca ana sayfaya (sekmesiz) dönülür.
                Tabs.close(Tabs.open.last()); Tabs.close(Tabs.open.last())
                // Trace: after "a" closes, the list is [b, c] and b is active. Closing c and then
                // b empties the list, so the last recorded pick is null, the home page.
                eq(picked.last(), null, "son sekme kapanınca Ana sayfa")

                // Tavan: eski sekmeler düşer.
                repeat(15) { Tabs.note(TabKind.DOC, "d$it", "D$it") }
                // The list is empty before the repeat. Adding d0 through d14 is 15 tabs, so with a
                // cap of 12 the three oldest (d0, d1, d2) drop and d3 is first.
                eq(Tabs.open.size, 12, "en çok 12")
                eq(Tabs.open.first().id, "d3", "en eski düşer")

                "ekleme, tekrar, başlık, kapatma, sınır doğru"
            } finally {
                Tabs.open.clear(); Tabs.open.addAll(tabs0)
                Tabs.active = active0; Tabs.select = select0
            }
        }

        // Checks translation coverage: every string passed to tr or trf in three source files must
        // have a translation in each non-Turkish language.
        check("çoklu şirket ve üst çubuk: metinler beş dilde") {
            // Switches the global language, translates and switches back, so each lookup leaves
            // I18n as it found it.
            fun trf(key: String, lang: Lang): String {
                val old = I18n.lang; I18n.set(lang)
                return tr(key).also { I18n.set(old) }
            }
            // Çeviri anahtarları kaynak dosyalardaki tr/trf çağrılarından çıkarılır.
            val trfBody = Regex("""\btrf?\("((?:[^"\\]|\\.)+)"""")
            // The paths are relative to the working directory. Files that are not found are
            // filtered out silently, which shrinks the key set rather than failing.
            val keys = listOf("CompanyUi.kt", "TitleBar.kt", "Companies.kt")
                .map { File("src/main/kotlin/com/dorviren/jointo/$it") }
                .filter { it.isFile }
                .flatMap { f -> trfBody.findAll(f.readText()).map { it.groupValues[1] }.toList() }
                .toSet()
            val missing = mutableListOf<String>()
            // Almancada "Menü" aynı yazılır.
            for (k in keys) for (l in listOf(Lang.EN, Lang.DE, Lang.FR, Lang.ES))
                // A key counts as missing when the translation comes back unchanged. Lang.TR is
                // not in the loop, and German "Menü" is exempt because its translation is written
                // the same way.
                if (trf(k, l) == k && !(k == "Menü" && l == Lang.DE)) missing += "$k (${l.code})"
            check(missing.isEmpty()) { "eksik çeviri: $missing" }
            "eksik yok"
        }

        // Renders the title bar, avatar, home screen and menus off-screen. Some results are saved
        // as PNGs; others are checked by sampling pixels.
        check("üst çubuk ve şirket menüsü: 3 dilde çizim") {
            val old = I18n.lang
            val tabs0 = Tabs.open.toList()
            val active0 = Tabs.active
            // Collects the file names and check summaries that become this block's result string.
            val out = mutableListOf<String>()
            try {
                // Üst çubuk: etkin şirket ve sekme şeridi birlikte, üç dilde.
                Tabs.open.clear()
                Tabs.note(TabKind.DOC, "x1", "Fiyat teklifi")
                Tabs.note(TabKind.PROJECT, "x2", "Logo animasyonu")
                Tabs.note(TabKind.FILM, "x3", "Tanıtım filmi")
                for (l in listOf(Lang.TR, Lang.DE, Lang.EN)) {
                    I18n.set(l)
                    // At density 1, dp equals px, so the 40-pixel height matches the Windows bar
                    // height tested further down.
                    val sc = ImageComposeScene(width = 1280, height = 40, density = Density(1f),
                        content = { TitleBarContent(editable = true, menus = true, mac = false, logo = {},
                            brandMark = { m -> Box(m) { CompanyAvatar(Companies.active, BarMetrics.WIN.avatar) } },
                            onBrand = {}, onNew = {}, onClose = {}) })
                    try {
                        var img = sc.render(0L)
                        // render takes a time in nanoseconds. Four more frames at 50 ms steps
                        // reach 200 ms, so the tab width animation can settle before the image is
                        // kept.
                        for (i in 1 until 5) img = sc.render(i * 50_000_000L)   // sekme genişlik animasyonu oturur
                        // encodeToData can return null. The PNG is then not written, but its name
                        // is still added to the summary.
                        img.encodeToData()?.bytes?.let {
                            File(outDir, "titlebar_${l.code}.png").writeBytes(it)
                        }
                        out += "titlebar_${l.code}.png"
                    } finally {
                        // Each scene is closed in finally so that a failed render does not leak
                        // its native resources.
                        sc.close()
                    }
                }
                // Düğmeler her genişlikte ve sekme sayısında en sağda kalmalı.
                I18n.set(Lang.TR)
                // This runs six combinations: no tabs and three tabs, each at three window widths.
                for (tabs in listOf(0, 3)) for (w in listOf(1100, 1920, 2560)) {
                    Tabs.open.clear(); Tabs.active = null
                    if (tabs > 0) {
                        Tabs.note(TabKind.DOC, "x1", "Fiyat teklifi")
                        Tabs.note(TabKind.PROJECT, "x2", "Logo animasyonu")
                        Tabs.note(TabKind.FILM, "x3", "Tanıtım filmi")
                    }
                    val sc = ImageComposeScene(width = w, height = 40, density = Density(1f),
                        content = { TitleBarContent(editable = true, menus = true, mac = false, logo = {},
                            brandMark = { m -> Box(m) { CompanyAvatar(Companies.active, BarMetrics.WIN.avatar) } },
                            onBrand = {}, onNew = {}, onClose = {}) })
                    try {
                        var img = sc.render(0L)
                        for (i in 1 until 4) img = sc.render(i * 50_000_000L)
                        // The bitmap is needed for getColor pixel reads; the Image itself is not
                        // read pixel by pixel here.
                        val bmp = Bitmap.makeFromImage(img)
                        // Bu sütunda parlak piksel var mı?
                        val bright = { x: Int ->
                            (12..28).any { y ->
                                val c = bmp.getColor(x, y)
                                (c shr 16 and 0xFF) > 180 && (c and 0xFF) > 180
                            }
                        }
                        // A column counts as bright if any pixel in rows 12 to 28 has red and blue
                        // channels above 180. At 1100 px, the close button must show in columns
                        // 1070 to 1083.
                        check((w - 30 until w - 16).any(bright)) { "${w}px, $tabs sekme: kapat düğmesi en sağda değil" }
                        // Düğmelerin solundaki son parlak sütun düğmelerden uzakta olmalı.
                        val leftEnd = (0 until w - 150).lastOrNull(bright) ?: 0
                        // At 1100 px, the last bright column left of 950 must be below 800. If
                        // there is none, leftEnd is 0 and the check passes.
                        check(leftEnd < w - 300) {
                            "${w}px, $tabs sekme: simge ${leftEnd}px'te, düğmelere yakın (düğmeler kaymış)"
                        }
                    } finally {
                        sc.close()
                    }
                }
                out += "düğmeler 1100/1920/2560 px, 0 ve 3 sekmede en sağda"

                // Şirket harfi rozetin ortasında olmalı; birkaç ölçekte sınanır.
                for (dens in listOf(1f, 1.25f, 1.5f, 2f)) {
                    // The letters mix capitals with accents and a descender-like J, and some sizes
                    // differ, to test vertical and horizontal centring.
                    for ((letter, dp) in listOf("E" to 20, "H" to 20, "M" to 26, "Ş" to 20, "Ö" to 20, "J" to 22)) {
                        val c = Company("x", "${letter}irket", Companies.COLORS[0])
                        // The size is truncated to whole pixels. For example, 26 dp at density
                        // 1.25 gives 32.5, which becomes 32 px.
                        val sz = (dp * dens).toInt()
                        val sc = ImageComposeScene(width = sz, height = sz, density = Density(dens),
                            content = { JointoTheme { CompanyAvatar(c, dp.dp) } })
                        try {
                            var img = sc.render(0L)
                            for (i in 1 until 4) img = sc.render(i * 50_000_000L)
                            val bmp = Bitmap.makeFromImage(img)
                            // Beyaza yakın piksellerin sınır kutusunun merkezi
                            // rozetin merkezinde olmalı.
                            val pts = (0 until sz).flatMap { x -> (0 until sz).map { y -> x to y } }
                                .filter { (x, y) ->
                                    val px = bmp.getColor(x, y)
                                    (px shr 16 and 0xFF) > 200 && (px shr 8 and 0xFF) > 200 && (px and 0xFF) > 200
                                }
                            check(pts.isNotEmpty()) { "$letter: harf çizilmedi" }
                            // The centre of the bounding box of near-white pixels, rather than the
                            // mean, so stroke weight does not pull the centre.
                            val cx = (pts.minOf { it.first } + pts.maxOf { it.first }) / 2f
                            val cy = (pts.minOf { it.second } + pts.maxOf { it.second }) / 2f
                            // The pixel centre of the square. For 20 px, columns 0 to 19 give 9.5.
                            val mid = (sz - 1) / 2f
                            // The tolerance scales with density: 0.75 px at 1x and 1.5 px at 2x.
                            val tol = 0.75f * dens
                            check(kotlin.math.abs(cx - mid) <= tol && kotlin.math.abs(cy - mid) <= tol) {
                                "$letter ($sz px, ölçek $dens): harf ortada değil (merkez ${"%.1f".format(cx)}, ${"%.1f".format(cy)}; beklenen $mid)"
                            }
                        } finally {
                            sc.close()
                        }
                    }
                }
                out += "şirket harfi ortada"

                // Üst çubuk yüksekliği platforma göre: macOS'ta 28dp, Windows'ta 40dp;
                // ikisinde de içerik dikeyde ortalanır.
                for ((mac, bar) in listOf(true to 28, false to 40)) {
                    Tabs.open.clear(); Tabs.active = null
                    Tabs.note(TabKind.DOC, "x1", "Fiyat teklifi")
                    // The scene is 60 px tall, taller than either bar, so rows below the bar are
                    // left for the white background.
                    val sc = ImageComposeScene(width = 1280, height = 60, density = Density(1f),
                        content = {
                            JointoTheme {
                                // The white fill below the bar makes those rows differ from the
                                // bar colour, so counting matching rows gives the bar height.
                                Column(Modifier.fillMaxSize().background(Color.White)) {
                                    TitleBarContent(editable = false, menus = !mac,
                                        metrics = if (mac) BarMetrics.MAC else BarMetrics.WIN, mac = mac,
                                        logo = {}, brandMark = {}, onBrand = {}, onNew = {}, onClose = {})
                                }
                            }
                        })
                    try {
                        var img = sc.render(0L)
                        for (i in 1 until 4) img = sc.render(i * 50_000_000L)
                        val bmp = Bitmap.makeFromImage(img)
                        // The alpha byte is masked off so that only RGB is compared.
                        val bg = WindowChrome.BG.toArgb() and 0xFFFFFF
                        // Arka plan renginde olan satırlar — çubuk yüksekliği budur.
                        val h = (0 until 60).count { y -> (bmp.getColor(1100, y) and 0xFFFFFF) == bg }
                        // h counts the rows at column 1100 that match the bar background colour.
                        // Windows expects 40 and macOS 28.
                        check(h == bar) { "${if (mac) "macOS" else "Windows"} çubuk yüksekliği $h, beklenen $bar" }
                        // Çubuktaki parlak piksellerin dikey ekseni çubuğun ortasında olmalı.
                        val ys = (80 until 520).flatMap { x -> (0 until bar).filter { y ->
                            val c = bmp.getColor(x, y); (c shr 16 and 0xFF) > 170 && (c and 0xFF) > 170
                        } }
                        // Columns 80 to 519 of the bar rows are scanned for pixels with red and
                        // blue channels above 170.
                        check(ys.isNotEmpty()) { "çubukta içerik çizilmedi" }
                        val cy = (ys.min() + ys.max()) / 2f
                        // For a 40 px bar the centre is 19.5, and for 28 px it is 13.5. The bright
                        // content's vertical midpoint may be off by at most 1.5 px.
                        check(kotlin.math.abs(cy - (bar - 1) / 2f) <= 1.5f) {
                            "${if (mac) "macOS" else "Windows"} içerik ekseni ${"%.1f".format(cy)}, beklenen ${(bar - 1) / 2f}"
                        }
                    } finally {
                        sc.close()
                    }
                }
                out += "macOS 28 / Windows 40 dp, içerik ortada"

                // Açılış ekranı üst çubuğun alanına taşmamalı.
                val home = ImageComposeScene(width = 1280, height = 800, density = Density(1f),
                    content = {
                        JointoTheme {
                            Box(Modifier.fillMaxSize().background(Color.White)) {
                                // The app's layout: the top bar above the home screen.
                                Column(Modifier.fillMaxSize()) {
                                    // No metrics or mac argument is given here, so the bar uses
                                    // its defaults. The bleed check below reads the height from
                                    // BarMetrics.current to match.
                                    TitleBarContent(editable = true, menus = true, logo = {}, brandMark = {},
                                        onBrand = {}, onNew = {}, onClose = {})
                                    // The stores are new instances, and the callbacks do nothing.
                                    HomeScreen(ProjectStore(), 0, 0, { _, _ -> }, {}, FilmStore())
                                }
                            }
                        }
                    })
                try {
                    var img = home.render(0L)
                    // Thirty more frames at 60 ms steps reach 1.8 s, so the home screen's entry
                    // animation can finish.
                    for (i in 1 until 31) img = home.render(i * 60_000_000L)   // açılış giriş animasyonu oturur
                    val bmp = Bitmap.makeFromImage(img)
                    val bg = WindowChrome.BG.toArgb() and 0xFFFFFF
                    val bar = BarMetrics.current.bar.value.toInt()
                    var bleed = 0
                    // Columns 700 to 1000 in steps of 25 give 13 samples. Rows start at 2 and stop
                    // at bar minus 2, which skips the bar edges. For a 40 px bar that is 37 rows,
                    // or 481 pixels checked.
                    for (x in 700..1000 step 25) for (y in 2..bar - 2)
                        if ((bmp.getColor(x, y) and 0xFFFFFF) != bg) bleed++
                    check(bleed == 0) { "açılış ekranı üst çubuğun üstüne taşıyor ($bleed piksel)" }
                } finally {
                    home.close()
                }
                // Reaching this line means no sampled pixel inside the bar differed from the bar
                // background.
                out += "açılış ekranı üst çubuğa taşmıyor"

                // Uygulama menüsü paneli; ayırıcı çizgi listenin sonuna kadar uzanmalı.
                val fake = listOf(TopMenu("Dosya", true, listOf(
                    MenuNode.Item("Yeni proje…", "Ctrl+N", true, null) {},
                    MenuNode.Item("Aç / İçe aktar…", "Ctrl+O", true, null) {},
                    MenuNode.Sub("Son projeler", true, listOf(
                        MenuNode.Item("Tanıtım filmi", null, true, null) {},
                        MenuNode.Item("Logo", null, true, null) {})),
                    MenuNode.Sep,
                    MenuNode.Item("Tümünü yedekle", null, false, null) {},
                    MenuNode.Item("Izgarayı göster", null, true, true) {},
                )), TopMenu("Düzenle", true, emptyList()), TopMenu("Yardım", true, emptyList()))
                // The fake menu uses items, a submenu, a separator, a disabled item and a checked
                // item. The two other top menus are empty.
                val panel = ImageComposeScene(width = 520, height = 420, density = Density(1f),
                    content = {
                        JointoTheme {
                            Box(Modifier.background(Color.White)) {
                                AppMenuPanel(fake) {}
                            }
                        }
                    })
                try {
                    var img = panel.render(0L)
                    for (i in 1 until 5) img = panel.render(i * 50_000_000L)
                    img.encodeToData()?.bytes?.let {
                        File(outDir, "app_menu_tr.png").writeBytes(it)
                    }
                    out += "app_menu_tr.png"
                    // The bitmap is made from the same final frame that was written to
                    // app_menu_tr.png.
                    val bmp = Bitmap.makeFromImage(img)
                    // Beyaz olmayan, açık gri ayırıcı çizgi pikseli.
                    fun lineAt(x: Int, y: Int) = (bmp.getColor(x, y) and 0xFFFFFF)
                        .let { it != 0xFFFFFF && ((it shr 16) and 0xFF) in 216..240 }
                    // The same column, somewhere in 170 to 200, must show a light grey pixel at
                    // both y 60 and y 200. Light grey here means not white, with the red channel
                    // from 216 to 240. This ties the divider's reach to the list length.
                    check((170..200).any { x -> lineAt(x, 200) && lineAt(x, 60) }) {
                        "ayırıcı çizgi listenin sonuna kadar uzanmıyor"
                    }
                } finally {
                    panel.close()
                }
                // Only the image is saved for this scene; no pixel condition is checked.
                val menu = ImageComposeScene(width = 420, height = 480, density = Density(1f),
                    content = { JointoTheme { CompanyAvatar(Companies.active, 16.dp); CompanyMenu(true, {}, {}, {}, {}) } })
                try {
                    var img = menu.render(0L)
                    for (i in 1 until 5) img = menu.render(i * 50_000_000L)
                    img.encodeToData()?.bytes?.let {
                        File(outDir, "company_menu_tr.png").writeBytes(it)
                    }
                    out += "company_menu_tr.png"
                } finally {
                    menu.close()
                }
            } finally {
                // The language is restored first, because the scenes above switched it through TR,
                // DE and EN.
                I18n.set(old)
                // Tabs.select is not changed in this block, so only the tab list and the active
                // tab are restored.
                Tabs.open.clear(); Tabs.open.addAll(tabs0); Tabs.active = active0
            }
            // The block's summary joins the recorded file names and check notes with ", ".
            out.joinToString()
        }
    }
}
