package com.dorviren.jointo

import java.util.Random
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Notenwerkzeuge für den Pianoroll: Quantisieren, Swing, Humanize, Transponieren, Tonart‑Snap, Legato,
 * Velocity, Wiederholen – plus das Expandieren einer Note‑Pattern‑Ablage in konkrete Noten.
 * Reine Funktionen über MNote‑Listen, ohne UI.
 */
object MusicNotes {

    // ---------- Clip ↔ Q --------------------------------------------------------------------------

    class Occ(val on: Double, val off: Double, val pitch: Int, val vel: Float)

    /** Länge der Pattern‑Einheit (loopBars) in Quarternoten. */
    fun patternQ(p: MusicProject, c: MClip): Double = c.loopBars * p.tsNum * 4.0 / p.tsDen

    /**
     * Expandiert einen NOTES‑Clip in konkrete, am Clip gekappte Einzelnoten in **absoluter** Q‑Zeit.
     * Wiederholt die Pattern‑Einheit (loopBars) über den Clip; die Wiederholungen fließen lückenlos
     * aneinander (loopBars = Clip ⇒ eine Kopie). Ergebnis sortiert nach Beginn, dann Tonhöhe.
     */
    fun occurrences(p: MusicProject, c: MClip): List<Occ> {
        if (c.kind != ClipKind.NOTES || c.notes.isEmpty()) return emptyList()
        val qpb = qPerBar(p)
        val a = c.startBar * qpb
        val b = (c.startBar + c.lengthBars) * qpb
        // The 1/64‑bar floor keeps the step positive, so a zero or negative loopBars cannot make
        // the loop below endless.
        val pat = max(c.loopBars, 1.0 / 64.0) * qpb
        val origin = (c.startBar - c.offsetBars) * qpb
        // Nur Noten, die innerhalb einer Pattern‑Länge beginnen, zählen.
        val inPat = c.notes.filter { it.start < pat - 1e-9 }
        if (inPat.isEmpty()) return emptyList()
        val out = ArrayList<Occ>()
        // Eine Pattern‑Kopie vor derjenigen beginnen, die den Clip‑Start a enthält.
        var k = floor((a - origin) / pat).toLong() - 1L
        while (origin + k * pat < b - 1e-9) {
            val ps = origin + k * pat
            for (n in inPat) {
                val on = ps + n.start
                // The 1e-9 tolerance keeps a note that starts just before a, and drops a note that
                // starts exactly at b.
                if (on < a - 1e-9 || on >= b - 1e-9) continue              // außerhalb des Clips überspringen
                // Only the clip end caps the length, so a note may overlap into the next pattern
                // copy.
                out += Occ(on, min(on + n.len, b), n.pitch, n.vel)         // Ende auf Clipende kappen
            }
            k++
        }
        // The loop emits notes copy by copy in inPat order, so the result must be sorted here.
        out.sortWith(compareBy({ it.on }, { it.pitch }))
        return out
    }

    /** Länge des Clips in Quarternoten. */
    fun clipQ(p: MusicProject, c: MClip): Double = c.lengthBars * p.tsNum * 4.0 / p.tsDen
    /** Quarternoten pro Takt. */
    fun qPerBar(p: MusicProject): Double = p.tsNum * 4.0 / p.tsDen

    /** Quantisiert Noten auf ein Raster ([grid] in Quarternoten, z.B. 0.25 = Sechzehntel).
     *  [strength] 0..1 = anteilige Verschiebung zur Rasterlinie; [ends] richtet auch die Enden aus. */
    fun quantize(notes: List<MNote>, grid: Double, strength: Double = 1.0, ends: Boolean = false) {
        if (grid <= 0) return
        for (n in notes) {
            val tgt = Math.round(n.start / grid) * grid
            val ns = n.start + (tgt - n.start) * strength.coerceIn(0.0, 1.0)
            if (ends) {
                val e = n.start + n.len
                val te = Math.round(e / grid) * grid
                val ne = e + (te - e) * strength
                // Length never falls below a quarter of the grid. With grid 0.25 the minimum is
                // 0.0625.
                n.len = (ne - ns).coerceAtLeast(grid * 0.25)
            }
            n.start = ns.coerceAtLeast(0.0)
        }
    }

    /** Swing: Noten auf ungeraden Rasterzellen um amount·grid/3 nach hinten verschieben. */
    fun swing(notes: List<MNote>, grid: Double = 0.5, amount: Double = 0.5) {
        if (grid <= 0) return
        for (n in notes) {
            val idx = Math.round(n.start / grid)                  // nächste Rasterzelle (tolerant)
            val off = n.start - idx * grid                        // Abstand zur Rasterlinie
            // A negative idx gives -1 here, so only positive odd cells swing. Notes more than 10%
            // of a cell off the grid are left alone.
            if (abs(off) >= grid * 0.1 || idx % 2 != 1L) continue // nur auf echten ungeraden Schlägen
            // The position is set from the grid line rather than added to, so repeating with the
            // same amount does not pile up. With grid 0.5 and amount 0.5, a note at 0.5 moves to
            // about 0.583.
            n.start = idx * grid + amount.coerceIn(0.0, 1.0) * grid / 3.0
        }
    }

    /** Humanize: kleine Zufallsverschiebung/-stärke (Quarternoten bzw. Velocity‑Einheit) um eine deterministische Seed (reproduzierbar). */
    fun humanize(notes: List<MNote>, timeQ: Double = 0.02, vel: Float = 0.08f, seed: Long = 7L) {
        val r = Random(seed)
        for (n in notes) {
            // Each Gaussian offset is clipped to ±timeQ. The same seed and list order always give
            // the same result.
            n.start = (n.start + (r.nextGaussian() * timeQ / 2).coerceIn(-timeQ, timeQ)).coerceAtLeast(0.0)
            n.vel = (n.vel + (r.nextGaussian() * vel / 2).toFloat().coerceIn(-vel, vel)).coerceIn(0.05f, 1f)
        }
    }

    /** Notenweises Transponieren (Halbtöne), auf 0..127 begrenzt. */
    fun transpose(notes: List<MNote>, semis: Int) {
        for (n in notes) n.pitch = (n.pitch + semis).coerceIn(0, 127)
    }

    /** Auf eine Tonart/Skala quantisieren. */
    fun toScale(notes: List<MNote>, key: Int, scale: String) {
        for (n in notes) n.pitch = MusicTheory.snapToScale(n.pitch, key, scale)
    }

    /** Legato: jede Note verlängern, bis der nächste spätere Notenbeginn kommt. */
    fun legato(notes: List<MNote>) {
        val starts = notes.map { it.start }.distinct().sorted()
        for (n in notes) {
            // Notes that share a start all stretch to the next distinct start. Notes at the last
            // start keep their length.
            val next = starts.firstOrNull { it > n.start + 1e-9 } ?: continue
            n.len = next - n.start
        }
    }

    /** Velocity: feste Velocity setzen und/oder skalieren (Akzent). */
    fun velocity(notes: List<MNote>, v: Float? = null, scale: Float? = null) {
        for (n in notes) {
            if (v != null) n.vel = v.coerceIn(0.01f, 1f)
            // Runs after v, so a fixed value and a scale can be combined.
            if (scale != null) n.vel = (n.vel * scale).coerceIn(0.01f, 1f)
        }
    }

    /** Repeat: Kopien der Auswahl [sel] [times]× (1..256) im Abstand [everyQ] (Q) an [notes] anhängen. */
    fun repeat(notes: MutableList<MNote>, sel: List<MNote>, everyQ: Double, times: Int) {
        val add = ArrayList<MNote>()
        // Copies are collected first, so sel may be a view of notes without changing the list
        // during iteration.
        for (k in 1..times.coerceIn(1, 256)) sel.forEach { n -> add += n.copy().also { it.start += everyQ * k } }
        notes.addAll(add)
    }

    /** Sortiert Noten nach Beginn (dann Tonhöhe). */
    fun sort(notes: MutableList<MNote>) {
        notes.sortWith(compareBy({ it.start }, { it.pitch }))
    }

    // ---------- Raster‑Bezeichnung ----------------------------------------------------------------
    /** Rasterwert (Quarternoten) als Label. 1=Viertel, 0.5=Achtel, … 1/3 = 1/8-Triole usw. */
    fun gridLabel(q: Double): String = when {
        abs(q - 4.0) < 1e-6 -> "1/1"
        abs(q - 2.0) < 1e-6 -> "1/2"
        abs(q - 1.0) < 1e-6 -> "1/4"
        abs(q - 0.5) < 1e-6 -> "1/8"
        abs(q - 0.25) < 1e-6 -> "1/16"
        abs(q - 0.125) < 1e-6 -> "1/32"
        abs(q - 1.0 / 3.0) < 1e-6 -> "1/8T"
        abs(q - 1.0 / 6.0) < 1e-6 -> "1/16T"
        abs(q - 1.0 / 12.0) < 1e-6 -> "1/32T"
        else -> fmt("%.3f", q)
    }

    /** Parst ein Rastertoken ("1/16","1/8T","0.25") in Quarternoten; null bei Syntaxfehler oder nicht‑positivem Wert. */
    fun parseGrid(s: String?): Double? {
        if (s == null) return null
        val t = s.trim().lowercase()
        t.toDoubleOrNull()?.let { return if (it > 0) it else null }   // reine Q (nur positive)
        val m = Regex("""^1/(\d+)(t?)$""").find(t) ?: return null
        val div = m.groupValues[1].toDouble().let { if (it > 0) it else null } ?: return null
        return (4.0 / div) * (if (m.groupValues[2] == "t") 2.0 / 3.0 else 1.0)
    }
}
