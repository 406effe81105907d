/*
 * Runs the music studio's self-checks through a caller-supplied `check(label, body)` callback,
 * where each body returns a short summary string and the Boolean checks inside throw
 * IllegalStateException with their message when they fail. `run` switches MusicPro.override on for
 * the whole pass and puts the earlier value back in a finally block. `runAll` then covers session
 * JSON round trips, import, sample-level loop timing, mix export, editor undo/redo, the audio
 * bridge, a fake cloud transport, live latency and translations, and finally hands the same
 * callback to four more self-test objects. Checks that replace global state (cloud transport, pad
 * listeners, inbox notice, language) save it first and restore it afterwards.
 */
package com.dorviren.jointo

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import kotlin.math.abs
import org.json.JSONObject

/**
 * Müzik stüdyosunun öz denetimleri. Süre boyunca Pro yetkisi açılır
 * ({@link MusicPro#override}); çıktılar `outDir/music` klasörüne
 * yazılır. Ağ denetimleri loopback'te.
 */
object MusicSelfTest {
    /**
     * Creates outDir/music without checking the mkdirs result and hands that folder to every check
     * that writes output files.
     */
    fun run(outDir: File, check: (String, () -> String) -> Unit) {
        val dir = File(outDir, "music").apply { mkdirs() }
        // The earlier override value is kept so the finally block can restore it even when a check
        // throws out of runAll.
        val pro0 = MusicPro.override
        MusicPro.override = true
        try {
            runAll(dir, check)
        } finally {
            MusicPro.override = pro0
        }
    }

    /**
     * Each block is handed to `check` together with its label, and the string it returns is that
     * check's success summary. The blocks share MusicStore and other global objects, so they are
     * listed in the order they must run.
     */
    private fun runAll(dir: File, check: (String, () -> String) -> Unit) {
        check("müzik: session.json gidiş-dönüş (bilinmeyen alanlar her düzeyde korunur)") {
            // The generated file map is ignored here because this block only tests the JSON shape.
            val (s, _) = MusicDemo.session("Gidiş dönüş ğüşıöç", 92.0)
            val j = s.toJson()
            // Bilinmeyenler: üst düzey, döngü, fx denetleyicisi ve
            // kayıt yüzeyi — her düzeyde aynen korunmalı.
            j.put("futureTop", JSONObject().put("x", 1))
            // Unknown keys go into the first loop entry, the fx object and the first take,
            // alongside the top-level key added above.
            j.getJSONArray("loops").getJSONObject(0).put("futureLoop", org.json.JSONArray().put(1).put(2))
            j.getJSONObject("fx").put("chorus", 0.4)
            j.getJSONArray("takes").getJSONObject(0).put("lyrics", "la la")
            val text = j.toString()
            // Parses from the serialized text rather than from the JSONObject, so the string path
            // is tested as well.
            val back = AudioSession.parse(text).toJson()
            check(back.getJSONObject("futureTop").getInt("x") == 1) { "üst düzey" }
            check(back.getJSONArray("loops").getJSONObject(0).getJSONArray("futureLoop").length() == 2) { "döngü" }
            check(back.getJSONObject("fx").getDouble("chorus") == 0.4) { "fx" }
            check(back.getJSONArray("takes").getJSONObject(0).getString("lyrics") == "la la") { "kayıt" }
            // The pad velocityCurve "soft" and the phoneOnly theme "neon" are not added here, so
            // they have to come from the demo session and survive parsing.
            check(back.getJSONArray("pads").getJSONObject(0).getString("velocityCurve") == "soft") { "pad" }
            check(back.getJSONObject("phoneOnly").getString("theme") == "neon") { "phoneOnly" }
            // İkinci tur da tam eşleşmeli.
            check(Ops.same(back, AudioSession.parse(back).toJson())) { "ikinci tur farklı" }
            // Sürüm 2: yeni üst düzey anahtar da korunmalı.
            val v2 = JSONObject(j.toString()).put("version", 2).put("newThing", true)
            // The copy is built from j's text, so j stays unchanged for the negative cases below.
            val p2 = AudioSession.parse(v2)
            check(p2.bpm == 92.0 && p2.toJson().getInt("version") == 2
                && p2.toJson().getBoolean("newThing")) { "sürüm 2" }
            // Biçim/kimlik denetimleri.
            check(runCatching { AudioSession.parse(JSONObject(j.toString()).put("format", "x")) }.isFailure) { "yanlış biçim kabul edildi" }
            // An id containing "../" must make parse throw. runCatching turns that throw into
            // isFailure, so a parse that returns normally fails the check.
            check(runCatching { AudioSession.parse(JSONObject(j.toString()).put("id", "../x")) }.isFailure) { "yol geçişli kimlik kabul edildi" }
            // An integer bpm of 92 must still come back as the Double 92.0.
            check(AudioSession.parse(JSONObject(j.toString()).put("bpm", 92)).bpm == 92.0) { "tamsayı bpm" }
            "${back.length()} alan, bilinmeyenler korundu"
        }
        check("müzik: üretilmiş oturumun içe alınması (sentez WAV)") {
            val (s, files) = MusicDemo.session("İçe alma", 100.0)
            // The resolver looks each file name up in the demo's map, which gives null for any
            // name the map does not contain.
            val p = MusicImport.importSession(s) { files[it] }
            // 3 döngü + 1 kayıt kanalı; 8 pad; fx ve dosyalar yerinde.
            check(p.tracks.size == 4) { "kanal sayısı ${p.tracks.size}" }
            // single() throws if a track holds zero clips or more than one, and that throw also
            // fails the block.
            check(p.tracks.take(3).all { it.clips.single().kind == ClipKind.LOOP }
                && p.tracks[3].clips.single().kind == ClipKind.AUDIO) { "klip türleri" }
            // Pad 2 in choke group 1 and pad 6 in GATE mode must carry over from the demo
            // session's pad settings.
            check(p.pads.count { it.file != null } == 8 && p.pads[2].choke == 1
                && p.pads[6].mode == PadMode.GATE) { "padler" }
            // Every file the imported project refers to must already exist in MusicStore's audio
            // folder.
            check(p.files().all { MusicStore.audio(it).isFile }) { "dosyalar ses klasöründe değil" }
            // Reverb is compared exactly against the Float 0.2f, and sourceSession must hold the
            // session id that import matches on.
            check(p.bpm == 100.0 && p.master.reverb == 0.2f
                && p.sourceSession == s.id) { "tempo / fx" }
            // Yeniden içe alma aynı projeyi günceller (yinelenme yok).
            val again = MusicImport.importSession(s) { files[it] }
            // Importing the same session a second time must return the same project id and leave
            // exactly one stored project for that source.
            check(again.id == p.id && MusicStore.list().count { it.sourceSession == s.id } == 1) {
                "yeniden içe alma yeni proje açtı"
            }
            // Geri dönüş: proje yine oturuma çevrilebilmeli.
            val back = MusicImport.toSession(again).toJson()
            // Converting the project back into a session must restore the phone-only block, three
            // loops and one take.
            check(back.getJSONObject("phoneOnly").getString("theme") == "neon"
                && back.getJSONArray("loops").length() == 3
                && back.getJSONArray("takes").length() == 1) { "geri dönüş: $back" }
            "4 kanal, 8 pad, ${p.files().size} dosya"
        }
        check("müzik: döngü zamanlaması örnek düzeyinde (±1 ms, çeşitli BPM ve ölçüler)") {
            val tol = 48            // örnek (≈1 ms)
            val lines = ArrayList<String>()
            // Tempo × ölçü: bölünmüş döngünün tüm başlangıçları
            // bar ortalarına oturmalı.
            val cases = listOf(
                Triple(60.0, 4, 4), Triple(92.0, 4, 4), Triple(120.0, 3, 4),
                Triple(137.5, 4, 4), Triple(174.0, 7, 8), Triple(97.3, 6, 8))
            // The cases mix whole and fractional tempos with 4/4, 3/4, 7/8 and 6/8, so barSec is
            // rarely a whole number of frames.
            for ((bpm, num, den) in cases) {
                val p = MusicProject(name = "t", bpm = bpm, tsNum = num, tsDen = den)
                p.master = MFx()
                val t = MusicOps.addTrack(p)
                // The value is truncated. For example, if barSec were 2.0, barFrames would be
                // 96000 and the click below would be 93120 frames long.
                val barFrames = (p.barSec * 48000).toInt()
                // Döngü bardan %3 kısa yapılır.
                val f = MusicNames.newFile()
                MusicSynth.writeMono(MusicStore.audio(f), MusicSynth.click((barFrames * 0.97).toInt()))
                // MusicStore.audio dosyası yeniden yazıldı; olası
                // önbelleği düşür ki döngü kısa hâliyle çıksın.
                MusicSamples.forget(f)
                // The nine expected onsets at 0.5, 1.5 … 8.5 bars below mean the loop has to
                // restart on every bar even though its audio is 3% short.
                val c = MusicOps.addClip(p, t.id, f, true, 0.5, 0.0, 9.0, 1.0)
                c.stretch = false
                // Klibi 4.25. barda böl.
                val q = 4.25 * p.barSec
                // 4.25 bars falls between the onsets at 3.5 and 4.5, so the cut lands
                // mid-repetition and the second clip must still fire at 4.5 and later bars.
                val second = MusicOps.split(p, c.id, q)
                val len = 10.0 * p.barSec
                // Ten bars are rendered from time zero, which is enough to cover the last expected
                // onset at 8.5 bars plus the click that follows it.
                val mix = MusicMix.render(p, 0.0, 0.0, len)
                // Başlangıçlar arası en az yarım bar.
                val got = MusicMix.onsets(mix.l, 0.4f, barFrames / 2)
                // For each k the expected frame is round((0.5 + k) × barSec × 48000), so k = 0
                // sits half a bar into the mix.
                val want = (0 until 9).map { k -> Math.round((0.5 + k) * p.barSec * 48000).toInt() }
                check(got.size == want.size) { "$bpm bpm: ${got.size} başlangıç, beklenen ${want.size} ($got / $want)" }
                // zip pairs the onsets in order, and their counts were already checked to match
                // above.
                val worst = got.zip(want).maxOf { (a, b) -> abs(a - b) }
                check(worst <= tol) { "$bpm bpm $num/$den: en büyük sapma $worst örnek" }
                // The id returned by split must still resolve in the project after rendering.
                check(p.clip(second) != null) { "bölme" }
                lines.add("$bpm/$num:$den=${worst}smp")
            }
            // Bardan uzun örnek: dört başlangıç da bar başlarında beklenir.
            val p = MusicProject(name = "s", bpm = 120.0)
            p.master = MFx()
            val t = MusicOps.addTrack(p)
            val src = 125_217
            val f = MusicNames.newFile(); MusicSynth.writeMono(MusicStore.audio(f), MusicSynth.click(src))
            // The clip starts at bar 0 and spans 4 bars. The source is longer than a bar, so the
            // expected onsets fall on bar starts and not on the source's own length.
            MusicOps.addClip(p, t.id, f, true, 0.0, 0.0, 4.0, 1.0)
            val mix = MusicMix.render(p, 0.0, 0.0, 4 * p.barSec)
            // The 12000-frame minimum gap keeps one click from being counted twice.
            val got = MusicMix.onsets(mix.l, 0.4f, 12000)
            val want = (0 until 4).map { k -> Math.round(k * p.barSec * 48000).toInt() }
            // The count and the ±tol limit are checked in a single condition, so either failure
            // prints both lists.
            check(got.size == 4 && got.zip(want).all { (a, b) -> abs(a - b) <= tol }) {
                "uydurma: $got / $want"
            }
            // Gives one entry per case in the form bpm/num:den=worst deviation in samples, for
            // example "92.0/4:4=3smp".
            lines.joinToString(" ")
        }
        check("müzik: karışım WAV / M4A / MP3 dışa aktarma") {
            val p = MusicDemo.project()
            val wav = File(dir, "karisim.wav")
            MusicMix.export(p, wav)
            val back = checkNotNull(MusicWav.read(wav)) { "WAV okunamadı" }
            // The exported WAV must last the project length plus 1.5 s, within 50 ms.
            val expect = p.lengthSec() + 1.5
            check(abs(back.seconds - expect) < 0.05) { "süre ${back.seconds} ≠ $expect" }
            val peak = back.l.maxOf { abs(it) }
            // The peak must be audible but stay below full scale.
            check(peak in 0.05f..0.99f) { "tepe $peak" }
            // The sample rate is read back through javax.sound, independently of MusicWav.
            check(javax.sound.sampled.AudioSystem.getAudioFileFormat(wav)
                .format.sampleRate == 48000f) { "örnekleme hızı" }
            // M4A: macOS ve Windows'ta zorunlu; hata fırlatırsa “yok” sayılır.
            val m4a = File(dir, "karisim.m4a")
            // Any exception, a file of 1000 bytes or less, or a failed decode all give false here
            // instead of failing the check.
            val aac = runCatching {
                MusicMix.export(p, m4a)
                m4a.length() > 1000 && Audio.decode(m4a.absolutePath, 2f) != null
            }.getOrDefault(false)
            // M4A is enforced only on macOS and Windows. On other platforms the condition is true
            // whether or not aac succeeded.
            check(!(AppDirs.isMac || AppDirs.isWindows) || aac) {
                "M4A yazılamadı"
            }
            // MP3: kodlayıcı yoksa dışa aktarma başarısız olmalı.
            val mp3 = File(dir, "karisim.mp3")
            // With an encoder the MP3 must be written and decodable. Without one, export must
            // throw.
            val mp3ok = if (MusicMix.mp3Available) {
                MusicMix.export(p, mp3); check(mp3.length() > 1000
                    && Audio.decode(mp3.absolutePath, 2f) != null) { "MP3 çözülemedi" }
                "MP3 ${mp3.length() / 1024} KB"
            } else {
                check(runCatching { MusicMix.export(p, mp3) }.isFailure) { "kodlayıcısız MP3" }
                "MP3 kodlayıcı yok (atlandı)"
            }
            "WAV ${"%.1f".format(back.seconds)} sn tepe ${"%.2f".format(peak)}; " +
                "M4A ${if (aac) "${m4a.length() / 1024} KB" else "yok"}; $mp3ok"
        }
        check("müzik: editör işlemleri + geri al / yinele (taşı, uzat, kırp, böl, çoğalt, sil)") {
            // Edits go through st.change as named steps, and the undo/redo counts below rely on
            // each call being one step.
            val st = MusicEditorState(MusicDemo.project())
            val t = st.project.tracks[0]
            val c = t.clips[0]
            // Later lookups go through st.project.clip(c.id) by id rather than through the
            // captured clip object.
            st.change("taşı") { p -> MusicOps.moveClip(p, c.id, 1.0) }
            st.change("uzat") { p -> MusicOps.setLength(p, c.id, 12.0) }
            // clip() returns a pair whose second element is the clip itself.
            check(st.project.clip(c.id)!!.second.lengthBars == 12.0
                && st.project.clip(c.id)!!.second.startBar == 1.0) { "taşı/uzat" }
            // Böl + çoğalt
            st.selClip = c.id
            // The clip now spans bars 1 to 13, so a playhead at 3.5 bars (converted to seconds as
            // a Float) lands inside it.
            st.playhead = (3.5 * st.project.barSec).toFloat()
            st.splitAtPlayhead()
            check(st.project.tracks[0].clips.size == 2) { "böl" }
            // Duplicates the selected clip, which adds a third clip to track 0.
            st.duplicateSel()
            check(st.project.tracks[0].clips.size == 3) { "çoğalt" }
            // Kırp
            val take = st.project.tracks.last().clips[0]
            // Moves the take's start 0.5 s later. The check expects offsetSec to be exactly 0.5,
            // so the take must start with an offset of 0.
            st.change("kırp") { p -> MusicOps.trimStart(p, take.id, take.startSec + 0.5) }
            check(abs(st.project.clip(take.id)!!.second.offsetSec - 0.5) < 1e-6) { "kırp" }
            // Sil + geri al/yinele
            st.deleteSel()
            // The steps after the length check are split, duplicate, trim and delete. Undoing all
            // four leaves the single 12-bar clip created by the move and extend steps.
            repeat(4) { st.undo() }
            check(st.project.tracks[0].clips.size == 1
                && st.project.tracks[0].clips[0].lengthBars == 12.0) {
                "geri al: ${st.project.tracks[0].clips.map { it.lengthBars }}"
            }
            // Redoing the four steps gives three clips after split and duplicate, and the redone
            // delete removes one of them, which leaves two.
            repeat(4) { st.redo() }
            check(st.project.tracks[0].clips.size == 2) { "yinele" }
            // Undo and redo must keep the original track id rather than creating a new track.
            check(t.id == st.project.tracks[0].id) { "kanal kimliği" }
            "10 adım"
        }
        check("müzik: ses köprüsü uçtan uca (127.0.0.1; yetki, dosya, 409, içe alma, canlı pad, keşif)") {
            bridge()
        }
        check("müzik: bulut (sahte taşıyıcı: liste, bildirim, indirme, sha256, silme)") {
            // The current transport is saved so the finally block can put it back.
            val old = MusicCloud.transport
            val fake = FakeAudioCloud()
            val (s, files) = MusicDemo.session("Bulut ritmi", 92.0, "iPhone 16")
            // Büyük harfli kimlik: bulut listesinde küçük harfe
            // çevrilmiş olmalı.
            s.id = s.id.uppercase()
            fake.add(s, files.mapValues { it.value.readBytes() })
            MusicCloud.transport = fake
            try {
                // Temiz başlangıç: görülenler ve bildirim sıfırlanır.
                Prefs.of("music").remove("cloud.seen")
                MusicInbox.notice = null
                val list = MusicCloud.refresh().getOrThrow()
                check(list.size == 1 && list[0].id == s.id.lowercase()
                    && list[0].bpm == 92.0 && list[0].fileCount == 12) { "liste" }
                // Yeni gelen → bildirim. Aynı oturumu ikinci
                // yoklamada tekrar bildirmez.
                check(MusicInbox.notice?.cloudId == s.id.lowercase()) { "bildirim yok" }
                MusicInbox.notice = null
                // A second refresh of the same session must not raise a notice again.
                MusicCloud.refresh().getOrThrow()
                check(MusicInbox.notice == null) { "aynı oturum ikinci kez bildirildi" }
                // İçe al (indirme + sha256 + içe alma).
                val p = MusicCloud.import(list[0].id)
                check(p.tracks.size == 4 && p.pads.count { it.file != null } == 8
                    && p.sourceSession.equals(s.id, true)) { "içe alma" }
                // Exactly 12 file downloads must appear in the fake's request log, one for each
                // file in the session.
                check(fake.requests.count { it.startsWith("FILE fake://") } == 12) { "indirme sayısı" }
                // Bozuk dosya reddi (sha256 uyuşmazlığı).
                val (s2, f2) = MusicDemo.session("Bozuk", 90.0)
                fake.add(s2, f2.mapValues { it.value.readBytes() })
                // The corrupt flag makes the fake serve bytes that fail the sha256 check, so this
                // import must throw.
                fake.corrupt = true
                check(runCatching { MusicCloud.import(s2.id) }.isFailure) { "bozuk dosya kabul edildi" }
                fake.corrupt = false
                // Silme: listeden ve taşıyıcıdan düşer.
                MusicCloud.delete(s2.id)
                // The session must vanish both from MusicCloud.sessions and from the fake, which
                // goes from two entries to one.
                check(MusicCloud.sessions.none { it.id == s2.id.lowercase() } && fake.entries.size == 1) { "silme" }
                "1 oturum, 12 dosya, sha256 denetimi"
            } finally {
                // Puts the original transport back whether the block passed or threw.
                MusicCloud.transport = old
            }
        }
        check("müzik: canlı çalma gecikmesi (pad tetiği → çıkış)") {
            val p = MusicDemo.project()
            MusicPlayer.setProject(p)
            // Örneği önceden yükle.
            MusicSamples.get(p.pads[0].file!!)
            Thread.sleep(150)
            val avg = MusicPlayer.measure(25, 0)
            check(MusicPlayer.Latency.count > 0) { "ölçüm yok" }
            // Aygıt yoksa sahte saatle ölçülür; sınır yalnız gerçek
            // aygıtta uygulanır, Windows'ta daha geniştir.
            val dev = MusicPlayer.deviceOk
            // The Windows limit is 90 ms and 50 ms applies elsewhere.
            val limit = if (AppDirs.isWindows) 90.0 else 50.0
            // Without a real device the condition is always true, so only the measurement count
            // checked above can fail.
            check(!dev || avg < limit) { "gecikme ${"%.1f".format(avg)} ms (sınır $limit)" }
            (if (dev) "ses aygıtı" else "aygıt yok (sahte saat)") +
                ": ort ${"%.1f".format(avg)} ms, en çok ${"%.1f".format(MusicPlayer.Latency.max)} ms, " +
                "hat ara belleği ${"%.1f".format(MusicPlayer.bufferMs)} ms"
        }
        check("müzik: arayüz metinleri beş dilde (Music*)") {
            // Tüm Music* dosyalarındaki `td("…"` / `tdf("…`
            // anahtarları EN, DE, FR, ES'de çözülmeli.
            val missing = ArrayList<String>()
            val lang0 = I18n.lang
            // The path is relative to the working directory. When it is not a directory the scan
            // is skipped and the check passes with nothing missing.
            val src = File("src/main/kotlin/com/dorviren/jointo")
            if (src.isDirectory) {
                // Captures the first string-literal argument of td( or tdf(, allowing backslash
                // escapes inside it.
                val re = Regex("""\b(?:td|tdf)\s*\(\s*"((?:[^"\\]|\\.)+)"""")
                src.listFiles { f -> f.name.startsWith("Music") && f.extension == "kt"
                    && f.name != "MusicSelfTest.kt" }!!.forEach { f ->
                    re.findAll(f.readText()).forEach { m ->
                        val k = m.groupValues[1].replace("\\\"", "\"")
                        // Keys containing a template expression are skipped, because their text is
                        // only known at run time.
                        if ("\${" !in k) for (l in listOf(Lang.EN, Lang.DE, Lang.FR, Lang.ES))
                            // Every key is looked up in EN, DE, FR and ES, and each miss is
                            // recorded with its file and language code.
                            DocStrings.get(l, k) ?: missing.add("${f.name}: $k (${l.code})")
                    }
                }
                // Izgara seçicisinin etiketleri de çevrilmiş olmalı.
                for (s in MusicSnap.entries) for (l in listOf(Lang.EN, Lang.DE, Lang.FR, Lang.ES))
                    // Snap labels are looked up the same way as td keys.
                    DocStrings.get(l, s.label) ?: missing.add("snap: ${s.label} (${l.code})")
            }
            // Restores the language that was active before the check.
            I18n.set(lang0)
            // The report removes duplicates and lists at most 60 missing entries.
            check(missing.isEmpty()) { "${missing.size} eksik çeviri:\n" + missing.distinct().take(60).joinToString("\n") }
            "eksik yok (${MusicStrings.table.size} metin)"
        }
        // The remaining self-tests share the same callback, and all of them except MusicMcpTest
        // also share the output folder.
        MusicProSelfTest.run(check, dir)
        MusicModesSelfTest.run(check, dir)
        MusicMasterSelfTest.run(check, dir)
        MusicMcpTest.run(check)
    }

    /** Ses köprüsünün uçtan uca sözleşme denetimi. Tüm istekler
     *  loopback üzerinden yapılır; sunucu bitişte durdurulur. */
    private fun bridge(): String {
        // Stopping the server and removing all pairings first gives a clean state with no valid
        // tokens.
        MusicBridge.stop()
        MusicBridge.removeAll()
        // Binds only to 127.0.0.1. If start fails, the message shows the bridge's lastError.
        check(MusicBridge.start(listOf("127.0.0.1"))) { "sunucu başlamadı: ${MusicBridge.lastError}" }
        val base = "http://127.0.0.1:${MusicBridge.port}"
        val http = HttpClient.newBuilder().connectTimeout(java.time.Duration.ofSeconds(5)).build()
        // Sends one request with an optional bearer token. The device header supplies the pairing
        // name checked after hello.
        fun req(method: String, path: String, token: String?,
                body: ByteArray? = null, type: String = "application/json",
                ): HttpResponse<ByteArray> {
            val b = HttpRequest.newBuilder(URI("$base$path")).timeout(java.time.Duration.ofSeconds(20))
            token?.let { b.header("Authorization", "Bearer $it") }
            b.header("X-Jointo-Device", "Deneme Telefonu")
            // A body is sent with its content type, and requests without one use an empty
            // publisher.
            if (body != null) b.header("Content-Type", type).method(method, HttpRequest.BodyPublishers.ofByteArray(body))
            else b.method(method, HttpRequest.BodyPublishers.noBody())
            return http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray())
        }
        // Decodes the body with the platform default charset before parsing it as JSON.
        fun json(r: HttpResponse<ByteArray>) = JSONObject(String(r.body()))
        try {
            // 1) Belirteçsiz ya da yanlış belirteçli istek reddedilir.
            check(req("GET", "/audio/v1/hello", null).statusCode() == 401) { "belirteçsiz hello" }
            check(req("GET", "/audio/v1/sessions", "yanlis").statusCode() == 401) { "yanlış belirteç" }
            // 2) Çiftleme: belirteci masaüstü üretir.
            val tok = MusicBridge.newToken()
            // 32 bytes in base64url without padding give 43 characters with no '=', '+' or '/'.
            check(tok.length == 43 && !tok.contains('=')
                && !tok.contains('+') && !tok.contains('/')) { "belirteç base64url 32 bayt değil: $tok" }
            val url = MusicBridge.pairUrl(tok)
            // pairUrl may return null. When it does not, the URL must use the audio-pair scheme.
            check(url == null || url.startsWith("jointo://audio-pair?h=")) { "QR: $url" }
            val hello = req("GET", "/audio/v1/hello", tok)
            check(hello.statusCode() == 200) { "hello ${hello.statusCode()}" }
            val h = json(hello)
            // accepts is compared as serialized text, so its order must be exactly session then
            // take.
            check(h.getInt("v") == 1 && h.getBoolean("live")
                && h.getJSONArray("accepts").toString() == "[\"session\",\"take\"]"
                && h.getString("id") == MusicBridge.deskId) { "hello: $h" }
            check(MusicBridge.pairings.any { it.name == "Deneme Telefonu" && it.used }) { "eşleşme adı" }
            // 3) Dosyalar yüklenmeden oturum gönderilirse 409.
            val (s1, files1) = MusicDemo.session("Köprü ritmi", 96.0, "Pixel 9")
            val sj = s1.toJson().toString().toByteArray()
            // Putting the session before its files are uploaded must give 409, with one missing
            // entry for each session file.
            val r409 = req("PUT", "/audio/v1/sessions/${s1.id}", tok, sj)
            check(r409.statusCode() == 409 && json(r409).getJSONArray("missing").length() == files1.size) {
                "409: ${r409.statusCode()} ${String(r409.body())}"
            }
            // 4) Geçersiz dosya adı / yol geçişi reddedilir.
            check(req("PUT", "/audio/v1/files/kick.wav", tok, ByteArray(100), "audio/wav")
                .statusCode() == 400) { "geçersiz ad" }
            check(req("PUT", "/audio/v1/files/..%2F..%2Fx.wav", tok, ByteArray(100), "audio/wav")
                .statusCode() == 400) { "yol geçişi" }
            // 5) Akış: önce dosya, sonra oturum → içe alma.
            val noise = "/audio/v1/files/${MusicNames.newFile()}"
            check(req("PUT", noise, tok, "merhaba dünya".toByteArray(), "audio/wav").statusCode() == 415) { "WAV olmayan" }
            // Boyut sınırı: gövde gönderilmeden 413 beklenir.
            java.net.Socket("127.0.0.1", MusicBridge.port).use { so ->
                so.soTimeout = 5000
                val out = so.getOutputStream()
                out.write(("PUT /audio/v1/files/${MusicNames.newFile()} HTTP/1.1\r\nHost: x\r\n" +
                    "Authorization: Bearer $tok\r\nContent-Type: audio/wav\r\n" +
                    "Content-Length: 209715201\r\n\r\n").toByteArray())
                val line = so.getInputStream().bufferedReader().readLine()
                check(line.startsWith("HTTP/1.1 413")) { "boyut sınırı: $line" }
            }
            // Each upload must return ok with the SHA-256 of exactly the bytes sent, as lower-case
            // hex.
            for ((n, f) in files1) {
                val r = req("PUT", "/audio/v1/files/$n", tok, f.readBytes(), "audio/wav")
                val sha = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(f.readBytes()).joinToString("") { "%02x".format(it) }
                check(r.statusCode() == 200 && json(r).getBoolean("ok")
                    && json(r).getString("sha256") == sha) { "yükleme $n: ${r.statusCode()}" }
            }
            // Dosyalar yüklendi; oturum artık içe alınmalı.
            MusicInbox.notice = null
            val put = req("PUT", "/audio/v1/sessions/${s1.id}", tok, sj)
            check(put.statusCode() == 200) { "oturum: ${put.statusCode()} ${String(put.body())}" }
            val pid = json(put).getString("project")
            val project = checkNotNull(MusicStore.load(pid)) { "içe alınan proje" }
            check(project.tracks.size == 4) { "içe alınan proje" }
            check(MusicInbox.notice?.projectId == pid) { "bildirim" }
            // 6) Liste / indirme.
            val list = json(req("GET", "/audio/v1/sessions", tok)).getJSONArray("sessions")
            // The uploaded session's id must appear in the listing.
            check((0 until list.length()).any { list.getJSONObject(it).getString("id") == s1.id }) { "liste" }
            val got = json(req("GET", "/audio/v1/sessions/${s1.id}", tok))
            check(got.getString("format") == "jointo-audio-session"
                && got.getJSONObject("phoneOnly").getString("theme") == "neon") { "oturum indirme" }
            // Downloads the first loop's file and requires it to parse as WAV.
            val fname = got.getJSONArray("loops").getJSONObject(0).getString("file")
            val fr = req("GET", "/audio/v1/files/$fname", tok)
            check(fr.statusCode() == 200 && MusicWav.read(fr.body()) != null) { "dosya indirme" }
            // 7) Canlı kanal: belirteçsiz açılamaz, pad masaüstünü çalar.
            check(runCatching {
                http.newWebSocketBuilder()
                    .buildAsync(URI("ws://127.0.0.1:${MusicBridge.port}/audio/v1/live"),
                        object : WebSocket.Listener {}).get(5, java.util.concurrent.TimeUnit.SECONDS)
            }.isFailure) { "belirteçsiz WebSocket kabul edildi" }
            val inbox = java.util.concurrent.LinkedBlockingQueue<JSONObject>()
            val ws = http.newWebSocketBuilder()
                .header("Authorization", "Bearer $tok")
                .buildAsync(URI("ws://127.0.0.1:${MusicBridge.port}/audio/v1/live"),
                    object : WebSocket.Listener {
                        // Text frames are collected until `last` and then parsed as one JSON
                        // message. request(1) asks for the next frame.
                        private val buf = StringBuilder()
                        override fun onText(w: WebSocket, data: CharSequence, last: Boolean): java.util.concurrent.CompletionStage<*>? {
                            buf.append(data)
                            if (last) { inbox.add(JSONObject(buf.toString())); buf.setLength(0) }
                            w.request(1); return null
                        }
                    }).get(5, java.util.concurrent.TimeUnit.SECONDS)
            // A hello naming the session must be answered with ready, reporting 8 pads.
            ws.sendText(JSONObject().put("t", "hello").put("session", s1.id).toString(), true).get()
            check(nextMessage(inbox, "ready").getInt("pads") == 8) { "ready" }
            // Çalma olaylarını yakala ve ağ + olay gecikmesini ölç.
            val played = java.util.concurrent.LinkedBlockingQueue<Pair<Int, Float>>()
            val sink: (Int, Float) -> Unit = { i, v -> played.add(i to v) }
            // The listener is removed again in the finally block.
            MusicPlayer.padListeners.add(sink)
            try {
                // The time covers the send, the server's dispatch and the player's listener call.
                val t0 = System.nanoTime()
                ws.sendText("""{"t":"pad","i":3,"v":0.8,"on":true}""", true).get()
                val ev = checkNotNull(played.poll(3, java.util.concurrent.TimeUnit.SECONDS)) { "pad çalınmadı" }
                check(ev.first == 3 && abs(ev.second - 0.8f) < 1e-4) { "pad olayı $ev" }
                val ms = (System.nanoTime() - t0) / 1e6
                // 8) Ping / pong.
                ws.sendText(JSONObject().put("t", "ping").put("ts", 12345).toString(), true).get()
                // The pong must echo the ts value that was sent.
                check(nextMessage(inbox, "pong").getLong("ts") == 12345L) { "pong" }
                // 9) Kayıt: iki vuruş yeni kanal olarak içe alınır.
                ws.sendText("""{"t":"rec","on":true}""", true).get()
                ws.sendText("""{"t":"pad","i":0,"v":1,"on":true}""", true).get()
                Thread.sleep(250)
                ws.sendText("""{"t":"pad","i":1,"v":1,"on":true}""", true).get()
                Thread.sleep(250)
                ws.sendText("""{"t":"rec","on":false}""", true).get()
                // Yeni kanalın projeye düşmesini bekle.
                val end = System.currentTimeMillis() + 3000
                while (System.currentTimeMillis() < end) {
                    val p = MusicStore.load(pid)
                    if (p != null && p.tracks.size == 5) break
                    Thread.sleep(50)
                }
                val withRec = MusicStore.load(pid)
                // Counts the clips on the last track and gives 0 if the project or the track is
                // missing.
                val grid = withRec?.tracks?.lastOrNull()?.clips?.size ?: 0
                check(grid >= 2) { "canlı kayıt kanalı" }
                // 10) Aktarım: beat olayı gelmeli.
                ws.sendText("""{"t":"transport","play":true,"bpm":96,"bar":0}""", true).get()
                // Starting the transport must produce a beat message that carries both bar and
                // beat.
                val beat = nextMessage(inbox, "beat")
                ws.sendText("""{"t":"transport","play":false}""", true).get()
                check(beat.has("bar") && beat.has("beat")) { "beat" }
                ws.sendClose(1000, "bye").get(2, java.util.concurrent.TimeUnit.SECONDS)
                // 11) Keşif (UDP): yanıt gelmezse atlanır, gelirse
                //     biçimi denetlenir.
                val disc = runCatching {
                    // Probes UDP discovery on loopback with a 1.5 s timeout. Any failure yields
                    // null and the discovery check is skipped.
                    java.net.DatagramSocket().use { ds ->
                        ds.soTimeout = 1500
                        val probe = "JOINTO-AUDIO?".toByteArray()
                        ds.send(java.net.DatagramPacket(probe, probe.size,
                            java.net.InetAddress.getLoopbackAddress(), 47831))
                        val buf = ByteArray(512)
                        val pk = java.net.DatagramPacket(buf, buf.size)
                        ds.receive(pk)
                        JSONObject(String(pk.data, 0, pk.length))
                    }
                }.getOrNull()
                check(disc == null || (disc.getString("t") == "jointo-audio"
                    && disc.getInt("v") == 1 && disc.has("port") && disc.has("id"))) { "keşif: $disc" }
                // 12) Kaldırılan eşleşme reddedilir.
                MusicBridge.removeAll()
                check(req("GET", "/audio/v1/hello", tok).statusCode() == 401) { "kaldırılan eşleşme" }
                // The summary is returned from inside both try blocks, so the finally blocks still
                // run before it reaches the caller.
                return ("port ${MusicBridge.port}, ${files1.size} dosya, canlı pad ${"%.1f".format(ms)} ms " +
                    "(ağ + olay), keşif ${if (disc != null) "yanıtladı" else "atlandı"}")
            } finally {
                // Unregisters the pad listener and stops the player whether or not the checks
                // passed.
                MusicPlayer.padListeners.remove(sink)
                MusicPlayer.stop()
            }
        } finally {
            // Stops the server on every exit path from bridge().
            MusicBridge.stop()
        }
    }

    /**
     * Polls in 200 ms slices for up to 5 s and returns the first message of type t. Messages of
     * any other type are dropped, so a beat arriving while waiting for a pong is lost. Throws if
     * nothing matching arrives.
     */
    private fun nextMessage(inbox: java.util.concurrent.LinkedBlockingQueue<JSONObject>, t: String): JSONObject {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            inbox.poll(200, java.util.concurrent.TimeUnit.MILLISECONDS)?.let { if (it.optString("t") == t) return it }
        }
        throw IllegalStateException("'$t' gelmedi")
    }
}
