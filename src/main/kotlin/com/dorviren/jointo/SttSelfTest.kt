package com.dorviren.jointo

import java.io.File
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Speech-to-text self-checks for the parts that run without a model: reading the recogniser's
 * JSON into words with timings, caption grouping, SRT text, 16 kHz mono resampling, the prompt
 * and the input checks of [Stt.transcribe].
 */
object SttSelfTest {

    private fun eq(a: Any?, b: Any?, what: String) {
        check(a == b) { "$what: beklenen «$b», gelen «$a»" }
    }

    /** One recogniser token: [text] with offsets in milliseconds. */
    private fun tok(text: String, from: Long, to: Long) =
        JSONObject().put("text", text).put("offsets", JSONObject().put("from", from).put("to", to))

    /** Positive-going zero crossings per second of [x] at [rate]: the pitch of a plain sine. */
    private fun pitch(x: ShortArray, rate: Int): Float {
        var n = 0
        for (i in 1 until x.size) if (x[i - 1] < 0 && x[i] >= 0) n++
        return n * rate / x.size.toFloat()
    }

    /**
     * [check] runs each case by name; a block returns its summary and fails by throwing.
     */
    fun run(outDir: File, check: (name: String, block: () -> String) -> Unit) {

        check("ses → yazı: sözcük zamanları (alt token birleştirme, özel token, ms → sn)") {
            val o = JSONObject().put("transcription", JSONArray()
                .put(JSONObject().put("text", " Merhaba dünya.").put("tokens", JSONArray()
                    .put(tok("[_BEG_]", 0, 0))
                    .put(tok(" Mer", 100, 300))
                    .put(tok("haba", 300, 600))
                    .put(tok(" dünya", 700, 1100))
                    .put(tok(".", 1100, 1200))
                    .put(tok("<|endoftext|>", 1200, 1200))))
                .put(JSONObject().put("text", " İkinci").put("tokens", JSONArray()
                    .put(tok("İkinci", 2500, 3000)))))
            val r = Stt.parse(o)
            eq(r.text, "Merhaba dünya. İkinci", "metin")
            eq(r.words.map { it.text }, listOf("Merhaba", "dünya.", "İkinci"), "sözcükler")
            eq(r.words.map { it.start to it.end }, listOf(0.1f to 0.6f, 0.7f to 1.2f, 2.5f to 3.0f), "zamanlar")
            eq(Stt.parse(JSONObject()).words.size, 0, "boş çıktı")
            "${r.words.size} sözcük, zamanlar saniye cinsinden, özel token'lar atlandı"
        }

        check("ses → yazı: altyazı parçaları ve SRT") {
            fun w(t: String, s: Float) = Stt.Word(t, s, s + 0.3f)
            // Sentence end after more than 15 characters closes a caption; a pause over 0.5 s opens one.
            val words = listOf(
                w("Bugün", 0.0f), w("hava", 0.4f), w("çok", 0.8f), w("güzel.", 1.2f),
                w("Sonra", 3.0f), w("görüşürüz", 3.4f),
            )
            val caps = Stt.captions(words)
            eq(caps.map { it.text }, listOf("Bugün hava çok güzel.", "Sonra görüşürüz"), "parçalar")
            eq(caps.map { it.start to it.end }, listOf(0.0f to 1.5f, 3.0f to 3.7f), "parça zamanları")
            // A caption longer than the line length breaks at the space nearest the middle.
            val long = "bir iki üç dört beş altı yedi sekiz dokuz on".split(' ').mapIndexed { i, t -> w(t, i * 0.35f) }
            val two = Stt.captions(long, maxLen = 84, lineLen = 20)
            check(two.size == 1 && two[0].text.lines().size == 2 && two[0].text.lines().all { it.length <= 25 }) {
                "satır bölme: ${two.map { it.text }}"
            }
            // Over maxLen the group splits after the last comma.
            val comma = listOf(w("birinci,", 0f), w("ikinci", 0.3f), w("üçüncü", 0.6f))
            eq(Stt.captions(comma, maxLen = 18).map { it.text }, listOf("birinci,", "ikinci üçüncü"), "virgülden bölme")

            val srt = Stt.srt(listOf(Stt.Caption("Merhaba", 3725.5f, 3727.25f), Stt.Caption("iki\nsatır", 0f, 1f)))
            eq(srt, "1\n01:02:05,500 --> 01:02:07,250\nMerhaba\n\n2\n00:00:00,000 --> 00:00:01,000\niki\nsatır\n", "SRT")
            File(outDir, "stt").mkdirs()
            File(outDir, "stt/selftest.srt").writeText(Stt.srt(caps))
            "${caps.size} parça, satır ve virgül bölme, SRT zaman biçimi doğru"
        }

        check("ses → yazı: 16 kHz mono yeniden örnekleme (perde korunur)") {
            // One second of 441 Hz at 12000, the same on both channels of a 44.1 kHz stereo
            // signal: a downmix that sums without averaging doubles the peak and is caught.
            val rate = 44_100
            val st = ShortArray(rate * 2)
            for (i in 0 until rate) {
                val v = (12000 * sin(2 * PI * 441 * i / rate)).toInt().toShort()
                st[2 * i] = v; st[2 * i + 1] = v
            }
            val m = Stt.mono16k(Audio.Pcm(st, rate, 2))
            eq(m.rate, 16_000, "örnekleme hızı"); eq(m.ch, 1, "kanal")
            check(abs(m.data.size - 16_000) <= 1) { "örnek sayısı ${m.data.size}" }
            val f = pitch(m.data, 16_000)
            check(abs(f - 441f) < 5f) { "perde $f Hz (beklenen 441)" }
            val peak = m.data.maxOf { abs(it.toInt()) }
            check(peak in 11000..12500) { "tepe $peak (beklenen ~12000)" }
            "1 sn 44,1 kHz stereo → ${m.data.size} örnek 16 kHz mono, perde %.1f Hz, tepe %d".format(f, peak)
        }

        check("ses → yazı: istem ve giriş denetimleri (model olmadan)") {
            eq(Stt.prompt(TtsDictionary(emptyList())), null, "adsız istem")
            val p = Stt.prompt(TtsDictionary(listOf("Jointo" to "Coyntu", "Cargoline" to "Kargolayn", "Jointo" to "x")))
                ?: error("istem yok")
            check(p.contains("Jointo, Cargoline.") && p.indexOf("Jointo") == p.lastIndexOf("Jointo")) { "istem: $p" }
            // Unreadable media gives no WAV and leaves no file behind.
            val junk = File(outDir, "stt/bozuk.m4a").apply { parentFile.mkdirs(); writeBytes(ByteArray(512) { 0x5A }) }
            val wav = File(outDir, "stt/bozuk.wav")
            val geo = runCatching { Stt.writeMono16k(junk, wav, 10f) }.getOrNull()
            check(geo == null && !wav.exists()) { "okunamayan ses WAV üretti: $geo" }
            // Without an installed model, transcribing is refused before any file is touched.
            val missing = Stt.Model.entries.firstOrNull { !it.installed }
            val refused = if (missing != null) {
                val r = runCatching { Stt.transcribe(junk, missing, null) }
                check(r.isFailure) { "indirilmemiş modelle yazıya dökme kabul edildi" }
                "indirilmemiş ${missing.name} reddedildi (${r.exceptionOrNull()?.message})"
            } else "tüm modeller kurulu, model denetimi atlandı"
            "istem ${p.length} karakter; bozuk ses → WAV yok; $refused"
        }
    }
}
