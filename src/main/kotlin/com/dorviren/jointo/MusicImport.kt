/*
 * Turns a recorded audio session into a MusicProject and turns a project back into a session.
 * importSession copies each session file into MusicStore and keeps a map from session names to
 * stored names. It then uses that map to build pads, one track per loop track index and a single
 * track for takes, and saves the project. toSession rebuilds pads, loops and takes from the
 * project. It parses the stored sessionJson so that per-item extra objects and the version carry
 * over, matching loops by loopId and takes by clip id.
 */
package com.dorviren.jointo

import java.io.File
import kotlin.math.ceil
import org.json.JSONObject

/**
 * Kayıtlı sesli oturumu bir DAW projesine döndürmek ve projeyi yeniden
 * sesli oturuma çevirmek.
 */
object MusicImport {

    /** Bir oturumu projeye döndürür. [resolve] dosya adını yerel bir
     *  [File]'a çözer (bulunamazsa null). Aynı oturum yeniden içe aktarılırsa
     *  eldeki projenin kimliği, adı ve oluşturulma zamanı korunur; ses
     *  dosyaları içerikleri değişmişse yeniden içe alınır. */
    fun importSession(s: AudioSession, resolve: (String) -> File?): MusicProject {
        // An earlier project built from the same session id supplies id, name and created, so
        // re-importing updates that project.
        val existing = MusicStore.bySession(s.id)
        // Dosya adı haritası (oturum dosyası → projedeki ad).
        val map = HashMap<String, String>()
        for (f in s.files()) {
            require(MusicNames.validFile(f)) { "invalid file name: $f" }
            val src = resolve(f) ?: throw IllegalStateException("missing file: $f")
            var name = f.lowercase()
            val dst = MusicStore.audio(name)
            // Sizes are compared first, so both files are hashed only when their lengths already
            // match.
            if (dst.isFile && dst.length() == src.length() && MusicStore.sha256(dst) == MusicStore.sha256(src)) {
                map[f] = name                        // aynı içerik; tekrar kopyalanmaz
                continue
            }
            // A different file already under the lowercase name gets a freshly generated name
            // instead of being overwritten. If no file exists there, the lowercase name is kept.
            if (dst.isFile) name = MusicNames.newFile()   // farklı içerik → çakışmayan ad
            src.copyTo(MusicStore.audio(name), overwrite = true)
            map[f] = name
        }

        val p = MusicProject(
            id = existing?.id ?: MusicNames.newId(),
            name = existing?.name ?: s.name,
            created = existing?.created ?: System.currentTimeMillis(),
        )
        p.bpm = s.bpm
        p.tsNum = s.tsNum
        p.tsDen = s.tsDen
        p.sourceSession = s.id
        p.device = s.device
        p.sessionJson = s.toJson()                   // ham oturum — dışa vermek için
        p.master = MFx(
            reverb = s.reverb.toFloat(), delay = s.delay.toFloat(),
            lowpass = s.filter.toFloat(), limiter = true,
        )
        for (sp in s.pads) {
            // Pads with an index outside 0 to 15 are skipped. For example, index 16 never reaches
            // p.pads.
            if (sp.index !in 0 until 16) continue
            p.pads[sp.index] = MPad(
                index = sp.index, name = sp.name, file = sp.file?.let { map[it] },
                gain = sp.gain.toFloat(), pitch = sp.pitch, mode = PadMode.of(sp.mode),
                trimStart = sp.trimStart.toFloat(), trimEnd = sp.trimEnd.toFloat(),
                color = MusicColors.parse(sp.color) ?: MusicColors.pad(sp.index),
                choke = sp.choke,
            )
        }
        // Döngü blokları izlerine dağıtılır.
        for (ti in s.loops.map { it.track }.toSortedSet()) {
            // The track takes the name of its first loop unless that name is blank. Otherwise it
            // is td("Döngü") plus the one-based index, so track 0 ends in " 1". Colour depends on
            // how many tracks already exist.
            val t = MTrack(MusicNames.newId(), s.loops.firstOrNull { it.track == ti }?.name?.ifBlank { null } ?: td("Döngü") + " ${ti + 1}",
                MusicColors.track(p.tracks.size))
            for (l in s.loops.filter { it.track == ti }) {
                // This relies on every loop file appearing in s.files(), since map[l.file]!!
                // throws otherwise. lengthBars is passed for both length slots, which toSession
                // later separates into spanBars and loopBars.
                t.clips.add(MClip(MusicNames.newId(), l.name, map[l.file]!!, ClipKind.LOOP,
                    l.startBar, l.lengthBars, l.lengthBars,
                    gain = l.gain.toFloat(), mute = l.mute, loopId = l.id))
            }
            p.tracks.add(t)
        }
        // Sesli kayıt: ayrık dosyalar tek bir şeride toplanır.
        if (s.takes.isNotEmpty()) {
            val t = MTrack(MusicNames.newId(), td("Kayıtlar"), MusicColors.track(p.tracks.size))
            for (k in s.takes) {
                val file = map[k.file]!!
                // Audio length is read from the stored sample. A zero or negative result falls
                // back to 1.0 second.
                val len = MusicSamples.lengthSec(MusicStore.audio(file))
                    .takeIf { it > 0.0 } ?: 1.0
                t.clips.add(MClip(k.id.ifBlank { MusicNames.newId() }, k.name, file, ClipKind.AUDIO,
                    startSec = k.startSec, lengthSec = len,
                    gain = k.gain.toFloat()))
            }
            p.tracks.add(t)
        }
        // Guarantees at least one track, so a session with no loops or takes still yields a usable
        // project.
        if (p.tracks.isEmpty()) {
            // Oturum boş da olsa açılabilen bir proje vermeli.
            p.tracks.add(MTrack(MusicNames.newId(), td("Kanal") + " 1", MusicColors.track(0)))
        }
        // Bars cover both the session length and the last clip end. For example, s.bars 8 with
        // endBar 9.25 gives 10.
        p.bars = maxOf(s.bars, ceil(p.endBar()).toInt())
        // Loop end is never below one bar, even when s.bars is 0.
        p.loopEndBar = s.bars.toDouble().coerceAtLeast(1.0)
        MusicStore.save(p)
        return p
    }

    /** Bir projeyi sesli oturuma döndürür. Projede olmayan bilgiler
     *  (extra alanları, sürüm) oturumun kendi JSON'undan geri alınır;
     *  parçalar güncel hâlleriyle yazılır. */
    fun toSession(p: MusicProject): AudioSession {
        // If sessionJson is missing or fails to parse, base is null, so extras start empty and
        // version becomes 1.
        val base = p.sessionJson?.let { runCatching { AudioSession.parse(it) }.getOrNull() }
        // Pads without a file are left out of the session.
        val pads = p.pads.filter { it.file != null }.map { m ->
            val old = base?.pads?.firstOrNull { it.index == m.index }
            // Colour is written as # followed by eight uppercase hex digits.
            SessionPad(m.index, m.name, m.file, j(m.gain), m.pitch,
                m.mode.key, j(m.trimStart), j(m.trimEnd),
                String.format("#%08X", m.color), m.choke, old?.extra ?: JSONObject())
        }
        val loops = ArrayList<SessionLoop>()
        val takes = ArrayList<SessionTake>()
        p.tracks.forEachIndexed { ti, t ->
            for (c in t.clips) when (c.kind) {
                ClipKind.LOOP -> {
                    // The old extra is copied through its JSON text, so adding spanBars does not
                    // change base.
                    val old = base?.loops?.firstOrNull { it.id == c.loopId }
                    // Bloğun yayıldığı uzunluk 'spanBars' olarak saklanır.
                    val extra = JSONObject(old?.extra?.toString() ?: "{}")
                        .put("spanBars", c.lengthBars)
                    // A missing loopId falls back to the clip id. A muted track marks every one of
                    // its loops as muted.
                    loops.add(SessionLoop(c.loopId ?: c.id, c.name, c.file, ti,
                        c.startBar, c.loopBars, j(c.gain),
                        c.mute || t.mute, extra))
                }
                ClipKind.AUDIO -> {
                    // Imported takes keep their take id as clip id, which lets this lookup recover
                    // their old extra.
                    val old = base?.takes?.firstOrNull { it.id == c.id }
                    // Kesme bilgisi (ofset, uzunluk, perde) ham öğede saklanır.
                    val extra = JSONObject(old?.extra?.toString() ?: "{}")
                        .put("offsetSec", c.offsetSec)
                        .put("lengthSec", c.lengthSec)
                        .put("pitch", c.pitch)
                    takes.add(SessionTake(c.id, c.name, c.file, c.startSec,
                        j(c.gain), extra))
                }
                ClipKind.NOTES -> {}     // nota blokları oturuma aktarılmaz
            }
        }
        // The session id prefers sourceSession, so a round trip keeps the original id. The device
        // falls back to PadAddress.getDeviceName().
        return AudioSession(
            id = p.sourceSession ?: p.id,
            name = p.name, created = p.created, modified = p.modified,
            device = p.device ?: PadAddress.getDeviceName(),
            bpm = p.bpm, tsNum = p.tsNum, tsDen = p.tsDen,
            bars = maxOf(p.bars, ceil(p.endBar()).toInt()),
            pads = pads.toMutableList(), loops = loops, takes = takes,
            reverb = j(p.master.reverb),
            delay = j(p.master.delay),
            filter = j(p.master.lowpass),
            version = base?.version ?: 1,
            extra = base?.extra ?: JSONObject(),
        )
    }
}
