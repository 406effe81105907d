package com.dorviren.jointo

/**
 * Canlı animasyon önizlemesi için bellek içi paylaşılan durum.
 * Önizleme yalnızca kaydedildiği projeye çizilir.
 */
object AnimLive {

    /** Anahtara göre son kullanılan animasyon stilleri. */
    val lastStyle = HashMap<String, AnimStyle>()

    /** Animasyon menüsünün açılması istendiğinde true olur. */
    @Volatile var openMenu = false

    @Volatile var preview: AnimPreview? = null

    @Volatile var project: Project? = null

    /** [p] projesi için geçerli önizleme; yoksa null döner. */
    fun previewFor(p: Project): AnimPreview? {
        val o = preview ?: return null
        // This is an identity check, so a preview recorded for a different Project instance is
        // never returned.
        return if (project === p) o else null
    }
}
