/*
 * Defines the home-screen roles. Each has a key, an image name, and label and subtitle strings
 * that are passed through tr on every read. Each also has an ordered list of home cards to feature
 * first.
 */
package com.dorviren.jointo

enum class Persona(val key: String, private val tl: String, private val ts: String, val img: String) {
    ARTIST("artist", "Sanatçı / Animatör", "Karakter, çizgi film, 3B sahne", "home_anim"),
    CREATOR("creator", "İçerik üreticisi", "Video, sosyal medya, YouTube", "home_video"),
    OFFICE("office", "Şirket / Ofis", "Sunum, PDF, proforma ve teklif", "home_docs"),
    EDUCATION("education", "Öğretmen / Öğrenci", "Sınıf, ödev, ders sunumu", "home_edu");

    val label get() = tr(tl)
    val sub get() = tr(ts)

    /** Role göre öne çıkacak kartlar (sıralı). */
    val prefers: List<HomeIntent>
        get() = when (this) {
            // The order counts: earlier entries are featured first. ARTIST lists two cards, while
            // CREATOR lists three.
            ARTIST -> listOf(HomeIntent.ANIM, HomeIntent.VIDEO)
            CREATOR -> listOf(HomeIntent.VIDEO, HomeIntent.DESIGN, HomeIntent.ANIM)
            OFFICE -> listOf(HomeIntent.DOCS, HomeIntent.DESIGN)
            EDUCATION -> listOf(HomeIntent.EDU, HomeIntent.DESIGN)
        }
}
