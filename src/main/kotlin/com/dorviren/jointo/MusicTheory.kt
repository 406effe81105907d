/*
 * Pitch-class arithmetic over MIDI numbers 0–127. Scales are semitone offsets from a key, and
 * chord qualities are interval sets; helpers name, parse, snap and harmonize notes. A key pitch
 * class plus a scale key string flows through scale(), then diatonic(), which stacks thirds over
 * the steps to build Chord objects. parseChord() turns Roman or letter labels into Chords using
 * that diatonic table, and suggest() and nextChords() assemble lists of them. Chord.pitches() and
 * arpeggiate() turn chords and held notes into concrete pitches and MNote timings; the object
 * keeps no state between calls beyond its fixed lookup tables.
 */
package com.dorviren.jointo

import java.util.Random

/**
 * Saf Kotlin müzik teorisi: ölçekler, akorlar, progresyonlar ve arpej.
 */
object MusicTheory {

    /** Kalıcı İNGİLİZCE isimler (sharp). */
    val NOTE_NAMES = listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
    /** Flat-tarzı isimler. */
    val FLAT_NAMES = listOf("C", "Db", "D", "Eb", "E", "F", "Gb", "G", "Ab", "A", "Bb", "B")
    /** TR gösteri notaları. */
    val NOTE_NAMES_TR = listOf("Do", "Do#", "Re", "Re#", "Mi", "Fa", "Fa#", "Sol", "Sol#", "La", "La#", "Si")

    /** Bir ölçeğin semitom adımları (kökten itibaren, 0'dan başlayan). */
    class Scale(val key: String, val label: String, val steps: IntArray)

    /**
     * Each steps array starts at 0, rises and stays below 12. diatonic() treats only the 7-step
     * entries as modes, and SCALES[0] (major) is what scale() returns for an unknown key.
     */
    val SCALES = listOf(
        Scale("major", "Majör", intArrayOf(0, 2, 4, 5, 7, 9, 11)),
        Scale("minor", "Minör", intArrayOf(0, 2, 3, 5, 7, 8, 10)),
        Scale("harmonic_minor", "Armonik minör", intArrayOf(0, 2, 3, 5, 7, 8, 11)),
        Scale("melodic_minor", "Melodik minör", intArrayOf(0, 2, 3, 5, 7, 9, 11)),
        Scale("dorian", "Doryen", intArrayOf(0, 2, 3, 5, 7, 9, 10)),
        Scale("phrygian", "Frigyen", intArrayOf(0, 1, 3, 5, 7, 8, 10)),
        Scale("lydian", "Lidyen", intArrayOf(0, 2, 4, 6, 7, 9, 11)),
        Scale("mixolydian", "Miksolidyen", intArrayOf(0, 2, 4, 5, 7, 9, 10)),
        Scale("pentatonic_major", "Majör pentatonik", intArrayOf(0, 2, 4, 7, 9)),
        Scale("pentatonic_minor", "Minör pentatonik", intArrayOf(0, 3, 5, 7, 10)),
        Scale("blues", "Blues", intArrayOf(0, 3, 5, 6, 7, 10)),
        Scale("hijaz", "Hicaz", intArrayOf(0, 1, 4, 5, 7, 8, 10)),
        Scale("chromatic", "Kromatik", IntArray(12) { it })
    )

    /**
     * Akor kalitesi: anahtar, kökten aralıklar ve ad soneki.
     */
    enum class Quality(val key: String, val intervals: IntArray, val suffix: String) {
        // Intervals are semitones above the root. ADD9 and MIN9 reach 14, so their top note lies
        // past the octave.
        MAJ("maj", intArrayOf(0, 4, 7), ""),
        MIN("min", intArrayOf(0, 3, 7), "m"),
        DIM("dim", intArrayOf(0, 3, 6), "°"),
        AUG("aug", intArrayOf(0, 4, 8), "+"),
        SUS2("sus2", intArrayOf(0, 2, 7), "sus2"),
        SUS4("sus4", intArrayOf(0, 5, 7), "sus4"),
        MAJ7("maj7", intArrayOf(0, 4, 7, 11), "maj7"),
        MIN7("min7", intArrayOf(0, 3, 7, 10), "m7"),
        DOM7("7", intArrayOf(0, 4, 7, 10), "7"),
        HDIM7("m7b5", intArrayOf(0, 3, 6, 10), "ø7"),
        DIM7("dim7", intArrayOf(0, 3, 6, 9), "°7"),
        ADD9("add9", intArrayOf(0, 4, 7, 14), "add9"),
        MIN9("min9", intArrayOf(0, 3, 7, 10, 14), "m9");

        companion object {
            /**
             * Matches either key or suffix, so "min7" and "m7" both give MIN7, while "" matches
             * MAJ's empty suffix; null or unmatched input gives null.
             */
            fun of(s: String?) = values().firstOrNull { it.key == s || it.suffix == s }
        }
    }

    /** Tonalite isminin flat gösterimini kullanıp kullanmayacağı. */
    fun usesFlats(key: Int, scale: String): Boolean {
        // suggest() uses the same minor-like set.
        val minor = scale.contains("minor") || setOf("dorian", "phrygian", "pentatonic_minor", "blues", "hijaz").contains(scale)
        // Minor-like scales are shifted to their relative major, three semitones up, before the
        // test: D minor (2) becomes 5, which is in the set, so D minor spells with flats.
        val t = if (minor) Math.floorMod(key + 3, 12) else Math.floorMod(key, 12)
        // C (0) is not in the set, so C major spells with sharps.
        return t in setOf(5, 10, 3, 8, 1, 6)
    }

    /** Bir pitch-class (0–11) için tonaliteye göre ad (sharp ya da flat). */
    fun pcName(pc: Int, key: Int, scale: String): String {
        val arr = if (usesFlats(key, scale)) FLAT_NAMES else NOTE_NAMES
        // floorMod folds any integer into 0–11, e.g. -1 gives 11.
        return arr[Math.floorMod(pc, 12)]
    }

    /** Bir ölçeği key string'inden çek; bulunamazsa major. */
    fun scale(key: String?): Scale = SCALES.firstOrNull { it.key == key } ?: SCALES[0]

    /** MIDI pitch → nota adı (örn. 60 → "C4"); tr=true ise Türkçe ad. */
    fun noteName(pitch: Int, tr: Boolean = false): String {
        val names = if (tr) NOTE_NAMES_TR else NOTE_NAMES
        val letter = names[Math.floorMod(pitch, 12)]
        // The octave is floorDiv(pitch, 12) - 1, so 60 gives 5 - 1 = 4 ("C4") and 0 gives "C-1".
        return "$letter${Math.floorDiv(pitch, 12) - 1}"
    }

    /** "C# majör" gibi UI etiketi (tonalite-aware flat şekli). */
    fun keyName(key: Int, scale: String): String =
        "${pcName(key, key, scale)} ${td(scale(scale).label)}"

    /** Nota adını (İngilizce) → PC. "#"/"♯" diyez, "b"/"♭" bemol kabul. */
    fun parseKey(s: String?): Int? {
        if (s == null) return null
        val trimmed = s.trim()
        if (trimmed.isEmpty()) return null
        // Only the first character is uppercased; accidentals must match exactly.
        val base = when (trimmed[0].uppercaseChar()) {
            'C' -> 0; 'D' -> 2; 'E' -> 4; 'F' -> 5
            'G' -> 7; 'A' -> 9; 'B' -> 11
            else -> return null
        }
        val rest = trimmed.substring(1)
        val acc = when {
            // Only the character right after the letter is checked and the rest is ignored, so
            // "C#m" still yields 1.
            rest.startsWith("#") || rest.startsWith("♯") -> 1
            rest.startsWith("b") || rest.startsWith("♭") -> -1
            else -> 0
        }
        // Wraps across the octave boundary: "Cb" gives 11 and "B#" gives 0.
        return Math.floorMod(base + acc, 12)
    }

    /**
     * MIDI pitch'i numaradan ("60") veya İngilizce nota adından ("C#4", "Db3")
     * çıkar. Geçersizse null.
     */
    fun parsePitch(s: String?): Int? {
        if (s == null) return null
        val t = s.trim()
        // Plain integers are clamped rather than rejected, so "200" gives 127.
        t.toIntOrNull()?.let { return it.coerceIn(0, 127) }
        // The letter may be lowercase because parseKey uppercases it; the octave may be negative.
        val m = Regex("""^([A-Ga-g])([#b♯♭]?)(-?\d+)$""").find(t) ?: return null
        val pc = parseKey(m.groupValues[1] + m.groupValues[2]) ?: return null
        // Computes (octave + 1) * 12 + pc, so "C#4" gives 5 * 12 + 1 = 61 and "C-1" gives 0.
        return ((m.groupValues[3].toInt() + 1) * 12 + pc).coerceIn(0, 127)
    }

    /** Nota bu tonalitede mi? */
    fun inScale(pitch: Int, key: Int, scale: String): Boolean {
        // Measures the pitch class relative to the key, so any key integer works.
        val pc = Math.floorMod(pitch - key, 12)
        return scale(scale).steps.contains(pc)
    }

    /** Verilen notayı tonalitenin yakın geçerli pitch'ine oturt. */
    fun snapToScale(pitch: Int, key: Int, scale: String): Int {
        if (inScale(pitch, key, scale)) return pitch
        // At each distance the lower neighbour is tried first, so ties snap down: in C major, F#4
        // (66) tries 65 before 67 and returns 65.
        for (d in 1 until 7) {
            if (inScale(pitch - d, key, scale)) return (pitch - d).coerceIn(0, 127)
            if (inScale(pitch + d, key, scale)) return (pitch + d).coerceIn(0, 127)
        }
        // Reached only when no scale tone lies within six semitones either way.
        return pitch
    }

    /**
     * Ölçeğin 7 derecesinden türetilmiş diyatonik akorlar.
     * 7 dereceli olmayan ölçekler majör ya da minöre düşer.
     * `sevenths=true` → derece başı 7’likler.
     */
    fun diatonic(key: Int, scale: String, sevenths: Boolean = false): List<Chord> {
        // Scales without seven steps are swapped: pentatonic_minor and blues fall back to natural
        // minor, while pentatonic_major and chromatic fall back to major.
        val st = scale(scale).steps.let {
            when {
                it.size == 7 -> it
                scale.contains("minor") || scale == "blues" -> scale("minor").steps
                else -> scale("major").steps
            }
        }
        return (0 until 7).map { d ->
            val root = st[d]
            // Thirds and fifths come from every other step, wrapped into 0–11. For degree ii of
            // major (d = 1), root 2 and st[3] = 5 give a third of 3, and st[5] = 9 gives a fifth
            // of 7, so the quality is MIN.
            val third = (st[(d + 2) % 7] - root + 12) % 12
            val fifth = (st[(d + 4) % 7] - root + 12) % 12
            val sev = (st[(d + 6) % 7] - root + 12) % 12
            val q = when {
                // With sevenths, a seventh of 11 gives MAJ7, otherwise DOM7: major V has (5 - 7 +
                // 12) % 12 = 10, so DOM7.
                third == 4 && fifth == 7 -> if (!sevenths) Quality.MAJ
                                            else if (sev == 11) Quality.MAJ7 else Quality.DOM7
                third == 3 && fifth == 7 -> if (sevenths) Quality.MIN7 else Quality.MIN
                // Major vii has root 11 and seventh (9 - 11 + 12) = 10, giving HDIM7; harmonic
                // minor vii takes st[5] = 8, giving 9 and so DIM7.
                third == 3 && fifth == 6 -> if (sevenths) { if (sev == 10) Quality.HDIM7 else Quality.DIM7 }
                                            else Quality.DIM
                // Augmented stays a triad even when sevenths is set, and any unmatched stack falls
                // back to MAJ.
                third == 4 && fifth == 8 -> Quality.AUG
                else -> Quality.MAJ
            }
            // The root is key + step without wrapping, so it can exceed 11; Chord methods apply
            // floorMod when naming or voicing.
            Chord(d, key + root, q, usesFlats(key, scale))
        }
    }

    /** Tonaliteye göre akor etiketini ayrıştır: hem "C#m7" hem "III"/"vi"/"V7"/"bVII". */
    fun parseChord(s: String, key: Int, scale: String): Chord? {
        val t = s.trim()
        // The suffix must be one of the listed symbols. A label such as "Vsus4" fails here and
        // also fails the letter pattern below, since V is not A–G.
        val roman = Regex("""^(b?)(VII|VI|V|IV|III|II|I|vii|vi|v|iv|iii|ii|i)(°|\+|maj7|7|ø7|°7)?$""").find(t)
        if (roman != null) {
            val num = roman.groupValues[2]
            val degIdx = listOf("I", "II", "III", "IV", "V", "VI", "VII").indexOf(num.uppercase())
            // Only the root of the diatonic chord is used; the quality comes from the numeral's
            // case and suffix.
            val dia = diatonic(key, scale)[degIdx]
            // Case alone picks the third: "VI" gives MAJ even where the scale's sixth degree is
            // minor.
            val minor = num == num.lowercase()
            val flat = if (roman.groupValues[1] == "b") -1 else 0
            // "7" becomes MIN7 on a lowercase numeral and DOM7 on an uppercase one, while "°"
            // gives DIM whatever the case.
            val q = when (roman.groupValues[3]) {
                "°" -> Quality.DIM; "+" -> Quality.AUG
                "maj7" -> Quality.MAJ7; "7" -> if (minor) Quality.MIN7 else Quality.DOM7
                "ø7" -> Quality.HDIM7
                "°7" -> Quality.DIM7; else -> if (minor) Quality.MIN else Quality.MAJ
            }
            // In C major, "bVII" takes root 11 from degree vii, minus 1 gives 10 (Bb), with MAJ
            // quality.
            return Chord(degIdx, dia.root + flat, q, usesFlats(key, scale))
        }
        // "C#m7" gibi Latin harf köklü akor adı.
        val m = Regex("""^([A-G][#b♯♭]?)(.*)$""").find(t) ?: return null
        val root = parseKey(m.groupValues[1]) ?: return null
        // An empty suffix means major, and "m", "-" or "min" mean minor. Anything else goes to
        // Quality.of, so "m7" matches MIN7's suffix and "7" matches DOM7's key.
        val sfx = when (val raw = m.groupValues[2]) {
            "" -> "maj"
            "m", "-", "min" -> "min"
            else -> raw
        }
        val q = Quality.of(sfx) ?: return null
        // The degree is the root's index in the scale steps. An out-of-scale root gets -1 and is
        // clamped to 0, so "Bb" in C major reports degree I.
        val degIdx = scale(scale).steps.indexOf(Math.floorMod(root - key, 12)).coerceAtLeast(0).coerceAtMost(6)
        // Flats are used if the root is written with b or ♭, or if the key uses flats and the root
        // has no '#'.
        return Chord(degIdx, root, q, m.groupValues[1].contains('b') || m.groupValues[1].contains('♭') || usesFlats(key, scale) && !m.groupValues[1].contains('#'))
    }

    /**
     * Built-in akor progresyonları.
     * degrees Roma rakamı etiketleriyle (I, vi, V, IV...) ifade edilir.
     */
    class Progression(val key: String, val label: String, val degrees: List<String>, val minor: Boolean)
    /**
     * The minor flag marks progressions written for a minor key; suggest() sorts and re-parses by
     * it.
     */
    val PROGRESSIONS = listOf(
        Progression("pop", "Pop (I–V–vi–IV)", listOf("I", "V", "vi", "IV"), false),
        Progression("sensitive", "Duygusal (vi–IV–I–V)", listOf("vi", "IV", "I", "V"), false),
        Progression("doowop", "50'ler (I–vi–IV–V)", listOf("I", "vi", "IV", "V"), false),
        Progression("jazz", "Caz (ii–V–I)", listOf("ii", "V", "I", "I"), false),
        Progression("canon", "Kanon (I–V–vi–iii–IV–I–IV–V)", listOf("I", "V", "vi", "iii", "IV", "I", "IV", "V"), false),
        Progression("epic", "Destanı (i–VI–III–VII)", listOf("i", "VI", "III", "VII"), true),
        Progression("dark", "Karanlık (i–iv–VI–V)", listOf("i", "iv", "VI", "V"), true),
        Progression("edm", "EDM (vi–IV–I–V, minör)", listOf("i", "VI", "III", "VII"), true),
        Progression("andalusian", "Endülüs (i–VII–VI–V)", listOf("i", "VII", "VI", "V"), true),
        Progression("sad", "Hüzünlü (i–v–VI–iv)", listOf("i", "v", "VI", "iv"), true)
    )

    /** Tonaliteye uyan progresyonları önce sıralayıp akor listeleriyle öner. */
    fun suggest(key: Int, scale: String, last: String? = null): List<Pair<Progression, List<Chord>>> {
        val minor = scale.contains("minor") || scale in setOf("dorian", "phrygian", "pentatonic_minor", "blues", "hijaz")
        /**
         * sortedBy is stable, so progressions matching the mode come first in table order.
         */
        val ps = PROGRESSIONS.sortedBy { if (it.minor == minor) 0 else 1 }
        val mapped = ps.mapNotNull { pr ->
            val cs = pr.degrees.mapNotNull { d -> parseChord(d, key, if (pr.minor && !minor) "minor" else if (!pr.minor && minor) "major" else scale) }
            // A progression is dropped if any of its degrees fails to parse.
            if (cs.size != pr.degrees.size) null else pr to cs
        }
        // İlk akoru son akorla aynı progresyonları sona it.
        if (last == null) return mapped
        /**
         * The first degree is compared to last ignoring case, so "I" equals "i". A stable sort
         * moves matches to the end.
         */
        return mapped.sortedBy { r -> if (r.first.degrees.firstOrNull()?.equals(last, true) == true) 1 else 0 }
    }

    /** Mevcut dereceden sonra gelebilecek diyatonik akorları öner. */
    fun nextChords(key: Int, scale: String, current: Int): List<Chord> {
        val dia = diatonic(key, scale)
        // An out-of-range current value is clamped, so -1 behaves as degree I.
        val choices = when (current.coerceIn(0, 6)) {
            // Entries index the diatonic list: from I (0), the suggestions are IV, V, vi and ii.
            0 -> listOf(3, 4, 5, 1); 1 -> listOf(4, 6, 3)
            2 -> listOf(5, 3, 1); 3 -> listOf(4, 0, 1, 6)
            4 -> listOf(0, 5, 3); 5 -> listOf(3, 1, 4, 2)
            else -> listOf(0, 2)
        }
        // diatonic() is called without sevenths, so only triads are returned.
        return choices.map { dia[it] }
    }

    /** Gerçek akor yapısı (kök + çeşit + inversiyon → pitchler). */
    class Chord(val degree: Int, val root: Int, val quality: Quality, val flats: Boolean = false) {
        /** Roma rakamı etiketi: ii, V7, viiø7... */
        fun getRoman(): String {
            val labels = listOf("I", "II", "III", "IV", "V", "VI", "VII")
            val base = labels[degree.coerceIn(0, 6)]
            // Case follows the quality: SUS2, SUS4, AUG and ADD9 stay uppercase.
            val minor = quality in setOf(Quality.MIN, Quality.MIN7, Quality.DIM, Quality.HDIM7, Quality.DIM7, Quality.MIN9)
            val lower = if (minor) base.lowercase() else base
            // SUS2, SUS4, ADD9 and MIN9 get no suffix, so MIN9 on degree 1 reads "ii", which
            // parseChord reads back as MIN.
            val suf = when (quality) {
                Quality.MAJ -> ""
                Quality.DIM -> "°"
                Quality.AUG -> "+"
                Quality.MAJ7 -> "maj7"
                Quality.MIN7, Quality.DOM7 -> "7"
                Quality.HDIM7 -> "ø7"
                Quality.DIM7 -> "°7"
                else -> ""
            }
            return lower + suf
        }

        fun getName(): String {
            val arr = if (flats) FLAT_NAMES else NOTE_NAMES
            return arr[Math.floorMod(root, 12)] + quality.suffix
        }

        /**
         * Akoru gerçek pitchlere çevir. inversion = en alttan kaç notanın
         * oktav yukarı taşınacağı (0 = kök konumu).
         */
        fun pitches(octave: Int = 4, inversion: Int = 0): List<Int> {
            // The root sits in the given octave using the same numbering as noteName: octave 4
            // with root C gives 60.
            val base = (octave + 1) * 12 + Math.floorMod(root, 12)
            val ints = quality.intervals.map { base + it }.toMutableList()
            // Inversion is clamped to 0 through size - 1, so every note is moved at most once.
            val inv = inversion.coerceIn(0, ints.size - 1)
            // Each step lifts the lowest note an octave: C major with inversion 1 turns [60, 64,
            // 67] into [64, 67, 72].
            repeat(inv) { ints.add(ints.removeAt(0) + 12) }
            // Clamping is per note, so out-of-range notes are pinned to 0 or 127 rather than
            // removed.
            return ints.map { it.coerceIn(0, 127) }
        }
    }

    /** Yükselen / alçalan / gidiş-dönüş / rastgele / akor arpej modları. */
    enum class ArpMode(val key: String, val label: String) {
        UP("up", "Yükselen"), DOWN("down", "Alçalan"),
        UPDOWN("updown", "Yükselen-alçalan"), RANDOM("random", "Rastgele sıra"),
        CHORD("chord", "Akor")
    }

    /**
     * Tutulan akor tonlarını arpejleştir.
     * held=pitchler; start=başlangıç; len=toplam süre; rate=nota süresi;
     * gate=çalma yüzdesi (0-1); mode; octaves=1-4 (notayı octave yukarı kopyala);
     * vel=0-1 velocity; seed=rastgele tekrarlanabilirliği.
     */
    fun arpeggiate(
        held: List<Int>,
        start: Double,
        len: Double,
        rate: Double = 0.25,
        mode: ArpMode = ArpMode.UP,
        octaves: Int = 1,
        gate: Double = 0.8,
        vel: Float = 0.8f,
        seed: Long = 1L
    ): List<MNote> {
        // A positive rate is required, because t advances by rate in the loop below.
        if (held.isEmpty() || rate <= 0) return emptyList()
        val base = held.distinct().sorted()
        val seq = ArrayList<Int>()
        // octaves is clamped to 1–4; held [60, 64, 67] with octaves 2 gives 60, 64, 67, 72, 76,
        // 79.
        for (o in 0 until octaves.coerceIn(1, 4)) base.forEach { seq.add(it + 12 * o) }
        // Copies above 127 are dropped, not clamped.
        val seqClamped = seq.filter { it in 0..127 }
        val pattern = when (mode) {
            ArpMode.UP, ArpMode.CHORD, ArpMode.RANDOM -> seqClamped
            ArpMode.DOWN -> seqClamped.reversed()
            // Goes up, then back down without repeating the ends: [60, 64, 67, 72] becomes 60, 64,
            // 67, 72, 67, 64, and the next cycle restarts at 60.
            ArpMode.UPDOWN -> if (seqClamped.size > 2) seqClamped + seqClamped.subList(1, seqClamped.size - 1).reversed()
                             else seqClamped
        }
        // java.util.Random with a fixed seed repeats the same RANDOM order for the same seed.
        val rng = Random(seed)
        val out = ArrayList<MNote>()
        var t = 0.0
        var i = 0
        // The small epsilon stops accumulated rounding from adding an extra step: len 1.0 with
        // rate 0.25 gives exactly 4 steps.
        while (t < len - 1e-9) {
            // Note length is rate * gate, cut to the time left: defaults give 0.25 * 0.8 = 0.2.
            val durNote = minOf(rate * gate, len - t)
            if (mode == ArpMode.CHORD) {
                // CHORD plays the single-octave base set on every step, ignoring octaves and
                // pattern.
                base.forEach { out.add(MNote(it, start + t, durNote, vel)) }
            } else {
                val pitch = if (mode == ArpMode.RANDOM)
                    pattern[rng.nextInt(pattern.size)] else pattern[i % pattern.size]
                out.add(MNote(pitch, start + t, durNote, vel))
            }
            // Steps advance by the full rate whatever the gate, and i counts steps for the cyclic
            // pattern index.
            t += rate
            i++
        }
        return out
    }
}
