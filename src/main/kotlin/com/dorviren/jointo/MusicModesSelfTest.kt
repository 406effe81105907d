/*
 * Runs three self-checks of the music modes through the supplied check function, and each block
 * returns a summary string when it passes. The first builds a quick piece for every mood, each
 * paired with a style, and asserts structure, in-scale notes, length, loudness and peak, then that
 * a repeated seed gives the same notes. The second places a mono take, a three-channel take and a
 * MIDI note into one project and checks their positions, partly in a rendered mix. The third
 * renders the editor tabs and the home screen in every language to images, then restores the
 * language, player and recorder.
 */
package com.dorviren.jointo

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import java.io.File
import java.util.Locale

/**
 * Müzik kipleri denetimleri (Besteci / Müzisyen / Hızlı Parça).
 *
 * • hızlı parça üretici — 7 ruh hali × 7 tarz (dizi içi notalar, süre, −14 LUFS)
 * • müzisyen take'i — yeri, çok kanal, MIDI kaydı
 * • ekran görüntüleri — Besteci ve Müzisyen ekranları ile açılış ekranı
 */
object MusicModesSelfTest {

    /**
     * Each block passed to check returns its summary line. A failed inner check(condition) {
     * message } throws out of the block with that message.
     */
    fun run(check: (String, () -> String) -> Unit, outDir: File) {
        check("müzik kipleri: Hızlı parça (7 ruh hali × 7 tarz; bölümler, dizi içi notalar, süre, −14 LUFS, tepe)") {
            val made = MusicQuick.MOODS.mapIndexed { i, mood ->
                val style = MusicQuick.STYLES[(i * 3) % MusicQuick.STYLES.size]
                // Each mood gets its own seed, 42 + i, and a 30-second target. save = false keeps
                // the piece out of the store.
                val p = MusicQuick.build("q", mood.key, style.key, 30, seed = 42L + i, save = false)
                check(p.tracks.size == 4 && p.sections.isNotEmpty() && p.sections.first().kind == SectionKind.INTRO) {
                    "${mood.key}/${style.key}: yapı"
                }
                // Drum tracks are skipped. Only notes on pitched tracks must lie in the piece's
                // key and scale.
                val off = p.tracks.filter { !MusicInstrumentSpec.isDrums(it.instrument) }
                    .flatMap { t -> t.clips.flatMap { it.notes } }
                    .count { !MusicTheory.inScale(it.pitch, p.key, p.scale) }
                check(off == 0) { "${mood.key}/${style.key}: $off dizi dışı nota" }
                val len = p.lengthSec()
                // The length may miss 30 s by up to four bars plus 0.5 s. For example, barSec 2.0
                // allows ±8.5 s.
                check(kotlin.math.abs(len - 30) <= p.barSec * 4 + 0.5) { "${mood.key}/${style.key}: süre $len" }
                val r = MusicLoudness.measure(p)
                // Integrated loudness must fall between −14.8 and −13.2 LUFS, and the true peak
                // must be at most −0.5 dB.
                check(kotlin.math.abs(r.integrated + 14.0) <= 0.8 && r.truePeakDb <= -0.5) {
                    "${mood.key}/${style.key}: ${r.integrated} LUFS, TP ${r.truePeakDb}"
                }
                "${mood.key}/${style.key} ${p.bpm.toInt()}bpm ${"%.1f".format(Locale.ROOT, r.integrated)}"
            }
            // Aynı tohum aynı sonucu verir
            val d1 = MusicQuick.build("a", "happy", "pop", 30, seed = 7L, save = false)
            val d2 = MusicQuick.build("a", "happy", "pop", 30, seed = 7L, save = false)
            // Determinism is judged by the note count per track and by the pitch sequence of the
            // fourth track (index 3).
            check(d1.tracks.map { t -> t.clips.sumOf { it.notes.size } } ==
                d2.tracks.map { t -> t.clips.sumOf { it.notes.size } } &&
                d1.tracks[3].clips.flatMap { it.notes }.map { it.pitch } ==
                d2.tracks[3].clips.flatMap { it.notes }.map { it.pitch }) { "tohum" }
            made.joinToString("; ")
        }

        check("müzik kipleri: müzisyen take'i ve MIDI kaydı projeye yerleşir (±1 ms; çok kanal ayrı kanallara)") {
            // — tek kanallı take
            val p = MusicProject(name = "rec", bpm = 100.0)
            p.master = MFx()
            val t = MusicOps.addTrack(p, "Vokal")
            // The take is 48000 samples long at 48 kHz, so 1.0 s. Its first 24 samples are loud,
            // which marks its onset in the mix.
            val take = Take("t1", "Take 1", 24000, 48000, arrayOf(FloatArray(48000) { if (it < 24) 0.9f else 0.2f }))
            val ids = MusicRec.place(p, take, emptyList(), t.id, 2.0, 48000.0)
            val clip = p.clip(ids.single())!!.second
            // The expected start 2.5 equals the 2.0 placement plus 24000/48000 = 0.5 s.
            check(kotlin.math.abs(clip.startSec - 2.5) < 1e-9 && kotlin.math.abs(clip.lengthSec - 1.0) < 1e-3) {
                "take yeri ${clip.startSec} / ${clip.lengthSec}"
            }
            val mix = MusicMix.render(p, 0.0, toSec = 4.0)
            // This finds the first left-channel sample above 0.01. It throws if the mix stays
            // silent.
            val firstSig = (0 until mix.l.size).first { kotlin.math.abs(mix.l[it]) > 0.01f }
            // 120000 is 2.5 s at 48000 samples per second, and 48 samples is the 1 ms tolerance at
            // that rate.
            check(kotlin.math.abs(firstSig - 120000.0) <= 48.0) { "çalınan take başlangıcı $firstSig" }
            // çok kanallı take → kanal başına iz
            val three = Take("t3", "Take 3", 0, 44100,
                arrayOf(FloatArray(4410) { 0.1f }, FloatArray(4410) { 0.2f }, FloatArray(4410) { 0.3f }), sourceChannels = listOf(0, 1, 2))
            val before = p.tracks.size
            val ids3 = MusicRec.place(p, three, emptyList(), t.id, 0.0, 44100.0)
            // Three clips are expected but only two new tracks, because the first channel lands on
            // the existing track t.
            check(ids3.size == 3 && p.tracks.size == before + 2) { "çok kanal" }
            // — MIDI kaydı
            val q = 0.6
            val midi = listOf(MidiNote(64, 100, 0, 14400L, 43200L))
            MusicOps.addInstrumentTrack(p, MusicInstrumentSpec.synth("pluck"))
            val mids = MusicRec.place(p, null, midi, null, 2.4, 48000.0)
            val mClip = p.clip(mids.single())!!.second
            val occ = MusicNotes.occurrences(p, mClip).single()
            // The expected values match 2.4 + 14400/48000 = 2.7 s for the start and (43200 −
            // 14400)/48000 = 0.6 s, one beat, for the length.
            check(kotlin.math.abs(occ.on * q - 2.7) < 1e-3 &&
                kotlin.math.abs((occ.off - occ.on) * q - 0.6) < 1e-3 &&
                occ.pitch == 64) { "MIDI yeri ${occ.on * q} / ${(occ.off - occ.on) * q}" }
            "take 2,5 sn (sapma ${kotlin.math.abs(firstSig - 120000.0)} örnek), 3 kanallı take 3 kanal, MIDI notası 2,700 sn"
        }

        check("müzik kipleri: Besteci (akor önerici, porte) ve Müzisyen (kayıt) ekranları çizilir, kip seçici; 5 dil") {
            // The current language is kept here so the finally block can restore it even if a
            // check fails.
            val saved = I18n.lang
            val out = ArrayList<String>()
            try {
                val p = MusicQuick.build("Hızlı deneme", "epic", "cinematic", 30, seed = 3L, save = false)
                // The piece is saved so the screens can see it, and it is deleted once every
                // language has been rendered.
                MusicStore.save(p)
                for (lg in Lang.entries) {
                    I18n.set(lg)
                    for (tab in listOf("compose", "staff", "rec")) {
                        // Each tab gets a fresh state rebuilt from JSON, so edits made while
                        // rendering one tab never carry into another.
                        val st = MusicEditorState(MusicProject.from(p.toJson()))
                        MusicModes.applyMode(st, if (tab == "rec") MusicMode.MUSICIAN else MusicMode.COMPOSER)
                        // The mode sets the tab to "rec" for the musician and "notes" for the
                        // composer. The loop's own tab then replaces it.
                        check(st.tab == (if (tab == "rec") "rec" else "notes")) { "kip sekmesi" }
                        st.tab = tab
                        // akorlar izini (ya da ikiden çok klipli ilk izi) seç
                        val chordTrack = st.project.tracks.first {
                            // If no track matches the translated or raw name and none has more
                            // than two clips, first throws.
                            it.name == td("Akorlar") || it.name == "Akorlar" || it.clips.size > 2
                        }
                        st.selTrack = chordTrack.id
                        st.rollClip = chordTrack.clips.first().id
                        val scene = ImageComposeScene(1600, 1000, Density(1f)) {
                            JointoTheme { MusicEditorScreen(st) }
                        }
                        try {
                            var img = scene.render(0L)
                            // Five more frames, 50 ms apart in nanoseconds, let animations
                            // advance, and only the last image is kept.
                            for (f in 1..5) { img = scene.render(f * 50_000_000L) }
                            val name = "modes_${lg.code}_$tab.png"
                            // Only Turkish and English images are written to disk, yet every
                            // rendered name is counted in out.
                            if (lg == Lang.TR || lg == Lang.EN) {
                                img.encodeToData()?.bytes?.let { File(outDir, name).writeBytes(it) }
                            }
                            out.add(name)
                        } finally {
                            scene.close()
                        }
                    }
                    // açılış ekranı (TR / DE dosyaya)
                    MusicModes.quickOpen = true
                    val scene = ImageComposeScene(1600, 1000, Density(1f)) {
                        JointoTheme { MusicHomeScreen() }
                    }
                    try {
                        var img = scene.render(0L)
                        for (f in 1..6) { img = scene.render(f * 50_000_000L) }
                        if (lg == Lang.TR || lg == Lang.DE) {
                            img.encodeToData()?.bytes?.let { File(outDir, "modes_${lg.code}_home.png").writeBytes(it) }
                        }
                    } finally {
                        scene.close()
                        MusicModes.quickOpen = false
                        MusicNav.screen = null
                    }
                }
                MusicStore.delete(p.id)
            } finally {
                I18n.set(saved)
                MusicPlayer.stop()
                // Any exception from stopping the recorder engine is swallowed, so cleanup cannot
                // replace the block's own result or error.
                runCatching { MusicRec.engine.stop() }
            }
            "${out.size} görüntü → ${outDir.name}/modes_*.png"
        }
    }
}
