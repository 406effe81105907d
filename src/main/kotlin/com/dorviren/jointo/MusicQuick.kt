/*
 * Turns a mood key, a style key and a target length in seconds into a complete MusicProject. build
 * resolves both keys against MOODS and STYLES, averages their tempos, converts the seconds to bars
 * and asks plan for an ordered list of sections. It then walks those sections with a running bar
 * position, writing drum, chord, bass and lead clips through MusicOps, with drumRows, bassLine and
 * melody supplying the notes per section and style. One Random seeded from the seed argument feeds
 * every melody call, so the melodies depend on the seed and on section order. Mastering, optional
 * normalization and saving follow once all clips exist.
 */
package com.dorviren.jointo

import com.dorviren.jointo.SectionKind.*
import java.util.Random
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Hızlı üretici: birkaç seçimden (duygu + tarz + süre) baştan sona bir beste.
 *
 * intro → build → drop → break → drop → outro gibi yapısal bir iskelet, her
 * bölümde uygun davul/bas/akor/melodi klipleri, oto-dinamikler, master ve
 * isteğe bağlı normalizasyon. Notlara küçük insan-dokunuşu (swing, vuruş
 * aksanı) ve basit melodi için ölçek-notası havuzu kullanılır.
 */
object MusicQuick {
    /**
     * Mood row: root and scale go to MusicOps.setKey, progression is matched against the keys
     * MusicTheory.suggest returns, and bpm is averaged with the style's bpm in build. scale
     * follows minor unless given, as the dark mood does with harmonic_minor.
     */
    class Mood(
        val key: String,
        val label: String,
        val minor: Boolean,
        val progression: String,   // [MusicTheory.suggest] anahtarı
        val root: Int,
        val bpm: Int,
        val scale: String = if (minor) "minor" else "major"
    )

    /** Tarz: davul çekirdeği + bas/akor/lead enstrümanı + tempo + havası. */
    class Style(
        val key: String,
        val label: String,
        val bpm: Int,
        val drums: String,         // "909" | "808" | "gm" (GM perküsyon kanalı)
        val bass: String,          // sentezleyici preset'i
        val chords: JSONObject,    // MusicInstrumentSpec JSON
        val lead: JSONObject,
        val sidechain: Boolean,
        val swing: Double = 0.0    // davul klibine uygulanan swing miktarı
    )

    /**
     * An unknown mood key falls back to the first entry, energetic.
     */
    val MOODS = listOf(
        Mood("energetic", "Enerjik", true, "edm", 9, 126),
        Mood("happy", "Neşeli", false, "pop", 0, 118),
        Mood("calm", "Sakin", false, "sensitive", 5, 84),
        Mood("sad", "Hüzünlü", true, "sad", 4, 76),
        Mood("dark", "Karanlık", true, "dark", 2, 100, scale = "harmonic_minor"),
        Mood("epic", "Destansı", true, "epic", 7, 110),
        Mood("romantic", "Romantik", false, "doowop", 7, 92)
    )

    /**
     * An unknown style key falls back to the first entry, house. The key string also chooses the
     * drum rows, bass pattern and melody rhythm below, with unlisted keys taking each when's else
     * branch.
     */
    val STYLES = listOf(
        Style("house", "House", 124, "909", "sub_bass",
            chords = MusicInstrumentSpec.synth("warm_pad"),
            lead = MusicInstrumentSpec.synth("pluck"), sidechain = true),
        Style("edm", "EDM", 128, "909", "reese_bass",
            chords = MusicInstrumentSpec.synth("warm_pad"),
            lead = MusicInstrumentSpec.synth("supersaw_lead"), sidechain = true),
        Style("pop", "Pop", 112, "808", "sub_bass",
            chords = MusicInstrumentSpec.sf2(0), lead = MusicInstrumentSpec.synth("pluck"),
            sidechain = false),
        Style("lofi", "Lo-fi", 82, "808", "sub_bass",
            chords = MusicInstrumentSpec.sf2(4), lead = MusicInstrumentSpec.sf2(11),
            sidechain = false, swing = 0.55),
        Style("trap", "Trap", 140, "808", "sub_bass",
            chords = MusicInstrumentSpec.synth("warm_pad"),
            lead = MusicInstrumentSpec.synth("pluck"), sidechain = true),
        Style("techno", "Techno", 130, "909", "acid",
            chords = MusicInstrumentSpec.synth("warm_pad"),
            lead = MusicInstrumentSpec.synth("acid"), sidechain = true),
        Style("cinematic", "Sinematik", 96, "gm", "sub_bass",
            chords = MusicInstrumentSpec.sf2(48), lead = MusicInstrumentSpec.sf2(73),
            sidechain = false)
    )

    val LENGTHS = listOf(30, 60, 120, 180)   // saniye

    /**
     * One planned section; build lays sections end to end in list order, so each section's start
     * bar is the sum of the bars before it.
     */
    private class Sec(val kind: SectionKind, val bars: Int)

    /** Süreye göre bölüm planı — 4'ün katı bar, beklenen uzunluğa yakın. */
    private fun plan(totalBars: Int): List<Sec> {
        // Rounds down to a multiple of 4 with a floor of 8, so every branch deals in 4-bar blocks:
        // 30 bars become 28, and 5 bars become 8.
        val t = maxOf(8, totalBars / 4 * 4)
        return when {
            t <= 8 -> listOf(Sec(INTRO, 4), Sec(DROP, 4))
            // t is 12 or 16 here, giving a 4- or 8-bar drop and a total equal to t.
            t <= 16 -> listOf(Sec(INTRO, 4), Sec(BUILD, 4), Sec(DROP, t - 8))
            t <= 32 -> {
                // The first four sections take 20 bars, or 16 when t = 20 so a 4-bar outro still
                // fits. Since t is 20 to 32 in steps of 4, r is 0, 4, 8 or 12.
                val r = t - 20
                // With t = 28 or 32 this yields six sections, which matters to build because it
                // adds a lead to BREAK only when there are more than five; t = 28 gives
                // 4+4+8+4+4+4.
                listOf(Sec(INTRO, 4), Sec(BUILD, 4), Sec(DROP, if (r == 0) 4 else 8), Sec(BREAK, 4)) +
                    if (r >= 8) listOf(Sec(DROP, r - 4), Sec(OUTRO, 4))
                    else listOf(Sec(OUTRO, maxOf(4, r)))
            }
            else -> {
                // The long layout repeats the build before a second drop; these five sections take
                // 48 bars.
                val base = listOf(Sec(INTRO, 8), Sec(BUILD, 8), Sec(DROP, 16),
                    Sec(BREAK, 8), Sec(BUILD, 8))
                val used = base.sumOf { it.bars }
                // The 8 held back is the outro. For t = 100, rest is 44 and the total is 48 + 44 +
                // 8 = 100; for t from 36 to 64 the drop stays at 8, so the plan is 64 bars.
                val rest = t - used - 8
                base + Sec(DROP, maxOf(8, rest / 4 * 4)) + Sec(OUTRO, 8)
            }
        }
    }

    /**
     * Yeni projeyi üret ve kaydet (save=true). [seconds] ≈ hedef uzunluk.
     * [normalize] master sonuna [MusicLoudness] normalizasyonu uygular
     * (MASTERING izni varsa). [seed] sabitse aynı ayarlar aynı sonucu verir
     * (melodi varyasyonu tohumdan türer). [progress] 0..1.
     */
    fun build(
        name: String,
        moodKey: String,
        styleKey: String,
        seconds: Int,
        bpm: Double? = null,
        seed: Long = System.nanoTime(),
        save: Boolean = true,
        normalize: Boolean = true,
        progress: (Float) -> Unit = {}
    ): MusicProject {
        // The resolved keys, not the requested ones, are what end up in p.extra.
        val mood = MOODS.firstOrNull { it.key == moodKey } ?: MOODS[0]
        val style = STYLES.firstOrNull { it.key == styleKey } ?: STYLES[0]
        // Without an explicit bpm the tempo is the rounded mean of style and mood, e.g. house 124
        // with energetic 126 gives 125, lofi 82 with sad 76 gives 79; every result is clamped to
        // 60..180.
        val tempo = (bpm ?: ((style.bpm + mood.bpm) / 2.0).roundToInt()
            .toDouble()).coerceIn(60.0, 180.0)
        val p = MusicProject(name = name.ifBlank { "${td(mood.label)} · ${style.label}" }, bpm = tempo)
        // Starts from an empty track list so the four tracks added below are the project's only
        // tracks.
        p.tracks.clear()
        // Must run before suggest and melody, which both read p.key and p.scale.
        MusicOps.setKey(p, mood.root, mood.scale)
        // Only melody draws from this generator, so a fixed seed with the same settings replays
        // the same melodic choices.
        val rnd = Random(seed)
        // If p.barSec were 2.0, 60 seconds would give 30 bars, which plan trims to 28.
        val totalBars = (seconds / p.barSec).roundToInt()
        val secs = plan(totalBars)
        // Takes the progression whose key matches the mood, otherwise the first suggestion for
        // this key and scale.
        val prog = MusicTheory.suggest(p.key, p.scale)
            .firstOrNull { it.first.key == mood.progression }?.second
            ?: MusicTheory.suggest(p.key, p.scale).first().second
        // Below 95 bpm each chord lasts two bars, so a four-chord progression at 84 bpm loops
        // every 8 bars; progBars is that loop length.
        val chordBars = if (tempo < 95) 2 else 1   // akor başına bar
        val progBars = prog.size * chordBars

        // --- İzler ---
        val drums = MusicOps.addInstrumentTrack(p, MusicPro.freeSubstitute(
            if (style.drums == "gm") MusicInstrumentSpec.sf2(0, 128)
            else MusicInstrumentSpec.drums(style.drums)), td("Davul"))
        // The bass preset goes straight to synth; chords and lead are parsed into new JSONObjects
        // first, so whatever freeSubstitute does to them leaves the shared STYLES specs untouched.
        val bass = MusicOps.addInstrumentTrack(p, MusicInstrumentSpec.synth(style.bass), td("Bas"))
        val chords = MusicOps.addInstrumentTrack(p,
            MusicPro.freeSubstitute(JSONObject(style.chords.toString())), td("Akorlar"))
        val lead = MusicOps.addInstrumentTrack(p,
            MusicPro.freeSubstitute(JSONObject(style.lead.toString())), td("Ezgi"))
        // Miks dokunuşu: akor/lead seviyeleri, efekt gönderimleri ve EQ.
        chords.sendA = 0.3f
        chords.eq = MEq(-6f)
        chords.gain = 0.75f
        lead.sendA = 0.22f; lead.sendB = 0.18f
        lead.gain = 0.7f
        bass.gain = 0.85f
        // Only sidechain styles key the bass and chord tracks to the drum track's id; pop, lofi
        // and cinematic leave both unkeyed.
        if (style.sidechain) {
            bass.sidechain = MSidechain(drums.id, 0.55f, 0.16f)
            chords.sidechain = MSidechain(drums.id, 0.45f, 0.20f)
        }

        // --- Bölümlere göre klipleri bas ---
        var bar = 0.0
        // Each section writes its clips at bar and then advances it by its length, so list order
        // is also time order.
        for (s in secs) {
            MusicOps.setSection(p, bar, s.kind)
            // DAVUL: bölüme göre örüntü matrisi
            val rows = drumRows(style, s.kind)
            // drumRows can be empty, e.g. cinematic in INTRO, BUILD and OUTRO, where its toms and
            // crash are filtered out; then the section gets no drum clip and no build fill.
            if (rows.isNotEmpty()) {
                // The fifth argument is 1.0 here and progBars for the pitched clips, matching the
                // loopBars later set on the chord clip; drumPattern fills one bar from the 16-step
                // rows.
                val c = MusicOps.addNotesClip(p, drums.id, bar, s.bars.toDouble(), 1.0,
                    td(s.kind.label))
                MusicOps.drumPattern(p, c.id, rows)
                // Only lofi has a nonzero swing (0.55), applied on the 0.25 grid the 16 steps use.
                if (style.swing > 0) MusicNotes.swing(c.notes, 0.25, style.swing)
                if (s.kind == BUILD) {
                    // Bölüm sonu davul yükselişi (trampet dolgusu) — build hissi.
                    val fill = MusicOps.addNotesClip(p, drums.id,
                        bar + s.bars - 1.0, 1.0, 1.0, td("Yükseliş"))
                    // Sixteen pitch-38 notes fill the last bar; velocity climbs from 0.35 to 0.35
                    // + 15/16 × 0.6 ≈ 0.91, so the cap at 1 is never reached.
                    for (k in 0 until 16) fill.notes.add(MNote(38, k * 0.25, 0.2,
                        (0.35f + k / 16f * 0.60f).coerceAtMost(1f)))
                    // The section pattern is cut one bar short so it ends where the fill begins: a
                    // 4-bar build plays 3 bars of pattern, then the fill.
                    c.lengthBars = (s.bars - 1.0)
                }
            }
            // AKORLAR: her bölümde, döngülü
            val cc = MusicOps.addNotesClip(p, chords.id, bar, s.bars.toDouble(),
                progBars.toDouble(), td(s.kind.label))
            MusicOps.addProgression(p, cc.id, prog.map { it.getRoman() }, chordBars.toDouble(), 4)
            // Length and loop are set again after addProgression, so the clip spans the whole
            // section while the progression repeats every progBars.
            cc.lengthBars = s.bars.toDouble()
            cc.loopBars = progBars.toDouble()
            if (s.kind == INTRO || s.kind == BREAK)
                MusicNotes.velocity(cc.notes, null, 0.7f)
            // BAS: intro hariç; enerji bölüme bağlı (break seyrekleşir)
            if (s.kind != INTRO) {
                val bc = MusicOps.addNotesClip(p, bass.id, bar, s.bars.toDouble(),
                    progBars.toDouble(), td(s.kind.label))
                // bassLine gets only chord roots; timing comes from chordBars and the project's
                // quarters per bar.
                bc.notes.addAll(bassLine(p, style, prog.map { it.root }, chordBars, s.kind))
                MusicNotes.sort(bc.notes)
            }
            // EZGİ: drop/chorus'ta (uzun planda break'te de) melodi, diğerinde boşluk
            if (s.kind == DROP || s.kind == CHORUS ||
                (s.kind == BREAK && secs.size > 5)) {
                // Lead appears in drops and, for plans of 28 bars or more (over five sections), in
                // the break too; each call continues the shared Random, so every lead section gets
                // a different yet seed-determined melody.
                val lc = MusicOps.addNotesClip(p, lead.id, bar, s.bars.toDouble(),
                    progBars.toDouble(), td(s.kind.label))
                lc.notes.addAll(melody(p, prog, chordBars, rnd, style))
                MusicNotes.sort(lc.notes)
                if (s.kind == BREAK) MusicNotes.velocity(lc.notes, null, 0.6f)
            }
            // OTO-DİNAMİK: build'de akor izine yükseliş (gerilim)
            if (s.kind == BUILD) MusicOps.autoShape(p, chords.id, "riser", bar, bar + s.bars)
            bar += s.bars
        }
        // Çıkış: son outro bölümünde master'da fade-out otomasyonu.
        val last = secs.lastOrNull()
        // Needs an OUTRO last, so plans of 16 bars or fewer, which end on a drop, get no fade; the
        // master gain runs from 1 at the outro's start to 0 at its end.
        if (last != null && last.kind == OUTRO) {
            MusicOps.addAutoPoints(p, null, "gain", listOf(
                MAutoPoint(bar - last.bars, 1f, AutoCurve.SMOOTH), MAutoPoint(bar, 0f)))
        }
        // Covers all sections plus two bars, e.g. a 64-bar plan gives 66.
        p.bars = bar.toInt() + 2
        // --- Master ---
        p.master = MFx(limiter = true)
        // Records the resolved mood and style with the requested seconds and the seed used.
        p.extra.put("quick", JSONObject()
            .put("mood", mood.key).put("style", style.key)
            .put("seconds", seconds).put("seed", seed))
        progress(0.4f)
        // Runs only when requested and MASTERING is allowed; runCatching discards any exception,
        // so the project is still returned and saved without normalization.
        if (normalize && MusicPro.allowed(MusicFeature.MASTERING))
            runCatching { MusicLoudness.normalize(p, -14.0) }
        progress(1f)
        if (save) MusicStore.save(p)
        return p
    }

    // --- Davul örüntüleri (16 adımlık) ---

    private fun drumRows(style: Style, k: SectionKind): Map<Int, String> {
        // Rows are 16-character strings, one character per sixteenth step, x for a hit; keys are
        // drum note numbers, 36 being the kick and 38 the snare as the BREAK filter notes.
        val four = "x...x...x...x..."
        val hat16 = "x.x.x.x.x.x.x.x."
        val off = "..x...x...x...x."
        val clap = "....x.......x..."
        val full = when (style.key) {
            "house", "edm" -> mapOf(36 to four, 39 to clap, 42 to off,
                46 to "......x.......x.")
            "techno" -> mapOf(36 to four, 42 to hat16,
                39 to clap, 37 to "...x..x....x..x.")
            "trap" -> mapOf(36 to "x.......x..x....", 38 to "........x.......",
                42 to "xxxxxxxxx.x.xxxx")
            "lofi" -> mapOf(36 to "x......x..x.....", 38 to clap,
                42 to "x.x.x.x.x.x.x.xx")
            "pop" -> mapOf(36 to "x.......x.x.....", 38 to clap, 42 to hat16)
            else -> mapOf(41 to "x.......x.......", 45 to "....x.......x..x",
                49 to "x...............")
        }
        // Because the else kit has none of 36, 38 or 42, cinematic gets drums only in drop and
        // break.
        return when (k) {
            // Outside house, edm and techno the intro kick shrinks to one hit on step 0.
            INTRO -> full.filterKeys { it == 42 || it == 36 }
                .mapValues { (n, v) -> if (n == 36 && style.key !in setOf("house","edm","techno"))
                    "x..............." else v }
            BREAK -> full.filterKeys { it != 36 && it != 38 }   // kick + snare yok
            BUILD -> full.filterKeys { it == 36 || it == 42 }
            OUTRO -> full.filterKeys { it == 36 || it == 42 }
            else -> full
        }
    }

    // --- Bas çizgisi: kök notadan, tarza göre örüntü ---

    private fun bassLine(p: MusicProject, style: Style, roots: List<Int>,
                         chordBars: Int, k: SectionKind): List<MNote> {
        // All positions and lengths below are in quarters.
        val qpb = MusicNotes.qPerBar(p)
        val out = ArrayList<MNote>()
        roots.forEachIndexed { i, r ->
            // Bas 2. oktavda, kök notaya yakın.
            val pitch = 36 + (r.mod(12).let { if (it > 7) it - 12 else it })
            // With qpb 4 and two bars per chord, the third chord (i = 2) starts at 16 and spans 8.
            val start = i * chordBars * qpb
            val len = chordBars * qpb
            when (style.key) {
                "edm" -> { // 8'lik takip, vuruşta aksan
                    var q = 0.0
                    while (q < len) {
                        // Eighths with whole beats accented; a 4-quarter span gives 8 notes
                        // alternating 0.9 and 0.7.
                        out.add(MNote(pitch, start + q, 0.45, if (q % 1.0 == 0.0) 0.9f else 0.7f))
                        q += 0.5
                    }
                }
                "techno", "house" -> { // offbeat
                    // Offbeats only: 0.5, 1.5, 2.5 and 3.5 in a 4-quarter span.
                    var q = 0.5
                    while (q < len) { out.add(MNote(pitch, start + q, 0.4, 0.85f)); q += 1.0 }
                }
                "trap" -> {
                    // Two notes per chord: 60% of the span at its start and 20% at 75%; a
                    // 4-quarter span gives 2.4 at 0 and 0.8 at 3.0.
                    out.add(MNote(pitch, start, len * 0.6, 0.95f))
                    out.add(MNote(pitch, start + len * 0.75, len * 0.2, 0.8f))
                }
                else -> { // vuruş başına bir
                    // Pop, lofi and cinematic land here: one note per quarter, every other quarter
                    // in BREAK, only the chord's first note accented.
                    val step = if (k == BREAK) 2.0 else 1.0
                    var q = 0.0
                    while (q < len) {
                        out.add(MNote(pitch, start + q, 0.9, if (q == 0.0) 0.9f else 0.75f))
                        q += step
                    }
                }
            }
        }
        return out
    }

    // --- Melodi: akor iskeletine oturan, yakın-aralıklı (singable) ezgi ---

    private fun melody(p: MusicProject, prog: List<MusicTheory.Chord>,
                       chordBars: Int, rnd: Random, style: Style): List<MNote> {
        val qpb = MusicNotes.qPerBar(p)
        val scale = MusicTheory.scale(p.scale).steps.map { (p.key + it).mod(12) }
        // Melodi havuzu: 60..84 arasındaki ölçek notaları.
        val pool = (60..84).filter { it.mod(12) in scale }
        // Each pair is an offset in the bar and a length, both in quarters; offsets at or past qpb
        // are skipped below, so shorter bars lose the pattern's tail.
        val rhythms = when (style.key) {
            "trap" -> listOf(0.0 to 0.25, 0.5 to 0.25, 1.0 to 0.5, 2.0 to 0.25, 2.75 to 0.75)
            "techno" -> listOf(0.0 to 0.25, 0.5 to 0.25, 1.0 to 0.25, 1.5 to 0.25,
                2.0 to 0.25, 2.5 to 0.25, 3.0 to 0.25, 3.5 to 0.25)
            "edm", "house" -> listOf(0.0 to 0.5, 0.75 to 0.25, 1.5 to 0.5, 2.5 to 0.5, 3.0 to 0.75)
            "lofi", "cinematic" -> listOf(0.0 to 1.5, 2.0 to 1.0, 3.0 to 1.0)
            else -> listOf(0.0 to 0.75, 1.0 to 0.5, 1.5 to 0.5, 2.0 to 1.0,
                3.0 to 0.5, 3.5 to 0.5)
        }
        val out = ArrayList<MNote>()
        // Starts from the middle of the pool; C major gives 15 notes from 60 to 84, so 72. last
        // then carries across bars and chords within one call.
        var last = pool[pool.size / 2]
        prog.forEachIndexed { ci, ch ->
            val tones = ch.pitches(5).map { it.mod(12) }
            for (b in 0 until chordBars) {
                val barStart = (ci * chordBars + b) * qpb
                // A beat is strong when its offset is a whole, even number of quarters: 0.0 and
                // 2.0 are strong, 1.0, 3.0 and fractions weak; Math.round returns a Long, hence
                // 0L.
                rhythms.forEach { (t, l) ->
                    if (t >= qpb) return@forEach
                    // Güçlü vuruşta akor sesine; zayıfta komşu ezgi sesine (kontur).
                    val strong = abs1(t - Math.round(t)) < 1e-9 &&
                        Math.round(t) % 2 == 0L
                    val cands = if (strong) pool.filter { it.mod(12) in tones } else pool
                    // Son sese en yakın 3 adaydan biri (küçük rastgele sapmayla).
                    val near = cands.sortedBy { abs(it - last) + rnd.nextInt(3) }
                        .take(3)
                    // Picks uniformly among the three candidates nearest the previous note after a
                    // random 0–2 is added to each distance. From 72 on a C major chord, 60, 64,
                    // 67, 72, 76, 79, 84 lie 12, 8, 5, 0, 4, 7, 12 away, so without jitter the
                    // pick is among 72, 76 and 67.
                    val n = near[rnd.nextInt(near.size)]
                    last = n
                    // Notes last 95% of their rhythm length, leaving a small gap, and strong beats
                    // are louder.
                    out.add(MNote(n, barStart + t, l * 0.95, if (strong) 0.90f else 0.72f))
                }
            }
        }
        return out
    }

    /**
     * Absolute value of a Double, used only for the strong-beat test.
     */
    private fun abs1(x: Double): Double = if (x < 0.0) -x else x
}
