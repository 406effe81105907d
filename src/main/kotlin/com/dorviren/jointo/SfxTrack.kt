/*
 * Catalogs every built-in sound effect with its identifier, category, display text and search
 * words. Each track maps to a resource string of the form res:sfx_<id>, and of turns such a string
 * back into the track, so a track can be stored as that string and recovered later. matches
 * filters the catalog against a free-text query by requiring every query word to occur somewhere
 * in the track's combined searchable text.
 */
package com.dorviren.jointo

/**
 * The tags string is one space-separated run of search words; it is private and only matches reads
 * it, together with tl.
 */
enum class SfxTrack(val id: String, val cat: SfxCat, private val tl: String, private val tags: String) {
    // ── Arayüz
    UI_POP("ui_pop", SfxCat.UI, "Pop", "pop patlama balon bubble"),
    UI_CLICK("ui_click", SfxCat.UI, "Tık", "click tick tıklama düğme button"),
    UI_WHOOSH("ui_whoosh", SfxCat.UI, "Vınn", "whoosh swish hızlı geçiş transition"),
    UI_TADA("ui_tada", SfxCat.UI, "Ta-da", "tada fanfare sürpriz reveal kutlama"),
    UI_DING("ui_ding", SfxCat.UI, "Ding", "ding bell zil bildirim notification"),
    UI_BLOOP("ui_bloop", SfxCat.UI, "Blup", "bloop bubble damla sevimli"),
    UI_CHIME("ui_chime", SfxCat.UI, "Başarı çanı", "chime success başarı ödül reward marimba"),
    UI_RISE("ui_rise", SfxCat.UI, "Yükselen fış", "rise swoosh up yükselme geçiş"),
    // ── Hareket
    MV_JUMP("mv_jump", SfxCat.MOTION, "Zıplama", "jump hop sıçrama"),
    MV_SLIDE("mv_slide", SfxCat.MOTION, "Kayma", "slide kaymak sürtünme"),
    MV_FALL("mv_fall", SfxCat.MOTION, "Düşme", "fall düşüş thud"),
    MV_STEPS("mv_steps", SfxCat.MOTION, "Ayak sesleri (keçe)", "footsteps steps yürüyüş walk felt keçe adım"),
    MV_RUN("mv_run", SfxCat.MOTION, "Koşu", "run running koşmak adım"),
    MV_LAND("mv_land", SfxCat.MOTION, "Yere konma", "land thump iniş tok"),
    MV_SPIN("mv_spin", SfxCat.MOTION, "Dönme", "spin twirl dönmek topaç"),
    MV_TIPTOE("mv_tiptoe", SfxCat.MOTION, "Parmak ucu", "tiptoe sneak sessiz gizlice"),
    // ── Doğa
    NAT_BIRD("nat_bird", SfxCat.NATURE, "Kuş cıvıltısı", "bird kuş tweet cıvıl"),
    NAT_WIND("nat_wind", SfxCat.NATURE, "Rüzgâr", "wind rüzgar esinti breeze"),
    NAT_RAIN("nat_rain", SfxCat.NATURE, "Yağmur", "rain yağmur damla"),
    NAT_FIRE("nat_fire", SfxCat.NATURE, "Ateş çıtırtısı", "fire ateş kamp campfire crackle"),
    NAT_WAVE("nat_wave", SfxCat.NATURE, "Dalga", "wave deniz ocean sea plaj"),
    NAT_THUNDER("nat_thunder", SfxCat.NATURE, "Gök gürültüsü", "thunder fırtına storm"),
    NAT_DROP("nat_drop", SfxCat.NATURE, "Su damlası", "drop water su damla"),
    NAT_CRICKET("nat_cricket", SfxCat.NATURE, "Cırcır böceği", "cricket gece night böcek"),
    NAT_BUBBLES("nat_bubbles", SfxCat.NATURE, "Baloncuklar", "bubbles köpük sabun soap"),
    // ── Komik
    COM_LAUGH("com_laugh", SfxCat.COMIC, "Kahkaha", "laugh gülme giggle"),
    COM_OOO("com_ooo", SfxCat.COMIC, "Şaşkınlık “ooo”", "ooo ooh şaşkın hayret wow"),
    COM_BOING("com_boing", SfxCat.COMIC, "Boing", "boing yay spring"),
    COM_WHISTLE("com_whistle", SfxCat.COMIC, "Düdük", "whistle hakem referee"),
    COM_SLIDEWHISTLE("com_slidewhistle", SfxCat.COMIC, "Kaydırmalı düdük", "slide whistle komik düdük"),
    COM_HONK("com_honk", SfxCat.COMIC, "Korna", "honk horn palyaço clown"),
    COM_SQUEAK("com_squeak", SfxCat.COMIC, "Gıcırtı", "squeak oyuncak toy"),
    COM_RIMSHOT("com_rimshot", SfxCat.COMIC, "Ba-dum-tıss", "rimshot davul drum espri joke"),
    COM_BOOM("com_boom", SfxCat.COMIC, "Güm", "boom explosion patlama bomba gum"),
    COM_WOBBLE("com_wobble", SfxCat.COMIC, "Titreme", "wobble shake sarsıntı jöle"),
    // ── Sihir
    MAG_SPARKLE("mag_sparkle", SfxCat.MAGIC, "Parıltı", "sparkle shimmer ışıltı kıvılcım"),
    MAG_SPELL("mag_spell", SfxCat.MAGIC, "Büyü", "spell magic sihir büyücü"),
    MAG_POOF("mag_poof", SfxCat.MAGIC, "Puf", "poof duman smoke kaybolma"),
    MAG_TWINKLE("mag_twinkle", SfxCat.MAGIC, "Pırıltı", "twinkle yıldız star glockenspiel"),
    MAG_HARP("mag_harp", SfxCat.MAGIC, "Arp", "harp rüya dream glissando"),
    MAG_TELEPORT("mag_teleport", SfxCat.MAGIC, "Işınlanma", "teleport zap uzay"),
    MAG_LOVE("mag_love", SfxCat.MAGIC, "Sevgi", "love kalp heart aşk"),
    // ── Kalabalık
    CROWD_APPLAUSE("crowd_applause", SfxCat.CROWD, "Alkış", "applause clap alkış seyirci"),
    CROWD_CHEER("crowd_cheer", SfxCat.CROWD, "Tezahürat", "cheer hooray kutlama"),
    CROWD_YAY("crowd_yay", SfxCat.CROWD, "Yaşasın", "yay çocuklar kids hurra"),
    CROWD_GASP("crowd_gasp", SfxCat.CROWD, "Hayret", "gasp aaa şaşırma"),
    // ── Kâğıt
    PAP_RUSTLE("pap_rustle", SfxCat.PAPER, "Kâğıt hışırtısı", "paper rustle kağıt hışırtı yaprak"),
    PAP_SCISSORS("pap_scissors", SfxCat.PAPER, "Makas", "scissors cut kesmek"),
    PAP_FABRIC("pap_fabric", SfxCat.PAPER, "Kumaş", "fabric cloth keçe felt kumaş"),
    PAP_TEAR("pap_tear", SfxCat.PAPER, "Kâğıt yırtma", "tear rip yırtmak"),
    PAP_CRUMPLE("pap_crumple", SfxCat.PAPER, "Buruşturma", "crumple buruşmak top"),
    PAP_PAGE("pap_page", SfxCat.PAPER, "Sayfa çevirme", "page flip kitap book");

    /**
     * Built on each read from id, e.g. UI_POP gives res:sfx_ui_pop; of relies on exactly this form
     * to find the track again.
     */
    val res: String get() = "res:sfx_$id"
    val label: String get() = tr(tl)

    fun matches(q: String): Boolean {
        val n = Sfx.fold(q).trim()
        // An empty or whitespace-only query matches every track, so clearing the search shows the
        // whole catalog.
        if (n.isEmpty()) return true
        // The haystack joins the shown label, tl, the category label, id and tags, so a query word
        // may hit any of them; query and haystack go through the same Sfx.fold call so both sides
        // are compared in the same form.
        val hay = Sfx.fold("$label $tl ${cat.label} $id $tags")
        // Splits on plain spaces only and drops the empty pieces that repeated spaces leave; each
        // remaining word must be a substring of the haystack, so extra words narrow the result and
        // a word fragment can still hit.
        return n.split(' ').filter { it.isNotBlank() }.all { hay.contains(it) }
    }

    companion object {
        /**
         * Gives null for null input, for any string without the res:sfx_ prefix, and for a
         * prefixed string that no track's res equals; the prefix test avoids scanning the entries
         * for other strings.
         */
        fun of(src: String?): SfxTrack? =
            if (src?.startsWith("res:sfx_") == true) entries.firstOrNull { it.res == src } else null
    }
}
