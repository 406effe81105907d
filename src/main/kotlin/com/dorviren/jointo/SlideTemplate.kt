package com.dorviren.jointo

/** Bir sunum şablonu: meta + görsel tema + slayt listesi (yerleşimli). */
class SlideTemplate(
    val id: String,
    private val tl: String, private val ts: String, val group: String,
    val theme: String, val transition: SlideTransition, val style: String,
    val slides: List<SlideSpec>,
) {
    val label: String get() = td(tl)
    val desc: String get() = td(ts)
    /**
     * Uses the given language code rather than the current one.
     */
    fun labelIn(lang: String): String = dl(lang, tl)
    /** Arama: tüm dillerdeki etiketler + bu dilin etiketi. */
    val searchText: String get() = label + " " + desc + " " + tl + " " +
        Lang.entries.joinToString(" ") { dl(it.code, tl) } + " " + td("Sunum")
    /**
     * Raw tl and ts come first, followed by every slide's non-blank texts.
     */
    fun texts(): List<String> = listOf(tl, ts) + slides.flatMap { it.texts() }
}
