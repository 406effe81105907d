/*
 * Builds ready-made presentation documents from a fixed catalog of slide templates, with slide
 * texts passed through dl for a chosen language. The catalog comes from build() and is created
 * lazily once through all. byId, create, preview, ids and summary all read that same list. create
 * looks up a template and picks a theme, then creates a SlideDoc. For each SlideSpec in order, it
 * builds a SlideContent, adds the slide, and fills the page meta with a transition and animation
 * entries found by element role. preview and summary are thin views over create and the catalog.
 */
package com.dorviren.jointo

import org.json.JSONObject

// ═══ Hazır sunum şablonları ═══
// create() seçilen şablondan, metinleri dile göre çevrilmiş bir slayt belgesi üretir.

object SlideTemplates {

    /** Çevrilmeyecek metinler: isimler, gezegenler, yıllar, sayılar, URL ve e-posta. */
    val NO_TRANSLATE: Set<String> = setOf(
        "Ayşe", "Mehmet", "Zeynep",
        "Merkür", "Venüs", "Mars", "Jüpiter", "Satürn", "Uranüs", "Neptün",
        "2025", "2026", "2,5", "www.ornek.com", "merhaba@portfolyo.com"
    )

    /**
     * Works line by line: the text is split on '\n', each line is split by SlideSpec.strip into a
     * prefix and a body, and the parts are joined back with '\n', so the line count stays the
     * same. The prefix is always kept as is, and only the body may go through dl. For example, if
     * strip gives prefix "- " and body "Merkür", the line stays "- Merkür" because that body is in
     * NO_TRANSLATE. Callers pass every text field of a SlideSpec here, including ones a layout
     * leaves empty.
     */
    private fun localize(md: String, lang: String): String =
        md.split('\n').joinToString("\n") { line ->
            val (pre, body) = SlideSpec.strip(line)
            // NO_TRANSLATE is matched against the whole body only, so a body that merely contains
            // a protected word goes through dl whole. For example, "Kurumsal tanıtım · 2026" is
            // not kept, even though "2026" is in the set.
            if (body.isBlank() || body in NO_TRANSLATE) pre + body
            else pre + dl(lang, body)
        }

    /** Grafik üreticisinin yardımcısı: başlık, seri ve satır adlarını dile göre ver. */
    private fun barChart(
        lang: String, title: String,
        series: List<String>, rows: List<Pair<String, List<Double>>>,
        type: ChartType = ChartType.BAR
    ): ChartSpec = ChartSpec.create(
        type,
        ChartData(
            series.map { dl(lang, it) }.toMutableList(),
            rows.map { ChartRow(dl(lang, it.first), it.second.toMutableList()) }.toMutableList()
        ),
        dl(lang, title)
    ).also { it.lang = lang }

    /**
     * build() runs on the first read of all, and the result is reused for the life of the object;
     * Kotlin's default lazy is synchronized. The chart lambdas stored in the specs are kept, not
     * evaluated here. Each create call invokes them again, so every document gets a new ChartSpec.
     */
    val all: List<SlideTemplate> by lazy { build() }

    /** id'ye göre şablon; bulunamazsa null. */
    fun byId(id: String?): SlideTemplate? = all.firstOrNull { it.id == id }

    /**
     * The default lang is read from I18n.lang.code at each call, not once, so it follows the
     * current app language. By default a call builds a wide, branded document with one page per
     * SlideSpec of the template. The template's transition and style decide the page meta.
     */
    fun create(
        id: String, lang: String = I18n.lang.code,
        aspect: SlideAspect = SlideAspect.WIDE,
        brand: Boolean = true
    ): DocProject {
        // Ids are compared exactly through byId. An unknown id throws IllegalStateException
        // through error() rather than returning null. Every template in build() has a distinct id,
        // so firstOrNull finds exactly one match.
        val t = byId(id) ?: error("bilinmeyen sunum şablonu: $id")
        // The theme falls back in three steps. When brand is true, SlideTheme.brand() is used if
        // it returns non-null. Otherwise the template's theme key is looked up and copied. If that
        // key matches no theme, presets[0] is used. For example, with brand = false and template
        // "sales", byKey("forest") decides; if it returns null, the first preset applies.
        val theme = (if (brand) SlideTheme.brand() else null)
            ?: SlideTheme.byKey(t.theme)?.copy() ?: SlideTheme.presets[0]
        // The document name comes from the template label in the requested language, and lang is
        // also handed to the document. The last argument is passed as null.
        val d = SlideDoc.create(t.labelIn(lang), aspect, theme, lang, null)
        // The source template id is recorded in the document data under the key "template", so the
        // origin can be read back later.
        d.data.put("template", t.id)
        // Slides are added in catalog order. The index i is used only to tell the first slide
        // apart from the rest. Text fields go through localize, while image is copied unchanged,
        // for example "element:gear". Table cells use their own rule: a cell stays as is if it is
        // in NO_TRANSLATE, or if it has at least one digit and no letter. So "10" and "20.10" are
        // kept, while "2.500 TL" contains letters and goes through dl.
        t.slides.forEachIndexed { i, s ->
            val content = SlideContent(
                title = localize(s.title, lang),
                sub = localize(s.sub, lang),
                body = localize(s.body, lang),
                left = localize(s.left, lang),
                right = localize(s.right, lang),
                quote = localize(s.quote, lang),
                author = localize(s.author, lang),
                image = s.image,
                notes = localize(s.notes, lang),
                // yalnızca rakam ve işaretten oluşan hücreler çevrilmez
                table = s.table?.map { row ->
                    row.map { c ->
                        if (c in NO_TRANSLATE || (c.any { it.isDigit() } && c.none { it.isLetter() })) c
                        else dl(lang, c)
                    }
                },
                chart = s.chart?.invoke(lang)?.let { cs ->
                    // grafik kartının başlığı slaytınkiyle aynıysa çifte başlık olmasın
                    if (cs.title == localize(s.title, lang)) cs.title = ""
                    // Before this step, the chart title (which barChart passed through dl) is
                    // compared with the slide title (which went through localize). The title is
                    // cleared only when both routes give the same string. Each chart template in
                    // the catalog uses the same source text for both. The spec is then stored as
                    // JSON, so the content holds toJson output, not the ChartSpec itself.
                    cs.toJson()
                }
            )
            // Page elements exist only once addSlide has run. Because of that, every role lookup
            // below reads pg after this call, and each finds at most the first element with that
            // role.
            val pg = SlideDoc.addSlide(d, s.layout, content)
            // All transition and animation settings for this slide are written into this meta
            // object of the new page.
            val m = pg.meta
            // The first slide (i == 0) keeps whatever transition the page was created with. Only
            // later slides get the template's transition.
            if (i > 0) {
                m.transition = t.transition
                // PAGE transitions get a longer duration than all others. For example, in
                // "launch", which uses PAGE, slides 2 to 5 get 0.9f. In "company", which uses
                // FADE, slides 2 to 6 get 0.6f.
                m.tdur = if (t.transition == SlideTransition.PAGE) 0.9f else 0.6f
            }
            // ── Animasyonlar ──
            // Grafik çizilerek gelir.
            pg.elements.firstOrNull { it.role == "ph:chart" }?.let {
                // Animation entries are appended in a fixed order: chart, then body or left, then
                // right, then cover title, then image. This chart entry, when present, is always
                // first in m.anims. Its trigger is WITH, and it runs 1.4f.
                m.anims.add(SlideEntry(it.id, AnimPreset.STITCH, 1.4f, trigger = AnimTrigger.WITH))
            }
            // Gövde / sol kolon: "click" stilinde satır satır tıklamayla, yoksa solarak gelir;
            // sağ kolon sağdan kayar. Kapakta uygulanmaz.
            pg.elements.firstOrNull { it.role == "ph:body" || it.role == "ph:left" }
                ?.let {
                    // On TITLE layout pages this branch exits early. The body/left animation and
                    // the right-column animation are both skipped, and the cover title is handled
                    // further down instead.
                    if (s.layout == SlideLayout.TITLE) return@let
                    // The style is compared with the exact string "click". In the catalog,
                    // "investor", "launch", "lesson", "exam" and "rules" use it, and all other
                    // templates use "auto". Those take the FADE branch, with 0.15f as an extra
                    // fourth argument.
                    if (t.style == "click")
                        // Only the first element with role "ph:body" or "ph:left" is matched. On a
                        // TWO layout that is usually the left column, and the right column is
                        // handled separately below.
                        m.anims.add(SlideEntry(it.id, AnimPreset.LINES, 0.9f, trigger = AnimTrigger.CLICK))
                    else
                        m.anims.add(SlideEntry(it.id, AnimPreset.FADE, 0.6f, 0.15f, trigger = AnimTrigger.AFTER))
                    // The right column is looked up only inside this branch. A page that has
                    // "ph:right" but no body or left element therefore gets no right-column
                    // animation. Its trigger follows the same style rule as the body: CLICK for
                    // "click", otherwise AFTER.
                    pg.elements.firstOrNull { e -> e.role == "ph:right" }?.let { r2 ->
                        m.anims.add(SlideEntry(r2.id, AnimPreset.SLIDE, 0.6f, dir = AnimDir.RIGHT,
                            trigger = if (t.style == "click") AnimTrigger.CLICK else AnimTrigger.AFTER))
                    }
                }
            // kapak: başlık aşağı doğru kayarak gelir
            if (s.layout == SlideLayout.TITLE)
                // This runs only for TITLE layout pages, and only the first "ph:title" element
                // gets the entry. Titles on other layouts are never animated here.
                pg.elements.firstOrNull { it.role == "ph:title" }?.let {
                    // The cover title slides in downward over 0.7f with trigger WITH. On cover
                    // pages it is usually the only entry besides a possible image.
                    m.anims.add(SlideEntry(it.id, AnimPreset.SLIDE, 0.7f, dir = AnimDir.DOWN, trigger = AnimTrigger.WITH))
                }
            // ph:image: büyüyerek gelir
            pg.elements.firstOrNull { it.role == "ph:image" }?.let {
                // This step does not depend on layout or style. Any page with a "ph:image" element
                // gets a GROW entry of 0.6f with 0.1f as the extra argument, added last after
                // every other entry.
                m.anims.add(SlideEntry(it.id, AnimPreset.GROW, 0.6f, 0.1f, trigger = AnimTrigger.AFTER))
            }
        }
        // This is called once per create, after every slide has been added and before the document
        // is returned, rather than once per slide.
        DocFontsLib.syncUser()
        return d
    }

    // ══ Şablon kataloğu ══════════════════════════════════════════════════
    private fun build(): List<SlideTemplate> = listOf(

        // 1 — Şirket tanıtımı
        SlideTemplate(
            "company", "Şirket tanıtımı", "Biz kimiz, misyon, hizmetler, referans",
            "business", "corporate", SlideTransition.FADE, "auto",
            listOf(
                SlideSpec(SlideLayout.TITLE,
                    "Şirketimizi tanıyın", sub = "Kurumsal tanıtım · 2026",
                    notes = "Kendinizi ve sunumun amacını kısaca tanıtın."),
                SlideSpec(SlideLayout.CONTENT, "Biz kimiz?",
                    body = "- 2010'dan beri sektörde\n- 120 kişilik uzman ekip\n- 18 ülkede 400'den fazla müşteri"),
                SlideSpec(SlideLayout.TWO, "Misyon ve vizyon",
                    left = "## Misyonumuz\n- Müşterilerimize sade ve güvenilir çözümler sunmak",
                    right = "## Vizyonumuz\n- Bölgemizin en çok tercih edilen iş ortağı olmak"),
                SlideSpec(SlideLayout.IMAGE, "Hizmetlerimiz",
                    body = "- Danışmanlık\n- Yazılım geliştirme\n- Eğitim ve destek",
                    image = "element:gear"),
                SlideSpec(SlideLayout.QUOTE, quote = "Bu ekiple çalışmak işimizi gerçekten kolaylaştırdı.",
                    author = "Memnun bir müşteri", notes = "Somut bir müşteri örneği verin."),
                SlideSpec(SlideLayout.CLOSING, "Teşekkürler", sub = "Sorularınız için: ad@sirket.com")
            )
        ),

        // 2 — Satış teklifi
        SlideTemplate(
            "sales", "Satış teklifi", "İhtiyaç, çözüm, paketler ve sonraki adımlar",
            "business", "forest", SlideTransition.PUSH, "auto",
            listOf(
                SlideSpec(SlideLayout.TITLE, "Size özel teklifimiz",
                    sub = "Hazırlayan: Satış ekibi"),
                SlideSpec(SlideLayout.CONTENT, "İhtiyacınızı anlıyoruz",
                    body = "- Dağınık süreçler zaman kaybettiriyor\n- Raporlar elle hazırlanıyor\n- Ekipler aynı veriyi göremiyor",
                    notes = "Müşterinin kendi sözcükleriyle ihtiyaçlarını tekrarlayın."),
                SlideSpec(SlideLayout.IMAGE, "Çözümümüz",
                    body = "Tüm süreçleri tek bir panelde toplayan, kurulumu kolay bir platform.",
                    image = "element:target"),
                SlideSpec(SlideLayout.CONTENT, "Paketler ve fiyatlar",
                    table = listOf(
                        listOf("Paket", "Kullanıcı", "Aylık ücret"),
                        listOf("Temel", "10", "2.500 TL"),
                        listOf("Profesyonel", "50", "9.000 TL"),
                        listOf("Kurumsal", "Sınırsız", "Teklif üzerine")
                    )),
                SlideSpec(SlideLayout.CONTENT, "Sonraki adımlar",
                    body = "1. Ücretsiz deneme kurulumu\n2. Ekip eğitimi\n3. Sözleşme ve başlangıç"),
                SlideSpec(SlideLayout.CLOSING, "Teşekkürler", sub = "Sorularınız için: ad@sirket.com")
            )
        ),

        // 3 — Proje durum raporu
        SlideTemplate(
            "status", "Proje durum raporu", "Özet, görevler, ilerleme, riskler",
            "business", "minimal", SlideTransition.FADE, "auto",
            listOf(
                SlideSpec(SlideLayout.TITLE, "Proje durum raporu",
                    sub = "Hafta 42 · Proje ekibi"),
                SlideSpec(SlideLayout.CONTENT, "Özet",
                    body = "- Proje takvime uygun ilerliyor\n- Bütçenin %62'si kullanıldı\n- İki risk yakından izleniyor",
                    notes = "Önce iyi haberi, sonra riskleri paylaşın."),
                SlideSpec(SlideLayout.CONTENT, "Görevler",
                    table = listOf(
                        listOf("Görev", "Sorumlu", "Durum"),
                        listOf("Tasarım", "Ayşe", "Tamamlandı"),
                        listOf("Geliştirme", "Mehmet", "Sürüyor"),
                        listOf("Test", "Zeynep", "Başlamadı")
                    )),
                // İlerleme: tek seri, satırlar yüzde olarak gösterilir.
                SlideSpec(SlideLayout.CONTENT, "İlerleme",
                    chart = { l -> barChart(l, "İlerleme", listOf("İlerleme"),
                        listOf("Tasarım" to listOf(100.0),
                               "Geliştirme" to listOf(65.0),
                               "Test" to listOf(10.0)),
                        type = ChartType.PROGRESS).apply {
                            // fmt is set on the ChartSpec that barChart returns, inside the
                            // lambda. It is therefore applied again each time create invokes the
                            // chart, together with the PROGRESS type. The row values stay as
                            // given: 100.0, 65.0 and 10.0.
                            fmt = NumFmt(percent = true)
                        } },
                    chartTexts = listOf("İlerleme", "Tasarım", "Geliştirme", "Test")),
                SlideSpec(SlideLayout.TWO, "Riskler ve önlemler",
                    left = "## Riskler\n- Tedarikçi gecikmesi\n- Kaynak yetersizliği",
                    right = "## Önlemler\n- Alternatif tedarikçi\n- Ek geçici destek"),
                SlideSpec(SlideLayout.CLOSING, "Sorular?", sub = "Bir sonraki rapor: Hafta 43")
            )
        ),

        // 4 — Çeyrek sonuçları
        SlideTemplate(
            "quarterly", "Çeyrek sonuçları", "Gelir çizelgesi, öne çıkanlar, dağılım, hedefler",
            "business", "midnight", SlideTransition.ZOOM, "auto",
            listOf(
                SlideSpec(SlideLayout.TITLE, "Üçüncü çeyrek sonuçları",
                    sub = "Yönetim kurulu sunumu"),
                SlideSpec(SlideLayout.CONTENT, "Gelir (milyon TL)",
                    chart = { l -> barChart(l, "Gelir (milyon TL)", listOf("2025", "2026"),
                        listOf("Ç1" to listOf(12.0, 15.0), "Ç2" to listOf(14.0, 18.5),
                               "Ç3" to listOf(15.5, 21.0), "Ç4" to listOf(18.0, 23.5))) },
                    notes = "Yıllık büyümeyi vurgulayın: her çeyrekte artış.",
                    chartTexts = listOf("Gelir (milyon TL)", "Ç1", "Ç2", "Ç3", "Ç4")),
                SlideSpec(SlideLayout.TWO, "Öne çıkanlar",
                    left = "## Büyüme\n- Gelir %24 arttı\n- Yeni müşteri sayısı 3 katına çıktı",
                    right = "## Verimlilik\n- Maliyetler %8 azaldı\n- Kâr marjı %18'e yükseldi"),
                SlideSpec(SlideLayout.CONTENT, "Gelirin dağılımı",
                    chart = { l -> barChart(l, "Gelirin dağılımı", listOf("Pay"),
                        listOf("Yurt içi" to listOf(58.0), "İhracat" to listOf(32.0),
                               "Diğer" to listOf(10.0)), type = ChartType.DONUT) },
                    chartTexts = listOf("Gelirin dağılımı", "Pay", "Yurt içi", "İhracat", "Diğer")),
                SlideSpec(SlideLayout.SECTION, "Gelecek çeyrek hedefleri",
                    sub = "Odak: büyüme ve verimlilik"),
                SlideSpec(SlideLayout.CLOSING, "Teşekkürler", sub = "Sorularınız için: ad@sirket.com")
            )
        ),

        // 5 — Yatırımcı sunumu
        SlideTemplate(
            "investor", "Yatırımcı sunumu", "Sorun, çözüm, pazar, iş modeli, yatırım talebi",
            "business", "bold", SlideTransition.SLIDE, "click",
            listOf(
                SlideSpec(SlideLayout.TITLE, "Geleceği birlikte inşa edelim",
                    sub = "Yatırımcı sunumu · Tohum turu"),
                SlideSpec(SlideLayout.CONTENT, "Sorun",
                    body = "- Küçük işletmelerin %70'i dijital araçlara erişemiyor\n- Mevcut çözümler pahalı ve karmaşık",
                    notes = "Sorunu yaşayan gerçek bir kişinin hikâyesiyle başlayın."),
                SlideSpec(SlideLayout.IMAGE, "Çözüm",
                    body = "Herkesin dakikalar içinde kullanabileceği uygun fiyatlı bir platform.",
                    image = "element:bulb"),
                SlideSpec(SlideLayout.CONTENT, "Pazar büyüklüğü (milyar $)",
                    chart = { l -> barChart(l, "Pazar büyüklüğü (milyar $)", listOf("Pazar"),
                        listOf("2024" to listOf(4.0), "2025" to listOf(5.2),
                               "2026" to listOf(6.9), "2027" to listOf(8.8),
                               "2028" to listOf(11.5)), type = ChartType.LINE) },
                    chartTexts = listOf("Pazar büyüklüğü (milyar $)", "Pazar")),
                SlideSpec(SlideLayout.TWO, "İş modeli",
                    left = "## Gelir\n- Aylık abonelik\n- Kurumsal lisans",
                    right = "## Büyüme\n- İş ortaklığı kanalları\n- Uluslararası açılım"),
                SlideSpec(SlideLayout.CONTENT, "Yatırım talebimiz",
                    body = "- 2 milyon $ yatırım\n- 18 ay yol haritası\n- Hedef: 10.000 aktif müşteri"),
                SlideSpec(SlideLayout.CLOSING, "Teşekkürler", sub = "Sorularınız için: ad@sirket.com")
            )
        ),

        // 6 — Ürün lansmanı
        SlideTemplate(
            "launch", "Ürün lansmanı", "Yeni ürün, özellikler, fiyat ve çıkış",
            "business", "jointo", SlideTransition.PAGE, "click",
            listOf(
                SlideSpec(SlideLayout.TITLE, "Yeni ürünümüzle tanışın",
                    sub = "Lansman · 2026"),
                SlideSpec(SlideLayout.IMAGE, "Neden yeni?",
                    body = "Daha hızlı, daha akıllı ve kullanımı çok daha kolay.",
                    image = "element:rocket"),
                SlideSpec(SlideLayout.CONTENT, "Öne çıkan özellikler",
                    body = "- Tek dokunuşla kurulum\n- Gerçek zamanlı iş birliği\n- Uçtan uca güvenlik",
                    notes = "Her özelliği kısa bir canlı gösterimle destekleyin."),
                SlideSpec(SlideLayout.TWO, "Fiyat ve çıkış",
                    left = "## Fiyat\n- Aylık 299 TL'den başlayan paketler",
                    right = "## Çıkış\n- 1 Kasım'da tüm mağazalarda"),
                SlideSpec(SlideLayout.CLOSING, "Hemen deneyin", sub = "www.ornek.com")
            )
        ),

        // 7 — Toplantı gündemi
        SlideTemplate(
            "agenda", "Toplantı gündemi", "Gündem maddeleri, kararlar ve görevler",
            "business", "corporate", SlideTransition.FADE, "auto",
            listOf(
                SlideSpec(SlideLayout.TITLE, "Haftalık ekip toplantısı",
                    sub = "Pazartesi · 10.00"),
                SlideSpec(SlideLayout.CONTENT, "Gündem",
                    body = "1. Geçen haftanın özeti\n2. Proje güncellemeleri\n3. Kararlar ve görev dağılımı\n4. Açık konular"),
                SlideSpec(SlideLayout.CONTENT, "Kararlar ve görevler",
                    table = listOf(
                        listOf("Karar", "Sorumlu", "Tarih"),
                        listOf("Bütçe onayı", "Finans", "20.10"),
                        listOf("Yeni işe alım", "İnsan kaynakları", "31.10")
                    )),
                SlideSpec(SlideLayout.CLOSING, "Teşekkürler",
                    sub = "Bir sonraki toplantı: gelecek pazartesi")
            )
        ),

        // 8 — Eğitim / oryantasyon
        SlideTemplate(
            "onboarding", "Eğitim / oryantasyon", "Yeni çalışanlar için ilk hafta, değerler, iletişim",
            "business", "forest", SlideTransition.FADE, "auto",
            listOf(
                SlideSpec(SlideLayout.TITLE, "Aramıza hoş geldiniz!",
                    sub = "Yeni çalışan oryantasyonu"),
                SlideSpec(SlideLayout.CONTENT, "İlk haftanız",
                    body = "- Ekip ve ofis tanıtımı\n- Araçlar ve hesapların kurulumu\n- Mentorunuzla tanışma"),
                SlideSpec(SlideLayout.TWO, "Değerlerimiz",
                    left = "## Güven\n- Söz verdiğimizi yaparız",
                    right = "## Gelişim\n- Her gün birlikte öğreniriz"),
                SlideSpec(SlideLayout.IMAGE, "Kime ulaşmalı?",
                    body = "- İnsan kaynakları: ik@sirket.com\n- Teknik destek: destek@sirket.com",
                    image = "element:phone"),
                SlideSpec(SlideLayout.CLOSING, "İyi ki geldiniz",
                    sub = "Sorularınız için her zaman buradayız")
            )
        ),

        // 9 — Strateji ve yol haritası
        SlideTemplate(
            "roadmap", "Strateji ve yol haritası", "Hedefler, çeyreklik yol haritası, uygulama",
            "business", "corporate", SlideTransition.PUSH, "auto",
            listOf(
                SlideSpec(SlideLayout.TITLE, "2027 stratejimiz",
                    sub = "Yol haritası ve öncelikler"),
                SlideSpec(SlideLayout.CONTENT, "Stratejik hedefler",
                    body = "1. Müşteri memnuniyetini artırmak\n2. Yeni pazarlara açılmak\n3. Dijital dönüşümü tamamlamak"),
                SlideSpec(SlideLayout.CONTENT, "Yol haritası",
                    table = listOf(
                        listOf("Dönem", "Hedef", "Sorumlu"),
                        listOf("Ç1", "Altyapı yenileme", "Teknoloji"),
                        listOf("Ç2", "Yeni ürün", "Ürün"),
                        listOf("Ç3", "Avrupa açılışı", "Satış"),
                        listOf("Ç4", "Değerlendirme", "Yönetim")
                    )),
                SlideSpec(SlideLayout.SECTION, "Uygulama",
                    sub = "Her çeyrek ölçülebilir hedefler"),
                SlideSpec(SlideLayout.CLOSING, "Teşekkürler", sub = "Sorularınız için: ad@sirket.com")
            )
        ),

        // 10 — Pazarlama planı
        SlideTemplate(
            "marketing", "Pazarlama planı", "Hedef kitle, bütçe dağılımı, kanallar ve ölçütler",
            "business", "sunset", SlideTransition.FADE, "auto",
            listOf(
                SlideSpec(SlideLayout.TITLE, "Pazarlama planı",
                    sub = "Yeni sezon kampanyası"),
                SlideSpec(SlideLayout.CONTENT, "Hedef kitle",
                    body = "- 25-40 yaş arası şehirli profesyoneller\n- Kalite ve zaman tasarrufuna önem verenler"),
                SlideSpec(SlideLayout.CONTENT, "Bütçe dağılımı",
                    chart = { l -> barChart(l, "Bütçe dağılımı", listOf("Pay"),
                        listOf("Sosyal medya" to listOf(45.0), "Arama reklamları" to listOf(30.0),
                               "Etkinlikler" to listOf(15.0), "Diğer" to listOf(10.0)),
                        type = ChartType.PIE) },
                    chartTexts = listOf("Bütçe dağılımı", "Pay", "Sosyal medya", "Arama reklamları", "Etkinlikler", "Diğer")),
                SlideSpec(SlideLayout.TWO, "Kanallar ve ölçütler",
                    left = "## Kanallar\n- Sosyal medya\n- E-posta bülteni\n- İş ortakları",
                    right = "## Ölçütler\n- Erişim\n- Dönüşüm oranı\n- Müşteri edinme maliyeti"),
                SlideSpec(SlideLayout.CLOSING, "Teşekkürler", sub = "Sorularınız için: ad@sirket.com")
            )
        ),

        // 11 — Ders sunumu
        SlideTemplate(
            "lesson", "Ders sunumu", "Konu, kazanımlar, görselli anlatım, ödev",
            "education", "classroom", SlideTransition.PAGE, "click",
            listOf(
                SlideSpec(SlideLayout.TITLE, "Güneş sistemi",
                    sub = "Fen bilimleri · 5. sınıf"),
                SlideSpec(SlideLayout.CONTENT, "Bugün neler öğreneceğiz?",
                    body = "- Gezegenleri tanıyacağız\n- Güneş'in önemini keşfedeceğiz\n- Küçük bir deney yapacağız",
                    notes = "Öğrencilere gökyüzüyle ilgili bir soru sorarak başlayın."),
                SlideSpec(SlideLayout.IMAGE, "Güneş",
                    body = "Güneş, sistemimizin merkezindeki dev bir yıldızdır.",
                    image = "element:sun"),
                SlideSpec(SlideLayout.TWO, "Gezegenler",
                    left = "## İç gezegenler\n- Merkür\n- Venüs\n- Dünya\n- Mars",
                    right = "## Dış gezegenler\n- Jüpiter\n- Satürn\n- Uranüs\n- Neptün"),
                SlideSpec(SlideLayout.QUOTE, quote = "Gökyüzüne bakmak, merakın ilk adımıdır.",
                    author = "Öğretmeninizden"),
                SlideSpec(SlideLayout.CLOSING, "Ödev zamanı!",
                    sub = "En sevdiğin gezegeni çiz ve anlat")
            )
        ),

        // 12 — Sınav tekrarı
        SlideTemplate(
            "exam", "Sınav tekrarı", "Konular, hatırlatmalar, çalışma ipuçları",
            "education", "classroom", SlideTransition.FADE, "click",
            listOf(
                SlideSpec(SlideLayout.TITLE, "Sınava hazırlık",
                    sub = "Konu tekrarı ve ipuçları"),
                SlideSpec(SlideLayout.CONTENT, "Konular",
                    body = "1. Kesirler\n2. Ondalık sayılar\n3. Yüzdeler"),
                SlideSpec(SlideLayout.TWO, "Hatırla!",
                    left = "## Kesirler\n- Paydalar eşitlenir, paylar toplanır",
                    right = "## Yüzdeler\n- %10 = onda bir"),
                SlideSpec(SlideLayout.CONTENT, "Çalışma ipuçları",
                    body = "- Her gün 20 dakika tekrar yap\n- Çözdüğün soruları kontrol et\n- Sınavdan önce iyi uyu"),
                SlideSpec(SlideLayout.CLOSING, "Başarılar!", sub = "Kendine güven")
            )
        ),

        // 13 — Sınıf kuralları
        SlideTemplate(
            "rules", "Sınıf kuralları", "Birlikte belirlenen kurallar, keçe görünüm",
            "education", "classroom", SlideTransition.PAGE, "click",
            listOf(
                SlideSpec(SlideLayout.TITLE, "Sınıf kurallarımız",
                    sub = "Birlikte daha güzel"),
                SlideSpec(SlideLayout.CONTENT, "Kurallarımız",
                    body = "1. Söz almak için parmak kaldırırız\n2. Arkadaşlarımızı dinleriz\n3. Sınıfımızı temiz tutarız\n4. Nazik ve saygılı oluruz"),
                SlideSpec(SlideLayout.IMAGE, "Birlikte başarırız",
                    body = "Her gün birbirimize yardım ederek öğreniriz.",
                    image = "element:trophy"),
                SlideSpec(SlideLayout.CLOSING, "Harika bir yıl olsun!",
                    sub = "Birlikte daha güzel")
            )
        ),

        // 14 — Portfolyo
        SlideTemplate(
            "portfolio", "Portfolyo", "Hakkımda, öne çıkan proje, hizmetler",
            "personal", "minimal", SlideTransition.FADE, "auto",
            listOf(
                SlideSpec(SlideLayout.TITLE, "Portfolyom",
                    sub = "Tasarım ve illüstrasyon"),
                SlideSpec(SlideLayout.CONTENT, "Hakkımda",
                    body = "- 8 yıllık deneyim\n- Marka kimliği ve ambalaj tasarımı\n- Dünya çapında 60'tan fazla proje"),
                SlideSpec(SlideLayout.IMAGE, "Öne çıkan proje",
                    body = "Bir kahve markası için baştan sona yeni kimlik.",
                    image = "element:camera"),
                SlideSpec(SlideLayout.TWO, "Hizmetler",
                    left = "## Tasarım\n- Logo\n- Ambalaj",
                    right = "## İllüstrasyon\n- Kitap\n- Afiş"),
                SlideSpec(SlideLayout.CLOSING, "Birlikte çalışalım",
                    sub = "merhaba@portfolyo.com")
            )
        ),

        // 15 — Etkinlik
        SlideTemplate(
            "event", "Etkinlik", "Davet, program, sürprizler",
            "personal", "sunset", SlideTransition.ZOOM, "auto",
            listOf(
                SlideSpec(SlideLayout.TITLE, "Yıl sonu buluşması",
                    sub = "15 Aralık · 19.00 · Ana salon"),
                SlideSpec(SlideLayout.CONTENT, "Program",
                    body = "- 19.00 Karşılama\n- 19.30 Konuşmalar\n- 20.00 Akşam yemeği\n- 21.30 Müzik ve eğlence"),
                SlideSpec(SlideLayout.IMAGE, "Sürprizlerle dolu bir gece",
                    body = "Çekilişler, ödüller ve canlı müzik sizi bekliyor.",
                    image = "element:star"),
                SlideSpec(SlideLayout.CLOSING, "Görüşmek üzere!",
                    sub = "Katılım için: etkinlik@sirket.com")
            )
        )
    )

    /** Önizleme: belgeden yalnızca ilk slayt kalır. */
    fun preview(id: String, lang: String): DocProject {
        // The whole document is built through create, with the default aspect and brand. Every
        // slide, animation and chart of the template is produced before any trimming. An unknown
        // id throws here just as it does in create.
        val d = create(id, lang)
        // Pages are removed from the end until one remains, so only the first (cover) slide is
        // left. For example, "company" has 6 slides and loses 5 here. A document with zero or one
        // page passes through unchanged.
        while (d.pages.size > 1) d.pages.removeAt(d.pages.size - 1)
        return d
    }

    /**
     * Ids are returned in catalog order. The first call builds the catalog through the lazy all.
     */
    fun ids(): List<String> = all.map { it.id }

    /** Şablonların kısa özeti: id, ad, grup ve slayt sayısı. */
    fun summary(lang: String = "en"): List<JSONObject> = all.map {
        // Each entry holds id, the label in lang, group and the number of SlideSpec entries. For
        // example, "company" gives group "business" and slides 6. The default lang here is "en",
        // unlike create, which defaults to the current I18n language.
        JSONObject().put("id", it.id).put("name", it.labelIn(lang))
            .put("group", it.group).put("slides", it.slides.size)
    }
}
