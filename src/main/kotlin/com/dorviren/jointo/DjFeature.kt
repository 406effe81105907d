/*
 * Optional features, each with a Turkish display label.
 */
package com.dorviren.jointo

enum class DjFeature(val label: String) {
    FOUR_DECKS("Dört deste"),
    SET_RECORDING("Set kaydı"),
    AUTO_MIX("Otomatik geçiş"),
}
