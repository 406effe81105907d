/*
 * Lists animation presets, each with a lookup key, incoming and outgoing label keys, slot and text
 * flags and a default duration in seconds; fits and forSlot use these flags to decide which
 * presets a slot may offer.
 */
package com.dorviren.jointo

/** Animasyon önayarları; giriş/çıkış ve vurgu yuvalarına uygunluk bilgisiyle. */
enum class AnimPreset(
    val key: String,
    private val labelKey: String,
    private val outLabelKey: String,
    val inOut: Boolean, val emph: Boolean, val text: Boolean, val dirs: Boolean,
    val defDur: Float,
) {
    FADE("fade", "Belir", "Kaybol", true, false, false, false, 0.5f),
    SLIDE("slide", "Kayarak gel", "Kayarak çık", true, false, false, true, 0.6f),
    /**
     * BOUNCE alone sets both inOut and emph, so it fits every slot.
     */
    BOUNCE("bounce", "Zıpla", "Zıpla", true, true, false, false, 0.8f),
    GROW("grow", "Büyü", "Küçül", true, false, false, false, 0.5f),
    SPIN("spin", "Dön", "Dön", true, false, false, false, 0.7f),
    UNFOLD("unfold", "Kâğıttan açıl", "Kâğıda katlan", true, false, false, false, 0.7f),
    STITCH("stitch", "Dikişle çizil", "Dikişi sök", true, false, false, false, 1f),
    TYPE("type", "Daktilo", "Daktilo", true, false, true, false, 1.2f),
    WORDS("words", "Kelime kelime", "Kelime kelime", true, false, true, false, 1f),
    LETTERS("letters", "Zıplayan harfler", "Zıplayan harfler", true, false, true, false, 1f),
    LINES("lines", "Satır satır", "Satır satır", true, false, true, false, 0.9f),
    /**
     * These three have inOut false, so only the EMPH slot offers them.
     */
    SWAY("sway", "Salın", "Salın", false, true, false, false, 1.6f),
    PULSE("pulse", "Nabız", "Nabız", false, true, false, false, 0.9f),
    SHAKE("shake", "Titre", "Titre", false, true, false, false, 0.5f);

    /**
     * Every slot other than OUT shows the incoming label key.
     */
    fun label(slot: AnimSlot) = tr(if (slot == AnimSlot.OUT) outLabelKey else labelKey)
    /**
     * EMPH accepts presets flagged emph; any other slot accepts those flagged inOut.
     */
    fun fits(slot: AnimSlot) = if (slot == AnimSlot.EMPH) emph else inOut

        companion object {
        /**
         * Returns null for an unknown or null key.
         */
        fun of(key: String?) = values().firstOrNull { it.key == key }

        /** [slot]'a uyan önayarlar; [text] false ise metne özgü olanlar çıkarılır. */
        fun forSlot(slot: AnimSlot, text: Boolean): List<AnimPreset> =
            values().filter { it.fits(slot) && (text || !it.text) }
    }

}
