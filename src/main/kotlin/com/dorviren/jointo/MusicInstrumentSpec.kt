/*
 * Builds and reads JSON instrument specs for a sound channel, each a JSONObject keyed by "type"
 * plus fields for that type. The builder functions write these objects, clamping numeric fields
 * into MIDI ranges as they go. The queries read any spec back through type(), which turns a null
 * object or a missing or blank "type" into null so that every when-branch can test it. isDrums,
 * label and gmProgram all depend on that result, and label also looks up names in the catalog
 * lists below. The lists are read-only and there is no required call order.
 */
package com.dorviren.jointo

import org.json.JSONObject

/**
 * Ses kanalının ÇALGISINI tarif eden JSON sözlüğü.
 *   {"type":"synth","preset":"supersaw_lead"}          — gömülü synth
 *   {"type":"drums","model":"909"}                     — 909/808 davul makinesi
 *   {"type":"sampler","file":"<relpath>","rootNote":60} — örnek dosyası
 *   {"type":"sf2","bankFile":"<relpath|builtin>","bank":0,"program":0}
 *                                                       — GM instrument presets
 *
 * bank 0 = GM melodik, 128 = davul seti; program = GM prog no (0..127).
 */
object MusicInstrumentSpec {

    // ---- Gömülü synth kataloğu (preset id, görünen ad) ----
    val SYNTH_PRESETS = listOf(
        "supersaw_lead" to "Süper testere lead",
        "warm_pad" to "Sıcak pad",
        "pluck" to "Pluck",
        "sub_bass" to "Sub bas",
        "reese_bass" to "Reese bas",
        "acid" to "Acid",
    )

    /**
     * Pairs a model id with its display name; label() matches the spec's "model" against the first
     * element and uses a generic name when nothing matches, so an unknown model such as "707" is
     * still accepted here.
     */
    val DRUM_MODELS = listOf("909" to "909 davul", "808" to "808 davul")

    // ---- GM programları (0..127) ----
    val GM_FAMILIES = listOf(
        "Piyano", "Kromatik vurmalı", "Org", "Gitar", "Bas", "Yaylılar",
        "Topluluk", "Bakır nefesli", "Kamış", "Flüt", "Synth lead",
        "Synth pad", "Synth efekt", "Etnik", "Vurmalı", "Ses efektleri",
    )
    /**
     * Indexed by GM program number, so position 0 is program 0; gmName reads it, and the preset
     * numbers in gmProgram, such as 38 for "sub_bass", are indices into it.
     */
    val GM = listOf(
        "Acoustic Grand Piano", "Bright Acoustic Piano", "Electric Grand Piano",
        "Honky-tonk Piano", "Electric Piano 1", "Electric Piano 2", "Harpsichord",
        "Clavinet", "Celesta", "Glockenspiel", "Music Box", "Vibraphone",
        "Marimba", "Xylophone", "Tubular Bells", "Dulcimer", "Drawbar Organ",
        "Percussive Organ", "Rock Organ", "Church Organ", "Reed Organ",
        "Accordion", "Harmonica", "Tango Accordion", "Acoustic Guitar (nylon)",
        "Acoustic Guitar (steel)", "Electric Guitar (jazz)", "Electric Guitar (clean)",
        "Electric Guitar (muted)", "Overdriven Guitar", "Distortion Guitar",
        "Guitar Harmonics", "Acoustic Bass", "Electric Bass (finger)",
        "Electric Bass (pick)", "Fretless Bass", "Slap Bass 1", "Slap Bass 2",
        "Synth Bass 1", "Synth Bass 2", "Violin", "Viola", "Cello", "Contrabass",
        "Tremolo Strings", "Pizzicato Strings", "Orchestral Harp", "Timpani",
        "String Ensemble 1", "String Ensemble 2", "Synth Strings 1", "Synth Strings 2",
        "Choir Aahs", "Voice Oohs", "Synth Choir", "Orchestra Hit", "Trumpet",
        "Trombone", "Tuba", "Muted Trumpet", "French Horn", "Brass Section",
        "Synth Brass 1", "Synth Brass 2", "Soprano Sax", "Alto Sax", "Tenor Sax",
        "Baritone Sax", "Oboe", "English Horn", "Bassoon", "Clarinet", "Piccolo",
        "Flute", "Recorder", "Pan Flute", "Blown Bottle", "Shakuhachi", "Whistle",
        "Ocarina", "Lead 1 (square)", "Lead 2 (sawtooth)", "Lead 3 (calliope)",
        "Lead 4 (chiff)", "Lead 5 (charang)", "Lead 6 (voice)", "Lead 7 (fifths)",
        "Lead 8 (bass + lead)", "Pad 1 (new age)", "Pad 2 (warm)", "Pad 3 (polysynth)",
        "Pad 4 (choir)", "Pad 5 (bowed)", "Pad 6 (metallic)", "Pad 7 (halo)",
        "Pad 8 (sweep)", "FX 1 (rain)", "FX 2 (soundtrack)", "FX 3 (crystal)",
        "FX 4 (atmosphere)", "FX 5 (brightness)", "FX 6 (goblins)", "FX 7 (echoes)",
        "FX 8 (sci-fi)", "Sitar", "Banjo", "Shamisen", "Koto", "Kalimba",
        "Bagpipe", "Fiddle", "Shanai", "Tinkle Bell", "Agogo", "Steel Drums",
        "Woodblock", "Taiko Drum", "Melodic Tom", "Synth Drum", "Reverse Cymbal",
        "Guitar Fret Noise", "Breath Noise", "Seashore", "Bird Tweet",
        "Telephone Ring", "Helicopter", "Applause", "Gunshot",
    )

    // ---- GM davul (kanal 10) – nota -> sembol ----
    val DRUM_MAP = listOf(
        36 to "Kick", 38 to "Snare", 39 to "Clap", 42 to "Kapalı hat",
        46 to "Açık hat", 37 to "Rim", 41 to "Tom alçak", 45 to "Tom orta",
        48 to "Tom yüksek", 49 to "Crash", 51 to "Ride", 56 to "Cowbell",
        70 to "Maraca", 75 to "Clave",
    )

    // ---- Spec yapıcılar ----
    fun synth(preset: String = "supersaw_lead"): JSONObject =
        JSONObject().put("type", "synth").put("preset", preset)

    /**
     * The model string is stored without any check against DRUM_MODELS.
     */
    fun drums(model: String = "909"): JSONObject =
        JSONObject().put("type", "drums").put("model", model)

    /**
     * Only rootNote is clamped: 72 stays 72, 140 becomes 127 and -3 becomes 0, while the file path
     * is stored as given.
     */
    fun sampler(file: String, root: Int = 60): JSONObject =
        JSONObject().put("type", "sampler").put("file", file).put("rootNote", root.coerceIn(0, 127))

    /**
     * The arguments come in the order program, bank, bankFile. Bank is clamped to 0..128, so
     * sf2(5, 300) stores bank 128, and isDrums then treats that spec as a drum kit.
     */
    fun sf2(program: Int = 0, bank: Int = 0, bankFile: String = "builtin"): JSONObject =
        JSONObject().put("type", "sf2").put("bankFile", bankFile)
            .put("bank", bank.coerceIn(0, 128)).put("program", program.coerceIn(0, 127))

    // ---- Sorgular ----
    fun type(o: JSONObject?): String? = o?.optString("type")?.ifBlank { null }
    /**
     * A null spec gives false because type() returns null. A missing "bank" reads as 0, so an sf2
     * spec without it counts as melodic.
     */
    fun isDrums(o: JSONObject?): Boolean =
        type(o) == "drums" || (type(o) == "sf2" && o?.optInt("bank") == 128)

    /** Çalgının kısa görünen adı. */
    fun label(o: JSONObject?): String = when (type(o)) {
        "drums" -> td(DRUM_MODELS.firstOrNull { it.first == o!!.optString("model") }?.second ?: "Davul makinesi")
        "sampler" -> td("Örnekleyici")
        "sf2" -> if (isDrums(o)) td("Davul (GM)") else gmName(o!!.optInt("program"))
        "synth" -> td(SYNTH_PRESETS.firstOrNull { it.first == o!!.optString("preset") }?.second ?: "Synth")
        // This branch covers both a null object and an object whose "type" is missing or blank. An
        // unrecognised type such as "granular" instead falls to the else branch, which returns
        // that raw string.
        null -> td("Ses kanalı")
        else -> o!!.optString("type")
    }

    /** Çalgı tarifine karşılık gelen GM programı. */
    fun gmProgram(o: JSONObject?): Int = when (type(o)) {
        "sf2" -> o!!.optInt("program").coerceIn(0, 127)
        "synth" -> when (o!!.optString("preset")) {
            "sub_bass" -> 38; "reese_bass" -> 39; "acid" -> 87
            "pluck" -> 45; "warm_pad" -> 89
            else -> 81
        }
        "sampler" -> 0
        else -> 0
    }

    /**
     * The program is clamped before the lookup, so 200 gives the name at index 127. The fallback
     * text prints the unclamped number, and it appears only if the clamped index has no entry.
     */
    fun gmName(program: Int): String = GM.getOrElse(program.coerceIn(0, 127)) { "Program $program" }
}
