/*
 * Holds a slide colour and font scheme, converts it to and from the JSON object kept under the
 * project's "theme" key, and repaints slides with it. apply first stores the theme, then runs
 * applyPage on each page, which chooses light or dark colours from the slide layout and recolours
 * elements by their role string. The companion provides eight presets, a theme built from the
 * brand kit, and lookup helpers. presets[0] is the fallback wherever no theme can be resolved.
 */
package com.dorviren.jointo

import org.json.JSONObject

/** Slayt tema tanımı: renkler, fontlar, süsleme ve logo tercihi. */
class SlideTheme(
    val key: String, private val tl: String,
    var bg: Int, var bg2: Int, var title: Int, var text: Int, var onBg2: Int,
    var accent: Int, var accent2: Int,
    var head: String = "jakarta", var body: String = "jakarta",
    var deco: String = "bar", var logo: Boolean = true,
) {
    val label: String get() = td(tl)
    /**
     * Keeps every field and changes only the key; brand uses it to take the first preset under the
     * key "brand".
     */
    fun copy(key: String = this.key) = SlideTheme(
        key, tl, bg, bg2, title, text, onBg2, accent, accent2, head, body, deco, logo)

    /**
     * The raw tl text is saved under "name", so fromJson restores the same label source. Colours
     * are written with hexColor and read back by fromJson through parseColor.
     */
    fun toJson() = JSONObject().put("key", key).put("name", tl)
        .put("bg", hexColor(bg)).put("bg2", hexColor(bg2)).put("title", hexColor(title))
        .put("text", hexColor(text)).put("onBg2", hexColor(onBg2))
        .put("accent", hexColor(accent)).put("accent2", hexColor(accent2))
        .put("head", head).put("body", body).put("deco", deco).put("logo", logo)

    /** Temayı projeye kaydeder ve projenin vurgu rengini ayarlar. */
    fun store(d: DocProject) {
        // of() later reads this same "theme" entry back, and the project accent is updated at the
        // same time.
        d.data.put("theme", toJson()); d.accent = accent
    }

    /** Başlık, bölüm ve kapanış düzenindeki slaytlar koyu zeminlidir. */
    private fun dark(p: DocPage) =
        p.slide?.layout in setOf(SlideLayout.TITLE.key, SlideLayout.SECTION.key, SlideLayout.CLOSING.key)

    /** Temayı kaydeder ve tüm slaytlara uygular. */
    fun apply(d: DocProject) { store(d); d.pages.forEach { applyPage(d, it) } }

    /** Tek bir slaytın zeminini ve rollü elemanlarını temaya göre boyar; PDF sayfalarına dokunmaz. */
    fun applyPage(d: DocProject, p: DocPage) {
        // Nothing on a PDF page is changed.
        if (p.isPdf) return
        // A page with no slide data counts as light, because its layout is null and so falls
        // outside the dark set.
        val dk = dark(p)
        // Kullanıcının seçtiği özel zemin korunur.
        if (p.slide?.bgCustom != true) p.bg = if (dk) bg2 else bg
        val tCol = if (dk) onBg2 else title
        // Keeps the RGB of onBg2 and replaces its alpha with 0xE6, which makes body text on dark
        // slides slightly translucent; e.g. onBg2 0xFFFFFFFF gives 0xE6FFFFFF.
        val bCol = if (dk) onBg2 and 0x00FFFFFF or 0xE6000000.toInt() else text
        for (e in p.elements) {
            // Elements without a role keep whatever styling the user gave them.
            val r = e.role ?: continue
            // Branch order matters: the exact ph: roles are tested before the generic
            // startsWith("ph:") case, which would otherwise catch them too.
            when {
                r == "ph:title" || r == "ph:big" -> {
                    // Clearing font and colour on every rich-text run removes per-run overrides,
                    // so the element-level values set just before are the only ones left on the
                    // text.
                    if (e is DocText) { e.font = head; e.color = tCol; e.rich = e.rich.applyAll { it.copy(font = null, color = null) } }
                }
                r == "ph:quote" -> {
                    if (e is DocText) { e.font = head; e.color = tCol; e.rich = e.rich.applyAll { it.copy(font = null, color = null) } }
                }
                r == "ph:mark" -> {
                    if (e is DocText) { e.font = head; e.color = accent; e.rich = e.rich.applyAll { it.copy(font = null, color = null) } }
                }
                r.startsWith("ph:") -> {
                    if (e is DocText) {
                        e.font = body
                        // Subtitles use the accent on light slides. On dark slides, whose
                        // background is bg2, they use the softened body colour.
                        e.color = if (r == "ph:sub") (if (dk) bCol else accent) else bCol
                        e.rich = e.rich.applyAll { it.copy(font = null, color = null) }
                    } else if (e is DocTable) {
                        // Tables take the light-slide text colour even on dark slides, and their
                        // header fill follows the accent.
                        e.font = body; e.headerFill = accent; e.color = text
                    }
                }
                r == "deco:accent" -> if (e is DocShape) {
                    // Only the colour is swapped, so a shape with no fill or no stroke stays
                    // without one.
                    e.fill = if (e.fill != null) accent else null
                    if (e.stroke != null) e.stroke = accent
                }
                r == "deco:accent2" -> if (e is DocShape) {
                    e.fill = if (e.fill != null) accent2 else null
                    if (e.stroke != null) e.stroke = accent2
                }
                // Puts the accent's RGB under a fixed 0x22 alpha; e.g. accent 0xFF2F6FED gives
                // 0x222F6FED.
                r == "deco:soft" -> if (e is DocShape) e.fill = 0x22000000 or (accent and 0xFFFFFF)
                // Bands use the accent on dark slides and bg2 on light ones.
                r == "deco:band" -> if (e is DocShape) e.fill = if (dk) accent else bg2
            }
        }
    }

    companion object {
        private fun toArgb(v: Long) = v.toInt()

        /**
         * The list is built on first access. Its order matters because presets[0] is the fallback
         * in default, fromJson and of.
         */
        val presets: List<SlideTheme> by lazy { listOf(
            SlideTheme("corporate", "Kurumsal", toArgb(0xFFFFFFFF), toArgb(0xFF13294B),
                toArgb(0xFF13294B), toArgb(0xFF33415C), toArgb(0xFFFFFFFF), toArgb(0xFF2F6FED), toArgb(0xFF1AA6B7),
                head="montserrat", body="worksans"),
            SlideTheme("forest", "Orman yeşili", toArgb(0xFFF7FAF8), toArgb(0xFF13452D),
                toArgb(0xFF13452D), toArgb(0xFF2E3D35), toArgb(0xFFFFFFFF), toArgb(0xFF2BB673), toArgb(0xFFF0B429),
                head="poppins", body="nunito"),
            SlideTheme("jointo", "Jointo moru", toArgb(0xFFFCFBFF), toArgb(0xFF3B2A8C),
                toArgb(0xFF2B2140), toArgb(0xFF4A4560), toArgb(0xFFFFFFFF), toArgb(0xFF6C4DF5), toArgb(0xFFE5398F),
                head="jakarta", body="jakarta", deco="felt"),
            SlideTheme("sunset", "Gün batımı", toArgb(0xFFFFF8F1), toArgb(0xFF7A2E1F),
                toArgb(0xFF5A1F14), toArgb(0xFF5C463F), toArgb(0xFFFFFFFF), toArgb(0xFFF08A24), toArgb(0xFFD8345F),
                head="playfair", body="lora", deco="line"),
            SlideTheme("midnight", "Gece mavisi", toArgb(0xFF101828), toArgb(0xFF0B1220),
                toArgb(0xFFFFFFFF), toArgb(0xFFD0D5DD), toArgb(0xFFFFFFFF), toArgb(0xFF53B1FD), toArgb(0xFFFFC93C),
                head="lexend", body="lexend"),
            SlideTheme("minimal", "Sade", toArgb(0xFFFFFFFF), toArgb(0xFFF2F4F7),
                toArgb(0xFF101828), toArgb(0xFF475467), toArgb(0xFF101828), toArgb(0xFF101828), toArgb(0xFF98A2B3),
                head="raleway", body="lora", deco="line"),
            SlideTheme("classroom", "Sınıf", toArgb(0xFFFFFBF0), toArgb(0xFF2F6FED),
                toArgb(0xFF1F3A68), toArgb(0xFF3D4A5C), toArgb(0xFFFFFFFF), toArgb(0xFFFFC93C), toArgb(0xFF2BB673),
                head="comfortaa", body="nunito", deco="felt"),
            SlideTheme("bold", "Cesur", toArgb(0xFFFFFFFF), toArgb(0xFFD8345F),
                toArgb(0xFF1F1B2E), toArgb(0xFF3F3B52), toArgb(0xFFFFFFFF), toArgb(0xFFD8345F), toArgb(0xFF1F1B2E),
                head="bebasneue", body="rubik"),
        ) }

        /**
         * Returns null for a null or unmatched key.
         */
        fun byKey(k: String?) = presets.firstOrNull { it.key == k }

        /**
         * Marka kitinin renkleri ve fontlarıyla, Kurumsal temayı temel alan
         * özel tema. Marka tanımlı değilse null döner.
         */
        fun brand(): SlideTheme? {
            // Any failure while reading the brand kit counts as having no colours, so a theme can
            // still come from brand fonts alone.
            val cols = try { BrandKit.kit.colors } catch (e: Throwable) { emptyList<Int>() }
            val head = DocFontsLib.brandHeading()
            val body = DocFontsLib.brandBody()
            if (cols.isEmpty() && head == null && body == null) return null
            val base = presets[0].copy("brand")    // Kurumsal
            // The first brand colour becomes the accent and, through darken, also drives bg2 and
            // title. A second colour, when present, becomes accent2. The fonts fill in for each
            // other, so a lone heading font is also used for body text and vice versa.
            val a = cols.firstOrNull() ?: base.accent
            return SlideTheme(
                "brand", "Marka kitim",
                bg = 0xFFFFFFFF.toInt(), bg2 = darken(a, 0.35f),
                title = darken(a, 0.45f), text = base.text,
                onBg2 = 0xFFFFFFFF.toInt(), accent = a,
                accent2 = cols.getOrNull(1) ?: base.accent2,
                head = head ?: body ?: base.head, body = body ?: head ?: base.body,
                deco = "bar")
        }

        /** Varsayılan tema: marka kiti varsa o, yoksa ilk hazır tema. */
        fun default(): SlideTheme = brand() ?: presets[0]

        fun darken(c: Int, k: Float): Int {
            fun ch(v: Int) = (v * (1f - k)).toInt().coerceIn(0, 0xFF)
            // Scales each RGB channel by 1 - k, truncates it and always sets full alpha; e.g.
            // 0xFF2F6FED with k 0.35 gives 0xFF1E489A.
            return (0xFF shl 24) or (ch((c shr 16) and 0xFF) shl 16) or
                (ch((c shr 8) and 0xFF) shl 8) or ch(c and 0xFF)
        }

        fun fromJson(o: JSONObject?): SlideTheme? {
            if (o == null) return null
            // Missing or unparseable fields take their value from the preset with the stored key,
            // or from presets[0] when that key matches none.
            val b = byKey(o.optString("key")) ?: presets[0]
            fun c(k: String, d: Int) = parseColor(o.optString(k)) ?: d
            return SlideTheme(o.optString("key", "custom"), o.optString("name", "Özel"),
                c("bg", b.bg), c("bg2", b.bg2), c("title", b.title), c("text", b.text),
                c("onBg2", b.onBg2), c("accent", b.accent), c("accent2", b.accent2),
                o.optString("head", b.head), o.optString("body", b.body),
                o.optString("deco", b.deco), o.optBoolean("logo", true))
        }

        /**
         * Falls back to presets[0] when the project has no "theme" object.
         */
        fun of(d: DocProject): SlideTheme = fromJson(d.data.optJSONObject("theme")) ?: presets[0]
    }
}
