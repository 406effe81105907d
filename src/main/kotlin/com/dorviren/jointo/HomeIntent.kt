package com.dorviren.jointo

import androidx.compose.ui.graphics.Color

/** Ana Sayfa'daki niyet kartları; her biri bir sekmeye, bir banner slaytına
 *  ve bir şablon sekmesine bağlanır. */
enum class HomeIntent(
    private val tl: String, val bg: Color, val accent: Color, val img: String,
) {
    /**
     * The when expressions below have no else, so a new entry will not compile until nav, banner
     * and tplTab each get a branch.
     */
    ANIM("Animasyon", Color(0xFFEFEAFE), Color(0xFF6C4DF5), "home_anim"),
    VIDEO("Video & Müzik", Color(0xFFE4EFFD), Color(0xFF2668C9), "home_video"),
    DESIGN("Sunum & Tasarım", Color(0xFFFDEEE5), Color(0xFFD2541F), "home_slides"),
    DOCS("Belge & PDF", Color(0xFFE3F4EA), Color(0xFF1F8A5B), "home_docs"),
    EDU("Eğitim", Color(0xFFFCF2DA), Color(0xFFB0700A), "home_edu");
    val title get() = tr(tl)
    /** Karta karşılık gelen sekme. */
    internal val nav get() = when (this) {
        ANIM -> HomeNav.ANIMATION
        VIDEO -> HomeNav.VIDEO
        DESIGN -> HomeNav.SLIDES
        DOCS -> HomeNav.DOCS
        EDU -> HomeNav.EDU
    }
    /** Kartın banner slaytı. */
    val banner: BannerSlide get() = when (this) {
        // Animation and video share one banner slide.
        ANIM, VIDEO -> BannerSlide.CHARACTER
        DESIGN -> BannerSlide.SLIDES
        DOCS -> BannerSlide.PDF
        EDU -> BannerSlide.CLASS
    }
    /** Kartın şablon sekmesi. */
    val tplTab get() = when (this) {
        ANIM -> TplTab.ANIM
        VIDEO -> TplTab.VIDEO
        // Design and education both open the slides template tab.
        DESIGN, EDU -> TplTab.SLIDES
        DOCS -> TplTab.DOCS
    }
}
