/*
 * Exercises the music tools of the local MCP server end to end against real project files,
 * rendered audio and stores, as two named cases run through the supplied check callback. The first
 * case compares the tool list with and without the "music" profile. The second drives one
 * McpSession through creation, clip and note editing, mixing, export, film attachment, cloud
 * sessions, the bridge, undo, studio features, recording and DJ decks. Every call goes through
 * callTool, which wraps arguments in a JSON-RPC tools/call request and returns the structured
 * result. callRecorded also notes the tool name, so the last step can demand that every registered
 * music_ tool succeeded at least once.
 */
package com.dorviren.jointo

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * YEREL MCP müzik kanıtı — GERÇEK müzik araçları çağrılıp yazılan dosyalar ayrıştırılır.
 */
object MusicMcpTest {

    /**
     * Each case is handed to check as a title plus a block. The block returns a short summary
     * string, and any failed Boolean check inside it throws with its lazy message.
     */
    fun run(check: (String, () -> String) -> Unit) {
        // Verifies profile gating: music tools must be absent from a core-only session and must
        // all appear once the music profile is added.
        check("müzik MCP: music profili ayrı, core değişmez") {
            // profiles is assigned directly on this session and toolsList is read again after each
            // change, so one session object shows both views.
            val session = McpSession("music-prof")
            // Çekirdekte müzik araçları yok — kurmayana sızmaz.
            session.profiles = setOf("core")
            val coreTools = McpServer.toolsList(session).getJSONArray("tools")
            val core = (0 until coreTools.length()).map { coreTools.getJSONObject(it).getString("name") }
            check(core.none { it.startsWith("music_") }) { "core'da music aracı" }
            session.profiles = setOf("core", "music")
            val allTools = McpServer.toolsList(session).getJSONArray("tools")
            val names = (0 until allTools.length()).map { allTools.getJSONObject(it).getString("name") }
            // Throughout the file, the music_ prefix alone decides which tools belong to this
            // group.
            val music = names.filter { it.startsWith("music_") }
            // tools/list'teki music araçları kayıttakilerle aynı sayıda olmalı.
            check(music.size == McpServer.tools.count { it.name.startsWith("music_") } && music.size >= 40) {
                "music profili: $music"
            }
            // On the registry side, every music_ entry must carry profile "music", matching the
            // filtered count above.
            check(McpServer.tools.filter { it.name.startsWith("music_") }.all { it.profile == "music" }) { "profil" }
            // These are the destructive hints: deleting a clip is flagged destructive while
            // music_get is not; first throws if either name is missing from the registry.
            check(McpServer.tools.first { it.name == "music_delete_clip" }.destructive &&
                  !McpServer.tools.first { it.name == "music_get" }.destructive) { "ipuçları" }
            "${music.size} araç"
        }
        // The second case is one long sequence on a single session, and later steps rely on the
        // current project and on ids produced earlier, so the steps cannot be reordered freely.
        @Suppress("LongMethod")
        check("müzik MCP: tüm araçlar (oluştur → kanal/klip/pad/fx → dışa aktar → filme ekle → oturumlar → köprü)") {
            val s = McpSession("music-test")
            // Collects the names of tools that returned a non-error result; it is compared with
            // the registry at the very end.
            val called = HashSet<String>()
            // Local shorthand that records every successful call; the expected-failure calls below
            // use callTool directly and are not recorded.
            fun call(n: String, a: JSONObject = JSONObject()) = callRecorded(s, called, n, a)

            // The non-ASCII name is checked again later as the film's musicName.
            val created = call("music_create", JSONObject().put("name", "MCP ritmi ğüş").put("bpm", 100).put("time_sig", "3/4"))
            val pid = created.getString("id")
            // A fresh project starts with exactly one track, which is why later calls can address
            // track "1".
            check(created.getString("time_sig") == "3/4" && created.getDouble("bpm") == 100.0 &&
                  created.getJSONArray("tracks").length() == 1) { "create" }

            val list = call("music_list_projects").getJSONArray("projects")
            check((0 until list.length()).any { list.getJSONObject(it).getString("id") == pid }) { "list" }

            // open + tempo + yeni iz
            call("music_open", JSONObject().put("project", pid).put("show", false))
            // Tempo 96 in 4/4 gives 2.5 s per bar (4 × 60/96); the split and trim checks below
            // depend on this.
            call(
                "music_set_tempo",
                JSONObject().put("bpm", 96).put("time_sig", "4/4").put("metronome", true)
                    .put("loop", true).put("loop_start_bar", 0).put("loop_end_bar", 2)
            )
            // The returned track id is reused for the vocal clip, the pad clip, the mixer settings
            // and fx.
            val t2 = call("music_add_track", JSONObject().put("name", "Bas")).getString("track")

            // Üç test sesi: döngü, vokal, kick
            val dir = File(AppDirs.data, "mcp-music").apply { mkdirs() }
            // The drum loop is rendered as one bar at 96 bpm, matching the loop_bars value of 1.0
            // checked below.
            val loopWav = File(dir, "davul.wav").apply { MusicSynth.writeMono(this, MusicSynth.drumLoop(96.0, 1)) }
            val vox = File(dir, "vokal.wav").apply { MusicSynth.writeMono(this, MusicSynth.melody(2.0)) }
            val kick = File(dir, "kick.wav").apply { MusicSynth.writeMono(this, MusicSynth.kick()) }

            // loop=true with length_bars 4 spreads the one-bar file over four bars.
            val loopClip = call(
                "music_add_clip",
                JSONObject().put("track", "1").put("path", loopWav.absolutePath).put("loop", true)
                    .put("start_bar", 0).put("length_bars", 4)
            ).getString("clip")
            val voxClip = call(
                "music_add_clip",
                JSONObject().put("track", t2).put("path", vox.absolutePath).put("start_s", 1.0)
            ).getString("clip")

            val state = call("music_get")
            // Index 0 is track "1", and this clip is its only clip at this point.
            val loop = state.getJSONArray("tracks").getJSONObject(0).getJSONArray("clips").getJSONObject(0)
            // 1 ölçülük döngü, 4 ölçü boyunca.
            check(loop.getString("kind") == "loop" && loop.getDouble("loop_bars") == 1.0 &&
                  loop.getDouble("length_bars") == 4.0) { "loop klibi: $loop" }

            // Klip düzenleme: başlangıç/uzunluk, perde, kazanç, kırpma
            call("music_edit_clip", JSONObject().put("clip", loopClip).put("start", 1).put("length", 6)
                .put("gain", 0.8).put("pitch", 0))
            // trim_start 1.5 is applied to a clip placed at start_s 1.0; the later kırpma check
            // expects offset_s 0.5, which is 1.5 − 1.0.
            call("music_edit_clip", JSONObject().put("clip", voxClip).put("trim_start", 1.5).put("gain", 1.2))
            // Böl → çoğalt → sil
            val right = call("music_split_clip", JSONObject().put("clip", loopClip).put("at_s", 8.75)).getString("clip")
            // Duplicate and delete act on the right part, so the track ends with only the left and
            // right parts.
            val dup = call("music_duplicate_clip", JSONObject().put("clip", right)).getString("clip")
            call("music_delete_clip", JSONObject().put("clip", dup))

            val st2 = call("music_get")
            // Index 0 is the left part at bar 1.0 and index 1 is the right part at 3.5; a
            // tolerance of 1e-9 absorbs floating division.
            val clips = st2.getJSONArray("tracks").getJSONObject(0).getJSONArray("clips")
            // böl(2) → sağ çoğaldı(3) → sol+sağ kaldı(2).
            check(clips.length() == 2 && clips.getJSONObject(0).getDouble("start_bar") == 1.0 &&
                  kotlin.math.abs(clips.getJSONObject(1).getDouble("start_bar") - 3.5) < 1e-9) {
                "böl/çoğalt/sil: $clips"
            }
            // Track index 1 is t2, and its first clip is the vocal clip, which was added before
            // the pad clip.
            check(kotlin.math.abs(st2.getJSONArray("tracks").getJSONObject(1).getJSONArray("clips")
                .getJSONObject(0).getDouble("offset_s") - 0.5) < 1e-6) { "kırpma" }

            // Klip pad'i + çalma
            val pad = call(
                "music_set_pad",
                JSONObject().put("index", 0).put("path", kick.absolutePath).put("name", "Kick")
                    .put("mode", "gate").put("pitch", -2).put("choke", 1)
            ).getJSONObject("pad")
            // The reply echoes mode, pitch and choke, so the check reads them back from it.
            check(pad.getString("mode") == "gate" && pad.getInt("pitch") == -2 && pad.getInt("choke") == 1) { "pad" }
            // A clip can reference pad index 0 instead of a file path.
            call("music_add_clip", JSONObject().put("track", t2).put("pad", 0).put("start_s", 0.0))
            check(call("music_play_pad", JSONObject().put("index", 0).put("velocity", 0.7)).getBoolean("played")) { "play_pad" }

            // İz düzenleme + efektler + ana çıkış
            call("music_set_track", JSONObject().put("track", t2).put("gain", 0.7).put("pan", -0.4)
                .put("solo", false).put("mute", false).put("name", "Bas ve vokal"))
            // target accepts a track id here, and "master" or "bus_a" further below.
            val fx = call(
                "music_set_fx",
                JSONObject().put("target", t2).put("reverb", 0.3).put("delay", 0.2).put("delay_beats", 0.5)
                    .put("lowpass", 0.7).put("highpass", 0.1).put("compressor", 0.5)
            ).getJSONObject("fx")
            // The compressor argument is reported back under the key comp.
            check(fx.getDouble("reverb") == 0.3 && fx.getDouble("comp") == 0.5) { "fx: $fx" }
            call("music_set_fx", JSONObject().put("target", "master").put("limiter", true).put("master_gain", 0.9))

            val st3 = call("music_get")
            // Reads back the rename, the master gain of 0.9 and the metronome flag set earlier by
            // music_set_tempo.
            check(st3.getJSONArray("tracks").getJSONObject(1).getString("name") == "Bas ve vokal" &&
                  st3.getJSONObject("master").getDouble("gain") == 0.9 && st3.getBoolean("metronome")) { "karıştırıcı" }
            // Confirms that the pan reached the project as loaded through MusicStore, not only the
            // tool reply.
            check(MusicStore.load(pid)!!.tracks[1].pan == -0.4f) { "kayıt" }

            // Dışa aktar: doğru süre + boyut
            val out = File(AppDirs.output, "mcp-muzik.wav")
            val ex = call("music_export", JSONObject().put("path", out.absolutePath).put("format", "wav"))
            // The reported byte count must equal the file length, and the decoded WAV must last
            // longer than 4 s.
            check(out.isFile && MusicWav.read(out)!!.seconds > 4.0 && ex.getLong("bytes") == out.length()) { "export" }

            // Filme ekle + video sesi
            val film = Film("mcp-music-film-${System.nanoTime()}", "Film", 720, 1280, mutableListOf(), System.currentTimeMillis())
            // The film is saved first so that music_add_to can find it by id; the nanoTime suffix
            // keeps ids distinct.
            OpsHub.films.save(film)
            val f = call("music_add_to", JSONObject().put("kind", "film").put("id", film.id).put("volume", 0.6))
                .getString("music")
            // The reloaded film must point at the returned path and carry the music project's
            // name.
            check((OpsHub.films.load(film.id)!!.music == f) && OpsHub.films.load(film.id)!!.musicName == "MCP ritmi ğüş" &&
                  File(f).isFile) { "filme ekle" }
            // Animasyon projesine de ekle.
            val anim = Templates.create(TemplateKind.BLANK, "Anim", Aspect.SQUARE, 4, -1, null)
            OpsHub.store.save(anim)
            call("music_add_to", JSONObject().put("kind", "project").put("id", anim.id))
            // The stored animation project must reference the same path f as the film.
            check(OpsHub.store.load(anim.id)!!.music == f) { "animasyona ekle" }
            // Eklenen ses çözülebilmeli.
            check(Audio.decode(f, 1f) != null) { "film sesi çözülemedi" }

            // Telefondan oturumlar — sahte bulut ile.
            val old = MusicCloud.transport
            val fake = FakeAudioCloud()
            // session returns the demo descriptor and a map of its files, whose bytes are loaded
            // into the fake.
            val (demo, files) = MusicDemo.session("MCP bulut", 90.0)
            fake.add(demo, files.mapValues { it.value.readBytes() })
            // The fake transport stays active only inside the try; finally puts the original back
            // even when a check throws.
            MusicCloud.transport = fake
            try {
                val phone = call("music_phone_sessions", JSONObject().put("source", "all"))
                // Exactly one cloud session is expected: the one added to the fake.
                check(phone.getJSONArray("cloud").length() == 1 && phone.getJSONArray("lan").length() >= 0) {
                    "oturumlar: $phone"
                }
                val imp = call("music_import_session", JSONObject().put("id", demo.id))
                // The imported project must have 4 tracks, and source_session is compared with the
                // demo id ignoring case.
                check(imp.getJSONArray("tracks").length() == 4 &&
                      imp.getString("source_session").equals(demo.id, true)) { "içe alma" }
            } finally {
                MusicCloud.transport = old
            }

            // Köprü aç → eşle → kaldır → kapat (öncesi neyse ona dönsün).
            val wasRunning = MusicBridge.running
            check(call("music_bridge", JSONObject().put("action", "start")).getBoolean("running")) { "köprü başlat" }
            val pr = call("music_bridge", JSONObject().put("action", "pair"))
            // At least one pairing must exist after pair, and the port must lie in 47830..47839.
            check(pr.getInt("pairings") >= 1 && pr.getInt("port") in 47830..47839) { "eşle: $pr" }
            check(call("music_bridge", JSONObject().put("action", "remove_pairings")).getInt("pairings") == 0) { "kaldır" }
            // status is called so that it counts as used.
            call("music_bridge", JSONObject().put("action", "status"))
            if (!wasRunning) check(!call("music_bridge", JSONObject().put("action", "stop")).getBoolean("running")) { "durdur" }

            // Geri al / yinele — editör açıkken.
            val edProject = MusicStore.load(pid)!!
            // The editor state is built on the stored project and published through
            // MusicNav.editor, so the undo tool acts on it; finally clears it again.
            val ed = MusicEditorState(edProject)
            MusicNav.editor = ed
            try {
                // ed.change records an undoable step named "deneme" that adds the track "Geçici".
                ed.change("deneme") { MusicOps.addTrack(it, "Geçici") }
                call("music_undo")
                check(ed.project.tracks.none { it.name == "Geçici" }) { "undo" }
                // The same tool redoes when redo is true.
                call("music_undo", JSONObject().put("redo", true))
                check(ed.project.tracks.any { it.name == "Geçici" }) { "redo" }
                val temp = ed.project.tracks.first { it.name == "Geçici" }
                call("music_delete_track", JSONObject().put("project", pid).put("track", temp.id))
                // Deleting through MCP while the editor is open must show up in ed.project and
                // leave an undo step.
                check(ed.canUndo && ed.project.tracks.none { it.name == "Geçici" }) { "editörde silme" }
            } finally {
                MusicNav.editor = null
            }

            // STÜDYO KANITI — çalgılar, notalar, otomasyon, efekt sesi, LUFS, stem, MIDI, paket.
            val sp = call("music_create", JSONObject().put("name", "MCP stüdyo").put("bpm", 124)).getString("id")
            // Opens the 124 bpm studio project so that the following calls omitting project act on
            // it.
            call("music_open", JSONObject().put("project", sp).put("show", false))

            val li = call("music_list_instruments")
            // Expects 6 synth presets, 128 General MIDI programs and Kick mapped to note 36.
            check(li.getJSONArray("synth_presets").length() == 6 && li.getJSONArray("gm_programs").length() == 128 &&
                  li.getJSONObject("drum_map").getInt("Kick") == 36) { "çalgı listesi" }

            // A minor with scale lock; the bass note 34 below depends on this lock.
            call("music_set_key", JSONObject().put("key", "A").put("scale", "minor").put("scale_lock", true))
            val dr = call(
                "music_add_instrument_track",
                JSONObject().put("instrument", "drums").put("model", "909").put("name", "Davul")
            ).getString("track")
            val dp = call(
                "music_drum_pattern",
                JSONObject().put("track", dr).put("bars", 4).put(
                    "rows", JSONObject().put("kick", "x...x...x...x...")
                        .put("clap", "....x.......x...").put("hat", "..x...x...x...x.")
                )
            )
            // 4 kick + 2 clap + 4 hat marks = 10 hits.
            check(dp.getInt("hits") == 10) { "davul deseni: $dp" }

            // This sub_bass track is also the sidechain target and, later, the compressor target.
            val bs = call(
                "music_add_instrument_track",
                JSONObject().put("instrument", "synth").put("preset", "sub_bass").put("name", "Bas")
            ).getString("track")
            // Kilit Am'de: 34 (Bb) girilir, dizideki 33 ya da 35'e düşmeli.
            val bc = call(
                "music_add_note_clip", JSONObject().put("track", bs).put("start_bar", 0)
                    .put("length_bars", 4).put("loop_bars", 1).put("notes", JSONArray()
                        .put(JSONObject().put("pitch", "A1").put("start_q", 0).put("len_q", 0.75))
                        .put(JSONObject().put("pitch", 34).put("start_q", 2).put("len_q", 0.5)))
            ).getString("clip")
            var notes = call("music_get_notes", JSONObject().put("clip", bc))
            // Index 1 is the note entered as 34; "A1" is 33 in the same numbering.
            check(notes.getJSONArray("notes").length() == 2 &&
                  notes.getJSONArray("notes").getJSONObject(1).getInt("pitch") in setOf(33, 35)) { "dizi kilidi: $notes" }

            // Adds E2, which is pitch 40 in that numbering, so the deletion below has something to
            // remove.
            call(
                "music_write_notes", JSONObject().put("clip", bc).put(
                    "notes", JSONArray().put(
                        JSONObject().put("pitch", "E2").put("start_q", 3).put("len_q", 0.5).put("vel", 0.9)
                    )
                )
            )
            call("music_edit_notes", JSONObject().put("clip", bc).put("quantize", "1/8")
                .put("velocity", 0.85).put("swing", 0.3))
            // Deletes pitches at or above 40: the E2 goes, while A1 (33) and the locked 33 or 35
            // remain, leaving 2 notes.
            call("music_delete_notes", JSONObject().put("clip", bc).put("pitch_min", 40))
            notes = call("music_get_notes", JSONObject().put("clip", bc))
            // The velocity of 0.85 set by the edit must be on the first remaining note.
            check(notes.getJSONArray("notes").length() == 2 &&
                  notes.getJSONArray("notes").getJSONObject(0).getDouble("vel") == 0.85) { "nota düzenle / sil: $notes" }

            val pd = call(
                "music_add_instrument_track",
                JSONObject().put("instrument", "synth").put("preset", "warm_pad").put("name", "Akorlar")
            ).getString("track")
            // Yardımcı önce: i VI III VII → Am F C G.
            val helper = call("music_chords")
            // In A minor the first diatonic chord is Am, and at least 5 preset progressions are
            // expected.
            check(helper.getJSONArray("diatonic").getJSONObject(0).getString("name") == "Am" &&
                  helper.getJSONArray("progressions").length() >= 5) { "akor yardımcısı" }
            val cc = call("music_add_note_clip", JSONObject().put("track", pd).put("length_bars", 4))
                .getString("clip")
            val ch = call(
                "music_chords",
                JSONObject().put("clip", cc).put(
                    "chords", JSONArray().put("i").put("VI").put("III").put("VII")
                )
            )
            // Four triads (i VI III VII → Am F C G) give 4 × 3 = 12 notes.
            check(ch.getInt("notes_added") == 12) { "akorlar" }

            call(
                "music_set_instrument", JSONObject().put("track", pd)
                    .put("params", JSONObject().put("gain", 0.8))
            )
            // Bas, davulla sidechain'lenir.
            call(
                "music_set_mix", JSONObject().put("track", bs).put("eq_low", 2)
                    .put("sidechain_source", dr).put("sidechain_amount", 0.6)
            )
            // send_a feeds the pads into bus A, whose reverb is set on the next line.
            call("music_set_mix", JSONObject().put("track", pd).put("send_a", 0.3).put("eq_low", -6))
            call("music_set_fx", JSONObject().put("target", "bus_a").put("reverb", 0.9))
            // Akorlara riser otomasyonu.
            call(
                "music_add_automation", JSONObject().put("track", pd).put("shape", "riser")
                    .put("from_bar", 0).put("to_bar", 2)
            )
            // Master'a gain şeridi.
            call(
                "music_add_automation", JSONObject().put("track", "master").put("param", "gain")
                    .put("points", JSONArray().put(JSONObject().put("bar", 0).put("value", 0.5))
                        .put(JSONObject().put("bar", 1).put("value", 1).put("curve", "smooth")))
            )
            // list=true returns lanes without deleting them; both expected lanes come from the
            // single riser call, because the gain points went to master.
            val lanes = call("music_delete_automation", JSONObject().put("track", pd).put("list", true))
                .getJSONArray("lanes")
            check(lanes.length() == 2) { "otomasyon şeritleri: $lanes" }
            // Deleting param fx.reverb on the pad track must report 2 deleted.
            check(call("music_delete_automation", JSONObject().put("track", pd).put("param", "fx.reverb"))
                .getInt("deleted") == 2) { "otomasyon sil" }

            call(
                "music_set_sections",
                JSONObject().put(
                    "sections", JSONArray()
                        .put(JSONObject().put("bar", 0).put("kind", "intro"))
                        .put(JSONObject().put("bar", 2).put("kind", "drop").put("name", "Drop!"))
                )
            )
            val sum = call("music_get")
            // Accepts either the exact label or any label starting with "A ".
            check(sum.getString("key").let { it == "A Minör" || it.startsWith("A ") }) { "ton özeti" }
            // Track index 2 is the bass (0 is the created default track, 1 drums, 2 bass, 3 pads),
            // which carries the 0.6 sidechain amount.
            check(sum.getJSONArray("sections").length() == 2 &&
                  sum.getJSONArray("tracks").getJSONObject(2).getJSONObject("sidechain").getDouble("amount") == 0.6) { "özet: yapı / sidechain" }

            // LUFS — yayın hedefi, ölçülen de yeterince yakın olmalı.
            val loud = call("music_loudness", JSONObject().put("preset", "streaming"))
            // With the streaming preset, integrated loudness must be within 0.5 of −14 LUFS and
            // true peak at or below −0.7 dBFS.
            check(kotlin.math.abs(loud.getDouble("integrated_lufs") + 14.0) <= 0.5 &&
                  loud.getDouble("true_peak_dbfs") <= -0.7) { "LUFS hedefi: $loud" }
            // A plain measurement without a preset must agree with the preset result within 0.3.
            val meas = call("music_loudness")
            check(kotlin.math.abs(meas.getDouble("integrated_lufs") - loud.getDouble("integrated_lufs")) < 0.3) { "ölçüm" }

            // Dışa aktarım gerçekten hedefe uyuyor mu.
            val sOut = File(AppDirs.output, "mcp-studyo.wav")
            call("music_export", JSONObject().put("path", sOut.absolutePath))
            val wav = MusicWav.read(sOut)!!
            // Measures the exported file independently of the tool, with a slightly wider 0.6
            // tolerance.
            val lu = MusicLoudness.measure(wav.l, wav.r)
            check(kotlin.math.abs(lu.integrated + 14.0) <= 0.6) { "dışa aktarılan LUFS ${lu.integrated}" }

            // İlk duyulur örnek en başa yakın olmalı.
            val firstHit = (0 until wav.frames).first { kotlin.math.abs(wav.l[it]) > 0.001f }
            // first throws if no sample exceeds 0.001; otherwise the first audible sample must
            // fall within 48 samples of the start.
            check(firstHit <= 48) { "ilk vuruş $firstHit örnek" }

            // Stem'ler — 3 parça, hepsi yazılıyor.
            val stems = call("music_export_stems", JSONObject().put("dir", File(AppDirs.output, "mcp-stems").absolutePath))
                .getJSONArray("stems")
            // The project has four tracks but three stems are expected, and each reported path
            // must exist.
            check(stems.length() == 3 && (0 until 3).all { File(stems.getJSONObject(it).getString("path")).isFile }) { "stem: $stems" }

            // MIDI: dışa aktar + içe al.
            val mid = File(AppDirs.output, "mcp-studyo.mid")
            check(call("music_export_midi", JSONObject().put("path", mid.absolutePath)).getInt("notes") > 20) { "MIDI dışa" }
            // Yeni projeye içe aktar.
            val midiPid = call("music_create", JSONObject().put("name", "MIDI içe")).getString("id")
            // Imported right after the new project is created; three tracks are expected back.
            val im = call("music_import_midi", JSONObject().put("path", mid.absolutePath)).getJSONArray("tracks")
            check(im.length() == 3) { "MIDI içe: $im" }

            // Paket — içe alınınca yeni id verilir.
            val pkg = File(AppDirs.output, "mcp-studyo.jointomusic")
            // Reopens the studio project, because another project was created in between, so that
            // the package export covers sp.
            call("music_open", JSONObject().put("project", sp).put("show", false))
            check(call("music_package", JSONObject().put("action", "export").put("path", pkg.absolutePath))
                .getLong("bytes") > 0) { "paket dışa" }
            val pi = call("music_package", JSONObject().put("action", "import").put("path", pkg.absolutePath))
            // The imported package must keep the four tracks and receive an id different from sp.
            check(pi.getJSONArray("tracks").length() == 4 && pi.getString("id") != sp) { "paket içe: ${pi.getJSONArray("tracks").length()}" }

            call("music_set_instrument", JSONObject().put("track", "1").put("instrument", "sf2").put("program", 0))
            // Hatalı argümanlar hata dönmeli.
            callTool(s, "music_edit_notes", JSONObject().put("clip", "yok"), false)
            // The key "H" must be rejected.
            callTool(s, "music_set_key", JSONObject().put("key", "H"), false)
            callTool(
                s, "music_add_automation",
                JSONObject().put("track", "1").put("param", "bogus").put("points", JSONArray()), false
            )

            // Hızlı şarkı — tek çağrıda.
            val qs = call("music_quick_song", JSONObject().put("mood", "happy").put("style", "pop")
                .put("seconds", 20).put("seed", 5).put("name", "Hızlı MCP"))
            // Four tracks, at least 2 sections and a −14 LUFS target; the song is deleted right
            // away.
            check(qs.getJSONArray("tracks").length() == 4 && qs.getJSONArray("sections").length() >= 2 &&
                qs.getDouble("lufs_target") == -14.0) { "hızlı parça: $qs" }
            MusicStore.delete(qs.getString("id"))

            // Efekt sesi.
            val fxs = call(
                "music_add_fx_sound", JSONObject().put("project", sp).put("type", "riser")
                    .put("at_bar", 4).put("bars", 2)
            )
            // 7.7419… s is 16 beats at 124 bpm (16 × 60/124), that is, four 4-beat bars, so the
            // riser must end at bar 4, the at_bar value.
            check(kotlin.math.abs(fxs.getDouble("start_s") + fxs.getDouble("length_s") - 7.741935483870968) < 0.01) { "efekt sesi: $fxs" }
            // Master'a boşluk otomasyonu.
            call(
                "music_add_automation", JSONObject().put("project", sp).put("track", "master")
                    .put("shape", "gap").put("to_bar", 2).put("beats", 1)
            )
            // Bas sıkıştırıcısı.
            call(
                "music_set_fx", JSONObject().put("project", sp).put("target", bs)
                    .put("comp_threshold", -18).put("comp_ratio", 3).put("comp_makeup", 2)
            )
            // Ana çıkış — tavan + hedef LUFS.
            val mfx = call(
                "music_set_fx", JSONObject().put("project", sp).put("target", "master")
                    .put("ceiling_db", -1.5).put("target_lufs", -11)
            )
            check(mfx.getJSONObject("fx").getDouble("ceiling_db") == -1.5 && mfx.getJSONObject("fx").getDouble("target_lufs") == -11.0) { "ana çıkış: $mfx" }
            // 24 bit dışa aktarım; LUFS + gerçek tepe.
            val e24 = call(
                "music_export", JSONObject().put("project", sp)
                    .put("path", File(AppDirs.output, "mcp-24.wav").absolutePath).put("bits", 24)
            )
            // The loudness target of −11 LUFS is checked within 0.6, and true peak must be at most
            // −1.3 dBFS, 0.2 dB above the −1.5 ceiling.
            check(e24.getInt("bits") == 24 && kotlin.math.abs(e24.getDouble("integrated_lufs") + 11.0) <= 0.6 &&
                  e24.getDouble("true_peak_dbfs") <= -1.3) { "24 bit / LUFS / TP: $e24" }
            // Ücretsizde stem dışa aktarımı hata dönmeli.
            val proWas2 = MusicPro.override
            // Forces free mode; the previous override is restored in finally.
            MusicPro.override = false
            try {
                // ok=false requires an error result, and this call is not recorded.
                val locked = callTool(
                    s, "music_export_stems",
                    JSONObject().put("project", sp).put("dir", File(AppDirs.output, "mcp-free").absolutePath), false
                )
                check(locked.toString().isNotEmpty()) { "ücretsiz stem" }
            } finally {
                MusicPro.override = proWas2
            }
            // SoundFont kurulu olmalı.
            val sf = call("music_soundfont", JSONObject().put("action", "status"))
            // The soundfont status must report installed and more than 1,000,000 bytes.
            check(sf.has("installed") && sf.getLong("bytes") > 1_000_000) { "soundfont: $sf" }

            // Kayıt: aygıtlar → ayar → durum → take içe al → seç → yerleştir.
            check(call("music_recording", JSONObject().put("action", "devices")).has("inputs")) { "kayıt aygıtları" }
            val rs = call(
                "music_recording", JSONObject().put("action", "setup").put("bpm", 124)
                    .put("count_in", 1).put("click", true).put("punch", true).put("punch_in_bar", 2)
                    .put("punch_out_bar", 4).put("latency_ms", 7)
            )
            // latency_ms is checked with >= 7 rather than equality.
            check(rs.getDouble("bpm") == 124.0 && rs.getBoolean("punch") && rs.getDouble("latency_ms") >= 7.0) {
                "kayıt ayarı: $rs"
            }
            check(call("music_recording", JSONObject().put("action", "status")).getString("state").isNotEmpty()) {
                "kayıt durumu"
            }
            val takeWav = File(dir, "take.wav").apply { MusicSynth.writeMono(this, MusicSynth.melody(2.0)) }
            val tk = call(
                "music_recording", JSONObject().put("action", "import")
                    .put("path", takeWav.absolutePath).put("name", "Vokal 2")
            ).getJSONObject("take")
            check(call("music_recording", JSONObject().put("action", "takes")).getJSONArray("takes").length() >= 1) {
                "take listesi"
            }
            call("music_recording", JSONObject().put("action", "choose").put("take", tk.getString("id")))
            val placed = call(
                "music_recording", JSONObject().put("action", "place").put("track", "1")
                    .put("at_s", 2.0).put("project", sp)
            ).getJSONArray("clips")
            // clip returns a pair whose second element is the clip; it must start at 2.0 s and be
            // AUDIO.
            check(placed.length() == 1 && MusicStore.load(sp)!!.clip(placed.getString(0))!!.second.let {
                kotlin.math.abs(it.startSec - 2.0) < 1e-6 && it.kind == ClipKind.AUDIO
            }) { "take yerleşimi" }

            // DJ kütüphanesi: iki farklı tempolu döngü.
            val djDir = File(dir, "dj").apply { deleteRecursively(); mkdirs() }
            // deleteRecursively above empties the folder so that the scan finds exactly these two
            // files, whose names carry the tempos 120 and 126.
            File(djDir, "a-120.wav").let { MusicSynth.writeMono(it, MusicSynth.drumLoop(120.0, 16)) }
            File(djDir, "b-126.wav").let { MusicSynth.writeMono(it, MusicSynth.drumLoop(126.0, 16)) }
            check(call("music_dj_library", JSONObject().put("action", "scan").put("folder", djDir.absolutePath))
                .getInt("tracks") == 2) { "DJ tarama" }
            // The query "126" must match only b-126.wav.
            check(call("music_dj_library", JSONObject().put("action", "search").put("query", "126"))
                .getJSONArray("tracks").length() == 1) { "DJ arama" }

            // DJ desteleri + mikser + set kaydı (kilit geçici olarak açık).
            val proWas = DjGate.override
            // Opens the DJ gate for this block; finally restores the previous value and stops
            // DjAudio.
            DjGate.override = true
            try {
                val d1 = call(
                    "music_dj_deck", JSONObject().put("deck", 1).put("action", "load")
                        .put("path", File(djDir, "a-120.wav").absolutePath)
                )
                // The loaded deck must report a tempo within 1 bpm of 120.
                check(kotlin.math.abs(d1.getDouble("track_bpm") - 120.0) < 1.0) { "deste 1 BPM: $d1" }
                call(
                    "music_dj_deck", JSONObject().put("deck", 2).put("action", "load")
                        .put("path", File(djDir, "b-126.wav").absolutePath).put("eq_low", 0.3)
                        .put("fx", "echo").put("fx_on", false)
                )
                call("music_dj_deck", JSONObject().put("deck", 1).put("action", "play"))
                // Syncing deck 2 (the 126 bpm file) to the playing deck 1 must bring it within 0.5
                // of 120 bpm.
                val d2 = call("music_dj_deck", JSONObject().put("deck", 2).put("action", "sync"))
                check(d2.getBoolean("synced") && kotlin.math.abs(d2.getDouble("bpm") - 120.0) < 0.5) { "sync: $d2" }
                val recFile = File(AppDirs.output, "mcp-dj-set.wav")
                call(
                    "music_dj_mixer", JSONObject().put("crossfader", 0.0).put("curve", "power")
                        .put("record_start", recFile.absolutePath)
                )
                // An auto mix from deck 1 to deck 2 over 8 beats must return a non-null
                // transition.
                val mx = call(
                    "music_dj_mixer",
                    JSONObject().put("auto_mix", JSONObject().put("from", 1).put("to", 2).put("beats", 8))
                )
                check(!mx.isNull("transition")) { "otomatik geçiş: $mx" }
                // Gives playback and the recorder 700 ms of real time, so the set can exceed the
                // 0.3 s checked below.
                Thread.sleep(700L)
                val st0 = call("music_dj_status")
                check(st0.getJSONArray("decks").getJSONObject(0).getBoolean("playing") && st0.getBoolean("recording")) {
                    "DJ durumu: $st0"
                }
                // Stopping and cancelling returns the recorded file path.
                val rec = call("music_dj_mixer", JSONObject().put("record_stop", true).put("cancel_mix", true))
                val setWav = MusicWav.read(File(rec.getString("recorded")))
                // The set must be longer than 0.3 s and contain a sample above 0.01.
                check(setWav != null && setWav.seconds > 0.3 && setWav.l.any { kotlin.math.abs(it) > 0.01f }) {
                    "set kaydı sessiz"
                }
                call("music_dj_deck", JSONObject().put("deck", 1).put("action", "pause"))
                call("music_dj_deck", JSONObject().put("deck", 2).put("action", "pause"))
            } finally {
                DjGate.override = proWas
                DjAudio.stop()
            }
            // Removes the studio, package-imported and MIDI projects.
            MusicStore.delete(sp)
            MusicStore.delete(pi.getString("id"))
            MusicStore.delete(midiPid)

            // Hatalı kullanımlar hata dönmeli.
            callTool(s, "music_edit_clip", JSONObject().put("clip", "yok"), false)
            // bpm 999 must be rejected.
            callTool(s, "music_set_tempo", JSONObject().put("bpm", 999), false)
            // Arguments containing only an unknown key must be rejected.
            callTool(s, "music_add_clip", JSONObject().put("bogus", 1), false)

            // Her music_ aracı çağrılmış olmalı.
            val all = McpServer.tools.filter { it.name.startsWith("music_") }.map { it.name }.toSet()
            // Only successful calls are recorded, so the difference lists tools that were never
            // called or only called expecting an error.
            check(called == all) { "çağrılmayan araçlar: ${all - called}" }

            // Temizlik.
            MusicStore.delete(pid); OpsHub.films.delete(film, false); OpsHub.store.delete(anim, false)
            "${called.size} araç çağrıldı ve doğrulandı"
        }
    }

    /** Beklenenin tersi dönerse test düşer — `ok=false`: hata bekleriz. */
    private fun callTool(s: McpSession, n: String, a: JSONObject = JSONObject(), ok: Boolean = true): JSONObject {
        // Builds a JSON-RPC 2.0 tools/call request with a fixed id of 1; the !! requires handle to
        // return a response.
        val r = McpServer.handle(
            JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", "tools/call")
                .put("params", JSONObject().put("name", n).put("arguments", a)), s
        )!!.getJSONObject("result")
        // getBoolean throws if isError is absent; with ok=true the result must not be an error,
        // and with ok=false it must be one.
        check(r.getBoolean("isError") != ok) { "$n: ${r.getJSONArray("content")}" }
        // Results without structuredContent become an empty object, so callers reading fields get
        // org.json exceptions rather than null.
        return r.optJSONObject("structuredContent") ?: JSONObject()
    }

    private fun callRecorded(s: McpSession, called: HashSet<String>, n: String, a: JSONObject = JSONObject()): JSONObject {
        // callTool runs first, so a failing call throws before the name is added.
        val result = callTool(s, n, a)
        called.add(n)
        return result
    }
}
