/*
 * Enumerates feature identifiers, each pairing a Turkish display label with a lowercase English
 * phrase.
 */
package com.dorviren.jointo

/**
 * Özellik kimlikleri: her değer Türkçe etiketini ve İngilizce karşılığını taşır.
 */
enum class MusicFeature(val label: String, val en: String) {
  LOSSLESS_EXPORT("WAV dışa aktarma", "WAV export"),
  /**
   * The 3-minute and 8-track limits exist only in the label text; the constants store no numeric
   * limit.
   */
  LONG_EXPORT("3 dakikadan uzun dışa aktarma", "exports longer than 3 minutes"),
  STEMS("Stem dışa aktarma", "stem export"),
  MIDI_EXPORT("MIDI dışa aktarma", "MIDI export"),
  UNLIMITED_TRACKS("8'den çok kanal", "more than 8 tracks"),
  MASTERING("Hedef LUFS ve true peak sınırlayıcı", "target-LUFS mastering and the true-peak limiter"),
  SOUND_LIBRARY("Geniş ses kitaplığı (GM SF2)", "the extended sound library (GM SF2 bank)"),
  DJ_FOUR_DECKS("Dört deste", "four DJ decks"),
  DJ_SET_RECORDING("Set kaydı", "DJ set recording"),
  DJ_AUTO_MIX("Otomatik geçiş", "automatic DJ transitions"),
}
