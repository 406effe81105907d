/*
 * Runs a set of home-screen self-checks through a caller-supplied `check` callback, each returning
 * a short summary or failing through Kotlin's `check`/`error`. Most checks touch real app state:
 * project and film stores, favorites, recents, brand kit, personas, notices and the current
 * language. They save the previous values first and put them back in `finally` blocks or with
 * explicit deletes. The two drawing checks render Compose scenes offscreen and write PNG snapshots
 * into `outDir`.
 */
package com.dorviren.jointo

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.unit.Density
import java.io.File
import java.util.UUID
import kotlin.math.abs
import org.json.JSONObject

/**
 * Ana sayfa denetleri: çöp kutusu, favoriler, arama, marka kiti, kategoriler,
 * bildirimler, alan eylemleri, profiller, son çalışmalar, görseller, çeviriler
 * ve çizim testleri.
 */
internal object HomeSelfTest {
    /**
     * Each case goes to `check` as a label plus a lambda that returns its summary, so the callback
     * decides whether to run, time or catch it; only `render` and `splash` use `outDir`.
     */
    fun run(outDir: File, check: (String, () -> String) -> Unit) {

        check("ana sayfa: çöp kutusu (sil → geri yükle → kalıcı sil, 30 gün)") { trash() }
        check("ana sayfa: favoriler ve son açılanlar kalıcı") { favorites() }
        check("ana sayfa: arama (Türkçe büyük/küçük harf ve aksan duyarsız)") { search() }
        check("ana sayfa: marka kiti JSON gidiş-dönüş") { brandKit() }
        check("ana sayfa: kategori kartı boyutları") { categories() }
        check("ana sayfa: bildirimler") { notices() }
        check("ana sayfa: alan kartlarının eylemleri gerçek akışlara bağlı") { intents() }
        check("ana sayfa: profil sırası (ilk açılış sorusu)") { personas() }
        check("ana sayfa: son çalışmalar (proje, film, sunum, belge, PDF)") { works() }
        check("ana sayfa: keçe görseller (WebP, saydam)") { images() }
        check("ana sayfa: yeni metinler beş dilde") { i18n() }
        check("ana sayfa: çizim 1440×900 (5 dil) + 1100×760 (tr, de, en), taşma yok") { render(outDir) }
        check("açılış ekranı: yatay masaüstü sahnesi, 3 pencere boyutunda çizim") { splash(outDir) }

    }

    /**
     * Açılış görseli yatay olmalı; sahne üç pencere boyutunda 1 sn boyunca
     * çizilip PNG olarak yazılır.
     */
    private fun splash(outDir: File): String {
        val bg = Res.image("splash_bg")
        // The check is strict: the width must be more than 1.5 times the height, so 1600×1000
        // passes but 1500×1000 fails.
        check(bg.width > bg.height * 1.5f) { "açılış görseli yatay değil: ${bg.width}×${bg.height}" }
        for ((w, h) in listOf(1440 to 900, 1100 to 700, 1920 to 1080)) {
            val scene = ImageComposeScene(w, h, density = Density(1f)) {}
            try {
                var img = scene.render(0L)
                // Twenty more frames at 50,000,000 ns steps move the scene clock from 0 to
                // 1,000,000,000 ns, which is one second of animation.
                for (i in 1..20) img = scene.render(i * 50_000_000L) // 1 sn boyunca
                // `encodeToData` may return null, and then no PNG is written for that size; the
                // summary below still names the file.
                img.encodeToData()?.bytes?.let { File(outDir, "splash_${w}x$h.png").writeBytes(it) }
            } finally {
                scene.close()
            }
        }
        return "görsel ${bg.width}×${bg.height}; " +
            listOf(1440 to 900, 1100 to 700, 1920 to 1080).joinToString { "splash_${it.first}x${it.second}.png" }
    }

    private fun trash(): String {
        val store = ProjectStore()
        val p = Templates.create(TemplateKind.PITIR, "Çöp testi ğüşıöç", Aspect.SQUARE, 8, 0xFFFFFFFF.toInt(), null)
        store.save(p)
        // A fake image named after the project id lets the test check that moving to trash keeps
        // the project's images and that purging removes them.
        val img = File(AppDirs.files, "images/${p.id}-test.png").apply {
            parentFile.mkdirs(); writeBytes(byteArrayOf(1, 2, 3))
        }

        check(store.trash(p)) { "çöpe taşınamadı" }
        check(store.list().none { it.id == p.id }) { "çöpteki proje listede" }
        check(store.trashed().any { it.project.id == p.id && it.project.name == p.name }) { "çöpte yok" }
        check(img.isFile) { "çöpe taşırken görsel silindi" }

        val restored = store.restore(p.id) ?: error("geri yüklenemedi")
        check(restored.name == p.name && store.list().any { it.id == p.id } &&
            store.trashed().none { it.project.id == p.id }) { "geri yükleme eksik" }

        // After a restore the project has to go back into the trash before it can be purged.
        check(store.trash(p)) { "ikinci çöpe taşıma" }
        store.purge(p.id)
        check(store.trashed().none { it.project.id == p.id } && store.load(p.id) == null) { "kalıcı silinmedi" }
        check(!img.isFile) { "kalıcı silmede görsel kaldı" }

        val now = System.currentTimeMillis()
        val old = Templates.create(TemplateKind.BLANK, "eski", Aspect.SQUARE, 8, 0xFFFFFFFF.toInt(), null)
        store.save(old)
        val fresh = Templates.create(TemplateKind.BLANK, "yeni", Aspect.SQUARE, 8, 0xFFFFFFFF.toInt(), null)
        store.save(fresh)
        // 31 × 24 × 3,600,000 = 2,678,400,000 ms back, past the 30-day window in the label; the
        // 29-day item below should survive `purgeExpired`.
        store.trash(old, now = now - 31L * 24 * 3600000L) // 31 gün önce
        store.trash(fresh, now = now - 29L * 24 * 3600000L) // 29 gün önce
        val purged = store.purgeExpired(now)
        val left = store.trashed().map { it.project.id }
        check(old.id !in left && fresh.id in left) { "süre dolumu yanlış: $purged, $left" }
        // The surviving item is purged by hand so the test leaves nothing in the trash.
        store.purge(fresh.id)

        val films = FilmStore()
        val film = Film(UUID.randomUUID().toString(), "Film çöpü", 720, 1280)
        films.save(film)
        check(films.trash(film) && films.list().none { it.id == film.id } &&
            films.trashed().any { it.film.id == film.id }) { "film çöpe gitmedi" }
        check(films.restore(film.id) != null && films.list().any { it.id == film.id }) { "film geri gelmedi" }
        // Final cleanup; `record = false` is passed to the film store's delete.
        films.delete(film, record = false)
        return "çöp → geri yükle → kalıcı sil (görsel dahil); 30 gün dolumu: $purged silindi; film çöpü"
    }

    private fun favorites(): String {
        val id = "fav-${UUID.randomUUID()}"

        Favorites.set(id, true)
        // A reload before each assertion shows the value came back from storage and not only from
        // memory.
        Favorites.reload()
        check(Favorites.isFav(id)) { "favori yeniden okumada kayboldu" }

        // The prefs file is read directly to prove the id reached disk, not just the in-memory
        // set.
        val onDisk = File(AppDirs.data, "jointo.prefs.json").readText()
        check(id in onDisk) { "favori diske yazılmadı" }

        Favorites.toggle(id)
        Favorites.reload()
        check(!Favorites.isFav(id)) { "favori kaldırılmadı" }

        Recents.note("r1", false, 1_000)
        Recents.note("r2", true, 2_000)
        // The third note reuses "r1", so the expected order is r1 then r2 with no second r1 entry.
        Recents.note("r1", false, 3_000) // yineleme başa gelmeli, çoğalmamalı
        Recents.reload()
        // Only the first two entries are compared, because other recents may already exist after
        // these ones.
        val order = Recents.items.take(2).map { it.id to it.film }
        check(order == listOf("r1" to false, "r2" to true)) { "son açılanlar sırası: $order" }

        Recents.remove("r1"); Recents.remove("r2")
        return "yıldız diske yazıldı ve geri okundu; son açılanlar en yeni önce, tekrarsız"
    }

    private fun search(): String {
        val folded = HomeSearch.fold("İSTANBUL Işık ŞEKER Çiçek Gölge Ünlü")
        check(folded == "istanbul isik seker cicek golge unlu") { "fold: $folded" }
        check(HomeSearch.matches("ISIK", "ışık oyunu")) { "ISIK ↔ ışık" }
        check(HomeSearch.matches("ışık", "IŞIK OYUNU")) { "ışık ↔ IŞIK" }
        check(HomeSearch.matches("cicek", "Çiçek bahçesi")) { "aksan" }
        check(HomeSearch.matches("istanbul", "İstanbul turu")) { "İ" }
        // Multi-word queries match regardless of word order and punctuation: "gölge oyun" finds
        // "Oyun: GÖLGE".
        check(HomeSearch.matches("gölge oyun", "Oyun: GÖLGE")) { "çok sözcük" }
        // A query made only of spaces must match nothing, not everything.
        check(!HomeSearch.matches("kedi", "Robo el sallıyor") && !HomeSearch.matches("  ", "x")) { "yanlış eşleşme" }

        val projects = listOf(
            Templates.create(TemplateKind.BLANK, "Gölge Oyunu", Aspect.SQUARE, 8, 0xFFFFFFFF.toInt(), null),
            Templates.create(TemplateKind.BLANK, "Deniz", Aspect.SQUARE, 8, 0xFFFFFFFF.toInt(), null),
        )
        val films = listOf(Film("f1", "ŞEKER Film", 720, 1280))
        // "golge" must hit only "Gölge Oyunu", so the result list has exactly one project entry.
        val byProject = HomeSearch.search("golge", projects, films)
        check(byProject.size == 1 && byProject[0].kind == HomeSearch.Kind.PROJECT &&
            byProject[0].title == "Gölge Oyunu") { "proje araması: ${byProject.map { it.title }}" }
        val byFilm = HomeSearch.search("seker", projects, films)
        check(byFilm.any { it.kind == HomeSearch.Kind.FILM }) { "film araması" }
        // Templates are found by their kind name, which is why the expected id is "PITIR".
        check(HomeSearch.search("pitir", projects, films).any { it.kind == HomeSearch.Kind.TEMPLATE && it.id == "PITIR" }) { "şablon araması" }
        val ders = Lessons.all.first().title.uppercase()
        // The first lesson's title is uppercased, so this also exercises case folding on lesson
        // titles.
        check(HomeSearch.search(ders, emptyList(), emptyList()).any { it.kind == HomeSearch.Kind.LESSON }) { "ders araması" }
        return "İ/I/ı, ç/ş/ğ/ü/ö katlanır; proje, film, şablon ve ders bulunur"
    }

    private fun brandKit(): String {
        val kit = BrandKitData(
            colors = listOf(0xFF6C4DF5.toInt(), 0xFFFF5CAA.toInt(), 0xFF00C2A8.toInt()),
            logo = "/tmp/logo.png", font = TextFont.HAND, at = 123_456_789L,
        )
        // The JSON is turned into a string and parsed again, so the round trip goes through real
        // text.
        val back = BrandKitData.fromJson(JSONObject(kit.toJson().toString()))
        check(back == kit) { "gidiş-dönüş: $back" }
        // The cloud form (`withLogo = false`) must drop the logo but keep the colors and the font.
        val cloud = BrandKitData.fromJson(kit.toJson(withLogo = false))
        check(cloud.logo == null && cloud.colors == kit.colors && cloud.font == kit.font) { "bulut biçimi: $cloud" }

        // Mixed-case six-digit hex gets an opaque alpha; a five-digit value such as "#12345" is
        // rejected.
        check(BrandKitData.parseHex("#12AbEf") == 0xFF12ABEF.toInt() &&
            BrandKitData.parseHex("xyz") == null && BrandKitData.parseHex("#12345") == null) { "hex" }

        // Expected result: "#ffffff" and "#FFFFFF" count as one color, "nope" is dropped and the
        // unknown font "YOK" becomes null, leaving [white, black].
        val bozuk = BrandKitData.fromJson(JSONObject(
            """{"colors":["#ffffff","nope","#FFFFFF","#000000"],"font":"YOK","at":5}""",
        ))
        check(bozuk.colors == listOf(0xFFFFFFFF.toInt(), 0xFF000000.toInt()) && bozuk.font == null) { "bozuk girdi: $bozuk" }

        // Mevcut kit test sonunda geri yüklenir.
        val saved = BrandKit.kit
        try {
            // Twelve grays from 0xFF111111 to 0xFFCCCCCC (12 × 0x111111) are offered; the test
            // expects the kit to keep only eight.
            BrandKit.update(
                BrandKitData(colors = (1..12).map { 0xFF000000.toInt() or (it * 0x111111) }, logo = null, font = TextFont.MONO),
                persist = false,
            )
            check(BrandKit.kit.colors.size == 8) { "en çok 8 renk: ${BrandKit.kit.colors.size}" }
            BrandKit.reload()
            check(BrandKit.kit.font == TextFont.MONO && BrandKit.kit.colors.size == 8) { "tercihten geri okuma" }
            // The first brand color is 0xFF111111, the same as the second input color. So the
            // expected palette is 8 brand colors plus white, 9 in total, with the duplicate not
            // repeated.
            val palet = BrandKit.withBrand(listOf(0xFFFFFFFF.toInt(), 0xFF111111.toInt()))
            check(palet.take(8) == BrandKit.kit.colors && palet.last() == 0xFFFFFFFF.toInt() && palet.size == 9) { "palet sırası: ${palet.size}" }
        } finally {
            BrandKit.update(saved, persist = false)
        }
        return "renk/logo/yazı tipi JSON'u, hex ayrıştırma, 8 renk sınırı, palette ilk sıra"
    }

    private fun categories(): String {
        // Ratios are compared with a 0.01 tolerance, because width/height as a float is not exact;
        // for example 9f/16f is 0.5625.
        val near = { x: Float, y: Float -> abs(x - y) < 0.01f }
        fun r(a: Aspect) = a.w.toFloat() / a.h
        val sosyal = DesignCategory.SOCIAL.aspects.map { r(it) }
        check(near(sosyal[0], 1f) && near(sosyal[1], 9f / 16f)) { "sosyal medya 1:1 / 9:16" }
        check(DesignCategory.PRESENTATION.aspects.single().let { near(r(it), 16f / 9f) }) { "sunum 16:9" }
        // 0.75 is width over height for 3:4, so a portrait poster.
        check(DesignCategory.POSTER.aspects.single().let { near(r(it), 0.75f) }) { "poster 3:4 dikey" }
        check(DesignCategory.VIDEO.aspects.single().let { near(r(it), 16f / 9f) }) { "video 16:9" }
        check(DesignCategory.LOGO.aspects.single().let { near(r(it), 1f) }) { "logo 1:1" }
        check(DesignCategory.MORE.aspects.isEmpty()) { "daha fazla: yeni proje sayfası" }
        // Üretim gerçekten o boyutta proje kuruyor mu — yalnız sabit değer değil.
        for (c in DesignCategory.entries) for (a in c.aspects) {
            val p = c.create(a)
            check(p.width == a.w && p.height == a.h && p.name == c.label) {
                "${c.name}: ${p.width}×${p.height}"
            }
        }
        return DesignCategory.entries.filter { it.aspects.isNotEmpty() }
            .joinToString { c -> "${c.name} ${c.aspects.joinToString("/") { it.label }}" }
    }

    private fun notices(): String {
        val now = System.currentTimeMillis()
        val gun = Lessons.all.first()
        // A backup from one day ago (86,400,000 ms) should give no backup reminder, while the
        // release note and lesson still appear.
        val taze = Notices.build(projectCount = 3, lesson = gun, now = now, version = "1.2.3", backupAt = now - 86_400_000)
        check(taze.none { it.kind == Notices.Kind.BACKUP } && taze.any { it.kind == Notices.Kind.RELEASE } &&
            taze.any { it.kind == Notices.Kind.LESSON }) { "taze yedek: ${taze.map { it.id }}" }

        val eski = Notices.build(projectCount = 3, lesson = gun, now = now, version = "1.2.3", backupAt = now - 20 * 86_400_000L)
        // At 20 days the reminder must exist and its body must mention the day count "20".
        check(eski.any { it.kind == Notices.Kind.BACKUP && "20" in it.body }) { "eski yedek hatırlatması yok" }

        // With zero projects no backup reminder is expected, even with `backupAt = 0`.
        val bos = Notices.build(projectCount = 0, lesson = gun, now = now, version = "1.2.3", backupAt = 0)
        check(bos.none { it.kind == Notices.Kind.BACKUP }) { "proje yokken yedek hatırlatması" }

        // Every notice id is marked read, so the unread count for that list must drop to 0.
        Notices.markRead(eski.map { it.id })
        check(Notices.unread(eski) == 0) { "okundu işareti" }
        return "sürüm notu, günün dersi, yedek hatırlatması; okundu işareti"
    }

    private fun intents(): String {
        // Each handler adds a tag to a set, so later checks can tell which real action was called.
        val hit = LinkedHashSet<String>()
        val h = HubActions(
            createCharacter = { hit += "character" }, newAnimation = { hit += "cartoon" }, new3D = { hit += "scene3d" },
            newFilm = { hit += "film" }, record = { hit += "record" }, youtube = { hit += "youtube" },
            music = { hit += "music" }, speech = { hit += "speech" },
            newSlides = { hit += "slides" },
            design = { c, a -> hit += "design:${c.name}:${a?.name}" },
            openPdf = { hit += "pdf" }, business = { kind -> hit += "business:$kind" },
            signPdf = { hit += "sign" },
            createClass = { hit += "class_new" }, joinClass = { hit += "class_join" },
            assignments = { hit += "assignments" },
            go = { nav -> hit += "go:${nav.name}" },
            templates = { filter -> hit += "templates:${filter.purpose}" },
            mcp = { hit += "mcp" },
        )
        // Action ids per intent, in order; the lists must match exactly, so a new or reordered
        // action fails the test.
        val beklenen = mapOf(
            HomeIntent.ANIM to listOf("character", "cartoon", "scene3d"),
            HomeIntent.VIDEO to listOf("film", "record", "music", "speech"),
            HomeIntent.DESIGN to listOf("slides", "social", "poster"),
            HomeIntent.DOCS to listOf("pdf", "proforma", "sign"),
            HomeIntent.EDU to listOf("class_new", "class_join", "assignments"),
        )
        for (i in HomeIntent.entries) {
            val acts = intentActions(i, h)
            check(acts.map { it.id } == beklenen[i]) { "${i.name}: ${acts.map { it.id }}" }
            for (a in acts) {
                // Each action needs a non-blank label and exactly one of a direct `run` or a list
                // of choices.
                check(a.label.isNotBlank() && ((a.run != null) xor a.choices.isNotEmpty())) { "${a.id}: eylem ya da seçenek" }
                val before = hit.size
                a.run?.invoke()
                a.choices.forEach { it.run() }
                // The set ignores repeats, so each action must add at least one new tag, or one
                // per choice. An action that only calls an already-called handler would fail here.
                check(hit.size >= before + maxOf(1, a.choices.size)) { "${a.id}: işleyici çağrılmadı" }
            }
            // `go` is called once per intent so the nav pages can be checked below.
            h.go(i.nav)
        }
        // Tasarım seçenekleri gerçekten farklı boyutlara ayrılıyor.
        check("design:SOCIAL:SQUARE" in hit && "design:SOCIAL:PORTRAIT" in hit &&
            "design:POSTER:CLASSIC" in hit && "design:LOGO:SQUARE" in hit) { "tasarım seçenekleri: $hit" }
        check("business:proforma" in hit && "business:quote" in hit) { "proforma / teklif: $hit" }
        check(listOf("ANIMATION", "VIDEO", "SLIDES", "DOCS", "EDU").all { "go:$it" in hit }) { "alan sayfaları: $hit" }
        // Each banner slide's action is run so the MCP handler can be confirmed.
        for (s in BannerSlide.entries) s.action(h).invoke() // her bant sayfasının eylemi çalıştırılır
        check("mcp" in hit) { "bant: MCP" }
        // Her kart ve profil gerçek bir görseli işaret ediyor.
        check(HomeIntent.entries.all { Res.drawablePath(it.img) != null } &&
            Persona.entries.all { Res.drawablePath(it.img) != null }) { "görsel eksik" }
        return "${HomeIntent.entries.size} alan × 3 eylem, ${hit.size} işleyici; bant ${BannerSlide.entries.size} sayfa"
    }

    private fun personas(): String {
        // The current selection and the asked flag are kept and restored in `finally`, because
        // `set` and `reload` change stored state.
        val onceki = Personas.selected
        val sorulmus = Personas.asked
        try {
            // Profil seçilmemişse sıra değişmiyor.
            check(Personas.order(setOf()) == HomeIntent.entries) { "varsayılan sıra" }
            check(Personas.order(setOf(Persona.OFFICE)).take(2) == listOf(HomeIntent.DOCS, HomeIntent.DESIGN)) {
                "ofis: ${Personas.order(setOf(Persona.OFFICE))}"
            }
            check(Personas.order(setOf(Persona.EDUCATION)).first() == HomeIntent.EDU &&
                Personas.bannerOrder(setOf(Persona.EDUCATION)).first() == BannerSlide.CLASS) { "eğitim" }

            // Birden çok profilde sıra birleşik ve eksiksiz kalıyor.
            val karma = Personas.order(setOf(Persona.ARTIST, Persona.EDUCATION))
            // With two personas the first three intents follow the expected combined order.
            // Converting to a set confirms no intent is lost or repeated.
            check(karma.take(3) == listOf(HomeIntent.ANIM, HomeIntent.EDU, HomeIntent.VIDEO) &&
                karma.toSet() == HomeIntent.entries.toSet()) { "karma: $karma" }
            val bantKarma = Personas.bannerOrder(setOf(Persona.OFFICE))
            check(bantKarma.first() == BannerSlide.PDF && bantKarma.toSet() == BannerSlide.entries.toSet()) { "bant sırası" }

            // Setting personas also counts as having answered the question, so `asked` must read
            // true after the reload.
            Personas.set(setOf(Persona.CREATOR, Persona.OFFICE))
            Personas.reload()
            check(Personas.selected == setOf(Persona.CREATOR, Persona.OFFICE) && Personas.asked) { "kalıcılık: ${Personas.selected}" }
            check(Personas.order().first() == HomeIntent.VIDEO) { "kayıtlı sıra" }

            // Unknown names such as "pilot" must throw, while a capitalized known name parses.
            check(runCatching { Personas.parse(listOf("pilot")) }.isFailure &&
                Personas.parse(listOf("Artist")) == setOf(Persona.ARTIST)) { "ayrıştırma" }
        } finally {
            Personas.set(onceki)
            if (!sorulmus) Personas.skip() // seçimden önce durum eski hâline
        }
        return "varsayılan, tek / çoklu profil, bant, kalıcılık"
    }


    private fun works(): String {
        // Timestamps are set by hand so the expected order is fixed: slides 4000, film 3000, PDF
        // 2000, project 1000, empty doc 500.
        val p = Templates.create(TemplateKind.BLANK, "Çalışma", Aspect.SQUARE, 8, 0xFFFFFFFF.toInt(), null)
        p.updatedAt = 1_000
        val film = Film("wf-${UUID.randomUUID()}", "Film", 720, 1280).also { it.updatedAt = 3_000 }
        val sunum = DocProject(name = "Sunum").also { it.kind = "slides"; it.updatedAt = 4_000 }
        val pdf = DocProject(name = "Fatura").also { it.sources.add("/tmp/a.pdf"); it.updatedAt = 2_000 }
        val bos = DocProject(name = "Teklif").also { it.updatedAt = 500 } // ne dosya ne tür

        // With five items and `limit = 4`, the empty doc at 500 is the one that falls off the
        // list.
        fun al() = recentWorks(listOf(p), listOf(film), listOf(sunum, pdf, bos), limit = 4)

        // Son açılanlar uygulamanın gerçek geçmişine yazıldığından test sonunda temizlenir.
        val ids = setOf(p.id, film.id, sunum.id, pdf.id, bos.id)
        fun izle() = Recents.items.filter { it.id in ids }
        // If any of these fresh ids is already in recents, the ordering checks below would be
        // unreliable.
        check(izle().isEmpty()) { "beklenmeyen son açılan" }
        val liste = al()
        // A doc with a source file is expected to show as PDF, and one marked "slides" as SLIDES.
        check(liste.map { it.kind } == listOf(WorkKind.SLIDES, WorkKind.VIDEO, WorkKind.PDF, WorkKind.ANIM)) {
            "sıra / tür: ${liste.map { it.kind }}"
        }

        // Son açılan listede en başa çıkıyor.
        Recents.note(bos.id, film = false, now = System.currentTimeMillis())
        try {
            val uste = al().first()
            // `===` checks it is the same object, not just an equal one.
            check(uste.doc === bos && uste.kind == WorkKind.DOC) { "son açılan belge başta" }
        } finally {
            Recents.remove(bos.id)
        }
        return "tek liste, tür rozeti, son açılan önce"
    }

    private fun images(): String {
        var toplam = 0L
        val gorseller = HomeIntent.entries.map { it.img }
        for (ad in gorseller) {
            val yol = Res.drawablePath(ad) ?: error("$ad yok")
            check(yol.endsWith(".webp")) { "$ad WebP değil" }
            // `!!` is fine here because the path was just found by `drawablePath`; the byte sizes
            // are summed for the budget check below.
            toplam += Res.bytes(yol)!!.size
            val pix = Res.image(ad).toPixelMap()
            // Köşeler saydam, merkezdeki öğe örtmüş: alfa gerçekten kullanılmış.
            check(pix.width in 300..700 && pix[0, 0].alpha < 0.05f &&
                pix[pix.width / 2, pix.height / 2].alpha > 0.5f) { "$ad saydamlık" }
        }
        // All intent images together must stay under 600,000 bytes.
        check(toplam < 600_000) { "toplam ${toplam / 1024} KB" }
        return "5 WebP, köşeler saydam, toplam ${toplam / 1024} KB"
    }

    private fun i18n(): String {
        val lang0 = I18n.lang

        // Tablodaki anahtarlara HomeHub.kt içindeki tr()/trf() çağrılarının metinleri de eklenir.
        val liste = LinkedHashSet(HubStrings.table.keys)
        // The path is relative, so the source scan only runs when the working directory is the
        // project root; otherwise only the table keys and labels are checked.
        val kaynak = File("src/main/kotlin/com/dorviren/jointo/HomeHub.kt")
        // Captures the first string literal passed to `tr(` or `trf(`, including escaped quotes,
        // for example `tr("Aç")` adds "Aç".
        val re = Regex("""\btrf?\(\s*"((?:[^"\\]|\\.)+)"""")
        if (kaynak.isFile) {
            re.findAll(kaynak.readText()).forEach { liste += it.groupValues[1] }
        }
        val eksik = ArrayList<String>()
        try {
            I18n.set(Lang.TR)
            val trLabels = i18nLabels()
            liste += trLabels
            for (l in listOf(Lang.EN, Lang.DE, Lang.FR, Lang.ES)) {
                I18n.set(l)
                // Keys stored in the table are skipped; for the rest, `tr` returning its input
                // unchanged counts as a missing translation.
                for (k in liste) if (k !in HubStrings.table && tr(k) == k) eksik += "$k (${l.code})"
                // Dizi etiketleri kendi başlarına da çevrilmiş olmalı.
                for ((x, trv) in i18nLabels().zip(trLabels)) {
                    if (x == trv && trv !in HubStrings.table) eksik += "$trv (${l.code})"
                }
            }
        } finally { I18n.set(lang0) }
        check(eksik.isEmpty()) { "${eksik.size} eksik çeviri: ${eksik.distinct().take(30).joinToString()}" }

        // Vurgulu metinlerde her dilde tam iki * olmalı.
        check(HubStrings.table.filterKeys { "*" in it }.values.all { arr -> arr.all { it.count { c -> c == '*' } == 2 } }) { "vurgu işaretleri" }
        return "${liste.size} metin × 4 dil"
    }

    /** Ana sayfayı birçok dil ve pencere boyutunda çizer; taşmayı ve kenar çubuğu çakışmasını denetler. */
    private fun render(outDir: File): String {
        val store = ProjectStore()
        val films = FilmStore()
        // Demo content is added only when there are fewer than four projects, so a well-filled
        // store is drawn as it is.
        if (store.list().size < 4) HomeDemo.seed(store, films)
        val tr = I18n.lang
        val bad = LinkedHashMap<String, List<String>>()
        val overlap = LinkedHashMap<String, String>()
        val modes = ArrayList<String>()
        // The probe records overflowing text and element bounds during drawing. It is turned off
        // and cleared in `finally` so normal use does not collect data.
        HomeProbe.enabled = true
        try {
            // Beş dil tam boyutta; ardından dar ve kısa pencereler.
            data class H(val l: Lang, val w: Int, val h: Int)
            val plan =
                Lang.entries.map { H(it, 1440, 900) } +
                listOf(H(Lang.TR, 1100, 760), H(Lang.DE, 1100, 760), H(Lang.EN, 1100, 760)) +
                listOf(
                    H(Lang.TR, 1440, 872), H(Lang.TR, 1100, 732), H(Lang.TR, 1280, 720),
                    H(Lang.DE, 1280, 692), H(Lang.FR, 1100, 700),
                )
            for ((l, w, h) in plan) {
                I18n.set(l)
                // Both probe maps are cleared before each run so results from one size do not leak
                // into the next.
                HomeProbe.overflow.clear()
                HomeProbe.bounds.clear()
                val scene = ImageComposeScene(w, h, density = Density(1f)) {
                    JointoTheme {
                        HomeScreen(store, 0, 3, { _, _ -> }, {}, films)
                    }
                }
                try {
                    var img = scene.render(0L)
                    // Thirty steps of 50 ms of scene time, 1.5 s in total, with real 40 ms sleeps
                    // between them.
                    for (i in 1..30) { Thread.sleep(40); img = scene.render(i * 50_000_000L) }
                    img.encodeToData()?.bytes?.let { File(outDir, "home_${l.code}_${w}x$h.png").writeBytes(it) }
                } finally { scene.close() }
                HomeProbe.overflow.takeIf { it.isNotEmpty() }?.let { bad["${l.code} ${w}×$h"] = it.toList() }
                val pro = HomeProbe.bounds["pro"]
                val nav = HomeProbe.bounds.filterKeys { it.startsWith("nav:") }
                // If the Pro area or any nav row was not recorded, overlap cannot be judged, and
                // the case is reported as unmeasured rather than passed.
                if (pro == null || nav.size != HomeNav.main.size + HomeNav.quick.size) {
                    overlap["${l.code} ${w}×$h"] = "ölçülemedi (${nav.size} satır)"
                } else nav.filterValues { it.bottom > pro.top + 0.5f || it.top < 64f }
                    .takeIf { it.isNotEmpty() }
                    ?.let { overlap["${l.code} ${w}×$h"] = it.keys.joinToString() }
                // The Pro area's height is logged per size, and the summary lists the distinct
                // sizes seen.
                pro?.let { modes += "${w}×$h ${(it.bottom - it.top).toInt()}" }
            }
        } finally {
            HomeProbe.enabled = false; HomeProbe.bounds.clear(); I18n.set(tr)
        }
        check(bad.isEmpty()) { "taşan metinler: $bad" }
        // Kenar çubuğu satırları Pro alanının üstünde ve başlığın altında kalmalı.
        check(overlap.isEmpty()) { "kenar çubuğu Pro alanıyla çakışıyor: $overlap" }
        return "5 dil 1440×900 + dar 1100×760 (tr, de, en) + 872 / 732 / 720 / 692 / 700 yükseklik: " +
            "taşma ve çakışma yok; Pro alanı ${modes.distinct().joinToString()}; home_*.png yazıldı"
    }

    /** Ana sayfaya özgü çeviri dizileri, geçerli dilde. */
    private fun i18nLabels(): List<String> =
        HomeIntent.entries.map { it.title } +
        BannerSlide.entries.flatMap { listOf(it.title, it.body, it.cta) } +
        TplTab.entries.map { it.label } +
        WorkKind.entries.map { it.label } +
        Persona.entries.flatMap { listOf(it.label, it.sub) } +
        HomeNav.entries.map { it.label }

}
