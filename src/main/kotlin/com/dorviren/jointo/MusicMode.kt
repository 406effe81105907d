/*
 * Lists the music workspace modes, each carrying a lookup key plus a Turkish display label and
 * hint.
 */
package com.dorviren.jointo

/** Music workspace modes. */
enum class MusicMode(val key: String, val label: String, val hint: String) {
    STUDIO("studio", "Stüdyo", "Kanallar, padler, karıştırıcı"),
    COMPOSER("composer", "Besteci", "Piyano rulosu, akor önerici, porte"),
    MUSICIAN("musician", "Müzisyen", "Mikrofon / ses kartı kaydı, take, akort"),
    DJ("dj", "DJ", "Deste, BPM / ton, sync, geçiş"),
    QUICK("quick", "Hızlı parça", "Ruh hali seç, parça hazır")
    ;
    /**
     * Matches on key only, so a null or unrecognised key yields STUDIO.
     */
    companion object { fun of(k: String?) = entries.firstOrNull { it.key == k } ?: STUDIO }
}
