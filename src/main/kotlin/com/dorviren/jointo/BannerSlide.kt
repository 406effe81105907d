/*
 * Defines the home-page carousel slides, each pairing title, body and button text keys with a
 * background brush. Texts are passed through tr on each read, and action maps a slide to one
 * callback of a given HubActions.
 */
package com.dorviren.jointo

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Sayfa üstündeki karusel slaytları. */
enum class BannerSlide(
    private val titleKey: String,
    private val bodyKey: String,
    private val ctaKey: String,
    val brush: Brush,
) {
    /**
     * Unlike the other slides, this reuses the shared bannerGradient instead of its own four-stop
     * horizontal gradient.
     */
    CHARACTER(
        "Hayal et, canlandır, paylaş!",
        "Kendi keçe karakterini yarat, hareket ver, saniyeler içinde video olarak paylaş.",
        "Karakter yarat", bannerGradient,
    ),
    PDF(
        "PDF düzenle ve imzala",
        "Metni değiştir, imza ekle, birleştir ve böl; proforma ve teklifleri şablondan hazırla.",
        "PDF aç",
        Brush.horizontalGradient(listOf(Color(0xFF0D5E4E), Color(0xFF158066), Color(0xFF2FA57F), Color(0xFF7CCBA6))),
    ),
    SLIDES(
        "Sunum hazırla",
        "Hazır şablonlar, marka renklerin ve sunucu görünümüyle dakikalar içinde sunum; PowerPoint olarak da kaydet.",
        "Yeni sunum",
        Brush.horizontalGradient(listOf(Color(0xFFA9380C), Color(0xFFCF5320), Color(0xFFE97C43), Color(0xFFF6B07E))),
    ),
    CLASS(
        "Sınıfını kur",
        "Sınıf aç, öğrencilerine kodu ver; ödevleri dağıt, teslimleri tek yerden incele.",
        "Sınıf oluştur",
        Brush.horizontalGradient(listOf(Color(0xFF233E9E), Color(0xFF2F57C2), Color(0xFF4F7DE0), Color(0xFF93B3F2))),
    ),
    AI(
        "Yapay zekâ ile çalış",
        "Claude gibi asistanları MCP ile bağla: animasyon, sunum ve belgeleri senin için hazırlasın, sen editörde canlı izle.",
        "Nasıl bağlanır?",
        Brush.horizontalGradient(listOf(Color(0xFF221A5C), Color(0xFF3A2AA8), Color(0xFF6A46E0), Color(0xFFB089F7))),
    );

    /**
     * Getters call tr on every access rather than storing the result.
     */
    val title: String get() = tr(titleKey)
    val body: String get() = tr(bodyKey)
    val cta: String get() = tr(ctaKey)

    /**
     * Returns the callback without running it; the when has no else, so adding a slide fails to
     * compile until a branch is added here.
     */
    internal fun action(h: HubActions): () -> Unit = when (this) {
        CHARACTER -> h.createCharacter
        PDF -> h.openPdf
        SLIDES -> h.newSlides
        CLASS -> h.createClass
        AI -> h.mcp
    }
}
