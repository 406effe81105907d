/*
 * Puts finished recordings into a MusicProject. Audio takes become WAV files with audio clips, and
 * collected MIDI notes become one notes clip on an instrument track. The volatile startSec and
 * targetTrack fields supply place's default position and track, and lastPlaced keeps the clip ids
 * from the last call. importTake decodes a file into a 48 kHz take on the engine's lane.
 * connectMidi sends live note events from the engine's MIDI listener to the player.
 */
package com.dorviren.jointo

import java.io.File
import org.json.JSONObject
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToLong

object MusicRec {

    /** Tembel oluşturulan tek kayıt motoru (take şeridi + MIDI). */
    val engine: RecordEngine by lazy { RecordEngine() }

    @Volatile
    var startSec: Double = 0.0
    @Volatile
    var targetTrack: String? = null
    @Volatile
    var lastPlaced: List<String> = emptyList()

    /**
     * Tamamlanmış bir [Take]'i ve/veya biriken MIDI'yi projeye döker.
     * Çok kanallı Take → kanal başına ayrı AUDIO parça; MIDI → tek hedef/yeni çalgı.
     */
    fun place(
        p: MusicProject,
        take: Take?,
        notes: List<MidiNote> = emptyList(),
        trackId: String? = targetTrack,
        atSec: Double = startSec,
        sampleRate: Double = engine.config.sampleRate.toDouble(),
    ): List<String> {
        val ids = arrayListOf<String>()

        // A take with no frames writes no file and adds no clip.
        if (take != null && take.frames > 0) {
            val chs = take.channels
            // Mono/stereo tek grup; >2 kanalda her kanal ayrı mono parça.
            val groups: List<IntArray> = if (chs.size <= 2) listOf(chs.indices.toList().toIntArray())
                else chs.indices.map { intArrayOf(it) }
            // Holds the index of the first target track, which is set while group 0 runs, so that
            // extra-channel tracks are inserted relative to it.
            var firstIdx = -1
            for ((gi, g) in groups.withIndex()) {
                val l = chs[g[0]]
                // A mono group feeds the same channel to both sides, so the written WAV is always
                // stereo.
                val r = if (g.size > 1) chs[g[1]] else chs[g[0]]
                val out = MusicWav.resample(l, r, take.sampleRate)
                val wavName = MusicNames.newFile()
                MusicWav.write(MusicStore.audio(wavName), out.l, out.r)
                // Drops any cached samples and peaks under this name, so later reads decode the
                // file just written.
                MusicSamples.forget(wavName)
                val target = if (gi == 0) {
                    (trackId?.let { p.track(it) } ?: p.tracks.firstOrNull { !it.isInstrument } ?: MusicOps.addTrack(p))
                        .also { t0 -> firstIdx = p.tracks.indexOfFirst { it.id == t0.id } }
                } else {
                    // ek kanal → yeni ses parçası (hedefin altına)
                    MusicOps.addTrack(p, "${take.name} · ${take.sourceChannels.getOrNull(g[0])?.plus(1) ?: (g[0] + 1)}",
                        at = firstIdx + 1 + gi)
                }
                // The clip start is atSec plus the take offset, and it never goes below zero:
                // atSec 2.0 with startFrame 24000 at 48000 Hz gives 2.5 s.
                val clip = MusicOps.addClip(p, target.id, wavName, false, startSec = (atSec + take.startFrame.toDouble() / take.sampleRate).coerceAtLeast(0.0), name = take.name)
                clip.source = JSONObject().put("kind", "recording").put("take", take.id).put("rating", take.rating).put("date", System.currentTimeMillis())
                ids += clip.id
            }
        }

        if (notes.isNotEmpty()) {
            // The requested track is used only if it is an instrument track; otherwise the first
            // instrument track, or a new one.
            val target = trackId?.let { p.track(it) }?.takeIf { it.isInstrument }
                ?: p.tracks.firstOrNull { it.isInstrument }
                // The GM piano needs the Pro sound library; the free plan gets its free stand-in.
                ?: MusicOps.addInstrumentTrack(p, MusicPro.freeSubstitute(MusicInstrumentSpec.sf2(0)))
            // q is seconds per quarter note: 120 bpm gives 0.5.
            val q = 60.0 / p.bpm
            val qpb = MusicNotes.qPerBar(p)
            val startQ = atSec / q
            // With atSec 5.0 and q 0.5, startQ is 10 quarters; with 4 quarters per bar, the clip
            // starts at bar 2.
            val bar = floor(startQ / qpb)
            // Note starts are in quarters, measured from the clip's bar. A note at frame 48000 at
            // 48000 Hz gives 10 + 2 - 8 = 4. Lengths are at least 1/64 quarter, and velocities are
            // scaled to 0.05–1.
            val rel = notes.map { n ->
                MNote(
                    pitch = n.note.coerceIn(0, 127),
                    start = (startQ + n.startFrame / sampleRate / q - bar * qpb).coerceAtLeast(0.0),
                    len = (n.lengthFrames / sampleRate / q).coerceAtLeast(1.0 / 64),
                    vel = (n.velocity / 127f).coerceIn(0.05f, 1f),
                )
            }
            // The epsilon keeps a note ending exactly on a bar line from adding a bar: a last end
            // of 8.0 with 4 quarters per bar gives 2 bars.
            val needBars = ceil(rel.maxOf { it.end } / qpb - 1e-9).coerceAtLeast(1.0)
            val clip = MusicOps.addNotesClip(p, target.id, bar, needBars, needBars, td("MIDI kaydı"))
            clip.notes.addAll(rel)
            MusicNotes.sort(clip.notes)
            ids += clip.id
        }

        MusicOps.grow(p)
        lastPlaced = ids
        return ids
    }

    /** Ses dosyasını 48 kHz Take olarak içe al. */
    fun importTake(f: File, name: String? = null, startSec: Double = 0.0): Take {
        // Throws OpError when the file cannot be decoded.
        val pcm = MusicSamples.decodeFile(f) ?: throw MusicOps.OpError("audio file could not be decoded")
        val l = pcm.l; val r = pcm.r
        // startFrame counts 48 kHz frames: 1.5 s gives 72000.
        val t = Take(
            id = MusicNames.newId(), name = name ?: engine.nextTakeName(),
            startFrame = (startSec * 48000).roundToLong(),
            sampleRate = 48000, channels = arrayOf(l, r),
        )
        engine.lane.add(t)
        return t
    }

    /**
     * Canlı MIDI klavyesini verilen parçaya bağla (nota-aç/kapa anında geçer). Vurulan
     * her nota, o anki hedef parçadaki canlı çalgıyı çalar.
     */
    private var midiConn: MidiInput.Connection? = null
    fun connectMidi(dev: MidiInDevice?, track: () -> String?) {
        // Closes the previous connection first, so only one device feeds the engine.
        midiConn?.close(); midiConn = null
        engine.midi.listener = listener@{ e ->
            val tid = track() ?: return@listener
            when (e.kind) {
                MidiEvent.Kind.NOTE_ON -> MusicPlayer.noteOn(tid, e.data1, e.data2 / 127f)
                MidiEvent.Kind.NOTE_OFF -> MusicPlayer.noteOff(tid, e.data1)
                else -> Unit
            }
        }
        // With a null device the listener is still installed, but no input is opened.
        if (dev != null) midiConn = MidiInput.open(dev, engine.midi)
    }
}
