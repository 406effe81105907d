package com.dorviren.jointo

/** Şablon "türleri": etiket, açıklama ve isteğe bağlı kukla, hareket ve sahne. */
enum class TemplateKind(private val labelKey: String, private val descKey: String,
                         val puppet: PuppetKind? = null, val motion: Motion? = null,
                         val scene: String? = null) {
    /**
     * These Turkish texts are the keys handed to tr, so editing one changes the lookup key. BLANK,
     * WALKER, RIG_DOLL and BALL leave puppet, motion and scene null.
     */
    BLANK("Boş", "Sıfırdan başla, kendi dünyanı çiz"),
    PITIR("Pıtır dans ediyor", "Keçe kukla + hazır dans", PuppetKind.PITIR, Motion.DANCE, "res:scene_meadow"),
    CAT("Mırmır yürüyor", "Kedi kukla + yürüme döngüsü", PuppetKind.CAT, Motion.WALK, "res:scene_city"),
    ROBO("Robo el sallıyor", "Robot kukla + el sallama", PuppetKind.ROBO, Motion.WAVE, "res:scene_space"),
    WALKER("Yürüyen çöp adam", "Çizgi karakter + iskelet"),
    RIG_DOLL("Rig kuklası", "İskelet hazır, kendi pozlarını ver"),
    BALL("Zıplayan top", "Katmanlı kare kare örnek");
    // Etiketler dil değiştikçe yeniden okunsun diye her çağrıda canlı çözülür.
    val label get() = tr(labelKey)
    val desc get() = tr(descKey)
}
