package com.dorviren.jointo

/** Hazır şablon: [build] bir [DocProject] üretir. */
class DocTemplate(
    val id: String,
    /** Yerelleşmemiş kısa ad; çeviri anahtarı. */
    private val tl: String,
    /** Yerelleşmemiş açıklama. */
    private val ts: String,
    val group: String,
    val size: DocPageSize,
    val landscape: Boolean = false,
    /** Ön tanımlı dosya öneki (örn. "sozlesme_"). */
    val prefix: String? = null,
    val build: (String) -> DocProject,
) {
    /** Geçerli dilde görünen kısa ad / açıklama. */
    val label: String get() = td(tl)
    val desc: String get() = td(ts)

    /** Belirli bir dilde ad. */
    fun labelIn(lang: String) = dl(lang, tl)

    /** Arama: görünen ad ve açıklama, yerelleşmemiş ad ve her dildeki kısa ad çevirileri. */
    val searchText: String
        get() = buildString {
            // label and desc are read through td on every access, so the search text follows the
            // current language.
            append(label).append(' ').append(desc).append(' ').append(tl).append(' ')
            // Adds the short-name translation for every language, so a name typed in any language
            // still matches.
            append(Lang.entries.joinToString(" ") { l -> dl(l.code, tl) })
        }
}
