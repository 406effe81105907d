package com.dorviren.jointo

/**
 * The "design" cards of the home hub: each opens a blank project in one of its sizes. The first
 * size is the card's default; MORE has none and goes to the new project page instead.
 */
enum class DesignCategory(private val tl: String, val aspects: List<Aspect>) {
    SOCIAL("Sosyal medya", listOf(Aspect.SQUARE, Aspect.PORTRAIT)),
    PRESENTATION("Sunum", listOf(Aspect.LANDSCAPE)),
    POSTER("Poster", listOf(Aspect.CLASSIC)),
    VIDEO("Video", listOf(Aspect.LANDSCAPE)),
    LOGO("Logo", listOf(Aspect.SQUARE)),
    MORE("Daha fazla", emptyList());

    /** Translated on every read, so it follows the current language. */
    val label get() = tr(tl)

    /** A blank white project of size [a], named after the category. */
    fun create(a: Aspect): Project =
        Templates.create(TemplateKind.BLANK, label, a, 12, 0xFFFFFFFF.toInt(), null)
}
