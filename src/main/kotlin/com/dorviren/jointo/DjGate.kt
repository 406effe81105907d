package com.dorviren.jointo

/**
 * DJ özelliklerini ücretsiz/Pro düzeyine göre açan geçit. [override]
 * ayarlıysa Pro denetimi yerine o değer kullanılır.
 */
object DjGate {
    @Volatile
    var override: Boolean? = null // null=normal, true=zorla açık, false=zorla kapalı

    fun allowed(f: DjFeature): Boolean {
        // A non-null override decides every feature, so false also blocks users who have Pro.
        override?.let { return it }
        return MusicPro.allowed(
            when (f) {
                DjFeature.FOUR_DECKS -> MusicFeature.DJ_FOUR_DECKS
                DjFeature.SET_RECORDING -> MusicFeature.DJ_SET_RECORDING
                DjFeature.AUTO_MIX -> MusicFeature.DJ_AUTO_MIX
            },
        )
    }

    /**
     * Decks below FREE_DECKS pass without any check, even when override is false.
     */
    fun deckAllowed(d: Int): Boolean = d < FREE_DECKS || allowed(DjFeature.FOUR_DECKS)

    /** Ücretsizde kullanıcıya açık deck sayısı (3./4. deck Pro). */
    const val FREE_DECKS = 2
}
