/*
 * Builds demo content from synthesized audio. session renders mono buffers with MusicSynth, writes
 * each one into the given directory under a fresh file name, and builds an AudioSession whose
 * pads, loops and take refer to those names. It returns the session together with a map from each
 * name to its file. project imports that session through MusicImport, using the map to turn sample
 * names back into files. It then adjusts clip lengths, pan and effects, sets a loop region, and
 * saves the result with MusicStore.
 */
package com.dorviren.jointo

import java.io.File
import org.json.JSONObject

/**
 * Synthetic demo assets + a full demo session/project.
 */
object MusicDemo {
    /** Writes synthesized demo samples into [dir] and builds a demo session. */
    fun session(
        name: String,
        bpm: Double,
        device: String = "Pixel 9",
        dir: File = File(AppDirs.cache, "music-demo/${MusicNames.newId()}"),
    ): Pair<AudioSession, Map<String, File>> {
        dir.mkdirs()
        val files = mutableMapOf<String, File>()
        // put writes one buffer under a new name, records the file in files, and returns the name,
        // so the session objects store names rather than File objects.
        fun put(x: FloatArray): String { val n = MusicNames.newFile(); val f = File(dir, n); MusicSynth.writeMono(f, x); files[n] = f; return n }

        val kick = put(MusicSynth.kick())
        val snare = put(MusicSynth.snare())
        val hat = put(MusicSynth.hat())
        val clap = put(MusicSynth.clap())
        val bass = put(MusicSynth.tone(55.0, 0.6, 0.5))
        val stab = put(MusicSynth.tone(277.18, 0.5, 0.3))
        val vox = put(MusicSynth.melody(1.6))
        val zap = put(MusicSynth.tone(880.0, 0.25, 0.25))
        val loopDrums = put(MusicSynth.drumLoop(bpm, 1))
        val bassLoop = put(MusicSynth.bassLoop(bpm, 2))
        val chordLoop = put(MusicSynth.chordLoop(bpm, 2))
        val take = put(MusicSynth.melody(4.0))

        val now = System.currentTimeMillis()
        // lengthSec for the take is 240 / bpm seconds per 4/4 bar times four bars, which matches
        // bars = 4; at 92 bpm that is about 10.43 s. created is set one minute before modified.
        val session = AudioSession(
            id = MusicNames.newId(),
            name = name,
            created = now - 60_000,
            modified = now,
            device = device,
            bpm = bpm,
            bars = 4,
            tsNum = 4,
            tsDen = 4,
            pads = mutableListOf(
                SessionPad(0, "Kick", kick, color = "#FF6C4DF5"),
                SessionPad(1, "Snare", snare, color = "#FFFF5CAA", choke = null),
                SessionPad(2, "Hi-hat", hat, gain = 0.8, choke = 1, color = "#FF00B89C"),
                SessionPad(3, "Clap", clap, color = "#FFFF9F1C"),
                SessionPad(4, "Bas", bass, color = "#FF3A86FF"),
                SessionPad(5, "Akor", stab, color = "#FFE84677", extra = JSONObject().put("bank", 0)),
                SessionPad(6, "Vokal", vox, color = "#FF8AC926", mode = "gate", extra = JSONObject().put("attack", 0.0).put("release", 0.8)),
                SessionPad(7, "Zap", zap, color = "#FF9B5DE5", mode = "oneshot", extra = JSONObject().put("bank", 5)),
            ).also { it[0].extra.put("velocityCurve", "soft") },
            loops = mutableListOf(
                SessionLoop(MusicNames.newId(), "Davul", loopDrums, 0, 0.0, 1.0, 0.9),
                SessionLoop(MusicNames.newId(), "Bas döngüsü", bassLoop, 1, 0.0, 2.0, 0.8),
                SessionLoop(MusicNames.newId(), "Akorlar", chordLoop, 2, 2.0, 2.0, 0.7),
            ),
            takes = mutableListOf(
                SessionTake(MusicNames.newId(), "Vokal 1", take, gain = 0.9, extra = JSONObject().put("lengthSec", 240.0 / bpm * 4)),
            ),
            reverb = 0.2,
            delay = 0.0,
            filter = 1.0,
            // Phone-only, opaque JSON carried in `extra`.
            extra = JSONObject().put("phoneOnly", JSONObject().put("theme", "neon")),
        )
        return session to files
    }

    /** Demo project: the session imported as tracks/clips, with a looped
     *  section and per-track FX; saved before it is returned. */
    fun project(): MusicProject {
        val (s, files) = session(td("Gece ritmi"), 92.0, "iPhone 16")
        // The lambda looks up each sample name in the map, so a name the map does not hold
        // resolves to null.
        val p = MusicImport.importSession(s) { files[it] }
        // Lengthen the first clip of the first three tracks.
        p.tracks.getOrNull(0)?.clips?.firstOrNull()?.lengthBars = 8.0
        // getOrNull and firstOrNull make each tweak do nothing when the import yields fewer tracks
        // or a track with no clips.
        p.tracks.getOrNull(1)?.clips?.firstOrNull()?.lengthBars = 8.0
        p.tracks.getOrNull(2)?.clips?.firstOrNull()?.lengthBars = 6.0
        // Per-track character.
        p.tracks.getOrNull(2)?.fx = MFx(0.35f, lowpass = 0.82f)
        p.tracks.getOrNull(1)?.apply { pan = -0.2f; fx = MFx(reverb = 0.4f) }
        // When the project has three or fewer tracks, the last track is also track 1 or 2, and
        // these later pan and fx values replace the ones set above.
        p.tracks.lastOrNull()?.apply { fx = MFx(0.2f, 0.25f); pan = 0.25f }
        // A loop region on the ruler.
        p.loopOn = true; p.loopStartBar = 0.0; p.loopEndBar = 4.0; p.bars = 16
        // Saving happens before the return, so callers receive a project that is already stored.
        MusicStore.save(p)
        return p
    }
}
