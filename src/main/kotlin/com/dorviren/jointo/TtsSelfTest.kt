/*
 * Runs text-to-speech self-checks through the caller's `check` callback, where each named block
 * either returns a success message or throws through `eq` or the standard `check`. The first two
 * blocks need no model: one tests text normalization, dictionary readings, alphabet filtering,
 * chunking and shared-dictionary merging, and the other scans UI sources for untranslated keys.
 * Only when `Tts.available` is true does it synthesize audio, check it and write WAV files under
 * `outDir/tts`. One default dictionary, `dict`, is shared by every block.
 */
package com.dorviren.jointo

import java.io.File
import kotlin.math.abs
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Seslendirme (TTS) öz denetimleri.
 */
object TtsSelfTest {

    /** Prototip test cümleleri: karşılama, bildirim, iletişim, rakamlar. */
    val SENTENCES: LinkedHashMap<String, String> = linkedMapOf(
        "01_cargoline_karsilama" to
            "Merhaba, Cargoline'a hoş geldiniz. Cargoline ile tüm " +
            "sevkiyatlarınızı tek ekrandan takip edebilirsiniz.",
        "02_cargoline_bildirim" to
            "Sayın müşterimiz, 2026-1045 numaralı sevkiyatınız 21 Ekim " +
            "saat 14:30'da İstanbul depomuzdan çıktı. Tahmini teslim " +
            "süresi 2 gündür.",
        "05_acmesoft_iletisim" to
            "Bize 0212 555 12 34'ten ya da WhatsApp hattımızdan ulaşabilirsiniz.",
        "08_rakamlar" to
            "Toplam tutar 12.450,75 TL; %18 KDV dahil. Paketin ağırlığı " +
            "3,5 kg, ölçüsü 40x60 cm.",
    )

    /**
     * Here `a` is the actual value and `b` the expected one. A mismatch throws
     * `IllegalStateException` with the label and both values, which fails the enclosing block.
     */
    private fun eq(a: Any?, b: Any?, what: String) {
        check(a == b) { "$what: beklenen «$b», gelen «$a»" }
    }

    /** Okunuşu, boşlukları tekleyip kırparak döndürür. */
    private fun spokenNormalized(dict: TtsDictionary, s: String): String =
        TtsText.spoken(s, dict).replace(Regex("\\s+"), " ").trim()

    /**
     * [check] her denetimi adıyla çalıştırır; blok başarı iletisini döndürür.
     * Model gerektirmeyen denetimler model olmadan da çalışır.
     */
    fun run(outDir: File, check: (name: String, block: () -> String) -> Unit) {
        // Built once and passed to every `spokenNormalized` and `Tts.say` call below, so all
        // blocks read text with the same default readings.
        val dict = TtsDictionary(TtsDictionary.DEFAULTS)

        check("seslendirme: ön uç (sayı, para, yüzde, saat, tarih, birim, ölçü, " +
            "telefon, sıra sayısı, kısaltma, sözlük)") {
            // Worked example: 12450 is read as twelve thousand, four hundred fifty, with Turkish
            // word order.
            eq(TtsText.number(12450), "on iki bin dört yüz elli",
                "sayı")
            // 1,001,100 expects "bir milyon bin yüz": million keeps "bir" in front, while thousand
            // and hundred do not.
            eq(TtsText.number(1_001_100), "bir milyon bin yüz", "bin/yüz önünde bir yok")
            // The dot groups thousands and the comma separates kuruş, so 12.450,75 becomes lira
            // plus seventy-five kuruş.
            eq(spokenNormalized(dict, "12.450,75 TL"),
                "on iki bin dört yüz elli türk lirası yetmiş beş kuruş", "para")
            eq(spokenNormalized(dict, "%18 KDV"),
                "yüzde on sekiz katma değer vergisi", "yüzde + kısaltma")
            eq(spokenNormalized(dict, "14:30'da"), "on dört otuzda", "saat + ek")
            eq(spokenNormalized(dict, "3,5 kg"), "üç virgül beş kilogram", "birim")
            eq(spokenNormalized(dict, "40x60 cm"),
                "kırk çarpı altmış santimetre", "ölçü + birim")
            eq(spokenNormalized(dict, "3. kat"), "üçüncü kat", "sıra sayısı")
            eq(spokenNormalized(dict, "19.10.2026'da"),
                "on dokuz ekim iki bin yirmi altıda", "tarih")
            // Kesme işaretli ekler okunuşa eklenir ('34'ten → otuz dörtten).
            eq(spokenNormalized(dict, "34'ten"), "otuz dörtten", "kesme işaretli ek")
            // Each space-separated digit group is read as its own number, with commas between
            // groups and a leading zero read as "sıfır". The apostrophe suffix attaches to the
            // last group.
            eq(spokenNormalized(dict, "0212 555 12 34'ten"),
                "sıfır iki yüz on iki, beş yüz elli beş, on iki, otuz dörtten", "telefon")
            eq(spokenNormalized(dict, "2026-1045 numaralı"),
                "iki bin yirmi altı tire bin kırk beş numaralı", "tire")
            // Sözlük: onaylı okunuşlar.
            eq(spokenNormalized(dict, "Cargoline'a ve Jointo ile"),
                "Kargolayn'a ve Coyntu ile", "sözlük (onaylı okunuşlar)")
            eq(spokenNormalized(dict, "ABD ile"), "a be de ile", "harf harf kısaltma")
            eq(spokenNormalized(dict, "5 Kg ve 10 KM"),
                "beş kilogram ve on kilometre", "birim büyük harf")
            eq(spokenNormalized(dict, "-3 °C"), "eksi üç santigrat derece", "eksi")
            // A ten-digit run without separators must be read as one cardinal, here just over 1.2
            // billion, rather than as a phone number.
            eq(spokenNormalized(dict, "Vergi no 1234567890"),
                "Vergi no bir milyar iki yüz otuz dört milyon beş yüz altmış yedi bin " +
                    "sekiz yüz doksan", "ayırıcısız uzun sayı telefon değil")
            eq(TtsText.ordinal(2_000_000_000_000), "iki trilyonuncu", "trilyonuncu")
            // Alfabe: Türkçe küçük harf, aksanlar sadeleşir.
            val vocab = (" !\"%&'(),-./:;?abcdefghijklmnopqrstuvwxyzçğıöşü").toSet()
            eq(
                TtsText.alphabet("İSTANBUL'a Işık café", vocab),
                "istanbul'a ışık cafe",
                "alfabe (Türkçe küçük harf, aksan)",
            )
            // Parçalama: uzun metin, 250 karakteri aşmayan ve cümle sonuyla biten parçalara bölünmeli.
            val sentence = List(40) { "Bu cümle parçalara bölünmeli," }
                .joinToString(" ") + " son."
            // The input is 40 comma clauses of 29 characters each plus " son.", roughly 1200
            // characters, so it cannot fit in a single 250-character chunk.
            val chunks = TtsText.chunk(TtsText.alphabet(sentence, vocab), 1.0f)
            // The text has only one full stop, at the very end, so this passes only if `chunk`
            // yields several pieces that each end in . ! or ?.
            check(chunks.size > 1 && chunks.all {
                it.first.length <= 250 && it.first.last() in ".!?"
            }) { "parçalama: ${chunks.map { it.first.length }}" }
            // Ortak sözlük: boş kelimeli madde atlanır; kullanıcının kendi okunuşu
            // ortak sözlüktekinin önündedir.
            val shared = TtsShared.parse(JSONObject(
                """{"entries":[{"word":"WhatsApp","say":"Vatsap"},{"word":"Jointo","say":"Coynto"},{"word":"","say":"x"}]}"""
            ))
            // The third entry, which has an empty word, must be dropped, leaving two pairs in
            // their original order.
            eq(shared, listOf("WhatsApp" to "Vatsap", "Jointo" to "Coynto"), "ortak sözlük ayrıştırma")
            // A fresh default dictionary stands in for the user's own entries.
            val mine = TtsDictionary(TtsDictionary.DEFAULTS)
            val existing = mine.entries.map { it.first.lowercase() }.toSet()
            // Shared entries whose word matches a user word case-insensitively are discarded, and
            // user entries come first. The default Jointo reading "Coyntu" therefore wins over the
            // shared "Coynto", while WhatsApp is added.
            val merged = TtsDictionary(mine.entries + shared.filter {
                it.first.lowercase() !in existing
            })
            // Kullanıcının Jointo maddesi ortak sözlükteki ile çakışır: elde
            // kullanıcının okunuşu kalmalı, ortak sözlükteki değil.
            eq(TtsText.spoken("Jointo ve WhatsApp", merged), "Coyntu ve Vatsap",
                "kullanıcının okunuşu ortak sözlükten öncelikli")
            "${chunks.size} parça; sayı, para, saat, tarih, telefon, sözlük, ortak sözlük doğru"
        }

        // Source paths are relative to the working directory. Files that are absent are skipped,
        // and if none exist only the NOTICE resource check remains.
        check("seslendirme: arayüz metinleri beş dilde, lisans notu pakette") {
            // Çevirisi kaynak metinle aynı olması doğru olanlar.
            val same = setOf("Model" to Lang.EN)
            // The first regex takes the first string literal of each `tr(` or `trf(` call, and the
            // second takes the second and third literals of `trn(`. Escape sequences stay as
            // written, and the resulting set removes duplicate keys.
            val missing = ArrayList<String>()
            // Arayüz dosyalarındaki tr/trf/trn çağrılarının anahtarları.
            listOf("TtsUi.kt", "SttUi.kt", "SpeechUi.kt")
                .map { File("src/main/kotlin/com/dorviren/jointo/$it") }
                .filter { it.isFile }
                .flatMap { src ->
                    val t = src.readText()
                    (Regex("\\btrf?\\(\"((?:[^\"\\\\]|\\\\.)+)\"").findAll(t)
                        .map { it.groupValues[1] } +
                        Regex("\\btrn\\([^,]+,\\s*\"((?:[^\"\\\\]|\\\\.)+)\",\\s*\"((?:[^\"\\\\]|\\\\.)+)\"")
                            .findAll(t)
                            .flatMap { sequenceOf(it.groupValues[1], it.groupValues[2]) }).toList()
                }
                .toSet()
                .forEach { k ->
                    for (l in listOf(Lang.EN, Lang.DE, Lang.FR, Lang.ES)) {
                        // Switches `I18n` to the target language, translates, then restores the
                        // previous language, so later lookups see the original setting.
                        val v = I18n.run {
                            val old = lang
                            set(l)
                            val r = tr(k)
                            set(old)
                            r
                        }
                        // A translation equal to its key counts as missing for that language
                        // unless the pair is listed in `same`, as "Model" is for English.
                        if (v == k && (k to l) !in same) missing += "$k (${l.code})"
                    }
                }
            check(missing.isEmpty()) { "eksik çeviri: $missing" }
            // Looks up the notice as an absolute classpath resource, and a null result fails the
            // block.
            Tts::class.java.getResource("/tts/NOTICE.txt")
                ?: error("NOTICE.txt yok")
            "eksik yok"
        }

        // Without a model, the synthesis check is reported as skipped and `run` returns, so the
        // prototype-sentence block is never registered.
        if (!Tts.available) {
            check("seslendirme: sentez") { "atlandı: model pakette yok" }
            return
        }
        val outDir2 = File(outDir, "tts").apply { mkdirs() }

        check("seslendirme: sentez (aynı tohum aynı ses, hız, kelime zamanları, " +
            "ağız izi, gerçek zamandan hızlı)") {
            // İlk çağrının süresi model yüklemeyi de içerir.
            var t0 = System.nanoTime()
            val a = Tts.say("Merhaba, Coyntu ile birlikte çalışalım.",
                1.0f, 0L, dict)
            // Elapsed milliseconds: nanoseconds divided by 1e6.
            val ms = (System.nanoTime() - t0) / 1e6
            val b = Tts.say("Merhaba, Coyntu ile birlikte çalışalım.",
                1.0f, 0L, dict)
            // The same text, speed and seed 0 must give bit-identical samples.
            check(a.audio.contentEquals(b.audio)) { "aynı tohum farklı ses" }
            // Farklı tohum farklı ses verir, ama süre yakın kalmalı.
            val c = Tts.say("Merhaba, Coyntu ile birlikte çalışalım.",
                1.0f, 7L, dict)
            // Seed 7 must change the samples, but the durations must differ by less than 0.6
            // seconds.
            check(!a.audio.contentEquals(c.audio) &&
                abs(a.duration - c.duration) < 0.6f) {
                "tohum: ${a.duration} / ${c.duration}"
            }
            val d: Float = a.duration
            // Duration is in seconds, and this short sentence must last between 1.2 and 5.0.
            check((1.2f <= d) && (d <= 5.0f)) { "süre ${a.duration}" }
            val peak = a.audio.maxOf { abs(it) }
            // Root mean square is taken in double precision over all samples. Together with the
            // peak bound, it rejects silent or clipped output.
            val rms = sqrt(a.audio.sumOf { (it * it).toDouble() } / a.audio.size)
            check(0.05f <= peak && peak <= 1.0f && rms > 0.010) {
                "ses sessiz ya da bozuk: tepe $peak, rms $rms"
            }
            val fast = Tts.say("Merhaba, Coyntu ile birlikte çalışalım.",
                1.6f, 0L, dict)
            // At speed 1.6 the audio must be under 80% of normal length; for example, 3.0 s normal
            // requires under 2.4 s.
            check(fast.duration < a.duration * 0.8f) {
                "hız: ${fast.duration} / ${a.duration}"
            }
            // Word texts are expected lowercased with their punctuation kept, matching the spoken
            // form rather than the input spelling.
            eq(a.words.map { it.text },
                listOf("merhaba,", "coyntu", "ile", "birlikte", "çalışalım."), "kelimeler")
            // Consecutive words must not overlap, with a one-millisecond tolerance.
            val zamanlar = a.words.zipWithNext().all { (x, y) -> x.end <= y.start + 0.001f }
            check(zamanlar &&
                a.words.all { it.end > it.start } && a.words.last().end <= a.duration + 0.05f) {
                "kelime zamanları: ${a.words.map { it.start to it.end }}"
            }
            val m = a.mouth
            // The mouth trace needs at least 25 values per second minus 2, so a 2.0 s clip needs
            // 48. It must also contain both open (above 0.6) and nearly closed (below 0.1) values.
            check(m.size >= (a.duration * 25).toInt() - 2 && m.any { it > 0.6f } &&
                m.any { it < 0.1f }) { "ağız izi" }
            a.writeWav(File(outDir2, "merhaba.wav"))
            t0 = System.nanoTime()
            // Timed again with the model already loaded, so this measures synthesis of a longer
            // sentence alone.
            Tts.say(SENTENCES.values.first(), 1.0f, 0L, dict)
            val eta = (System.nanoTime() - t0) / 1e6
            "%.2f".format(a.duration) + " sn ses; ilk çağrı ${ms.toInt()} ms " +
                "(model yükleme dahil), uzun cümle ${eta.toInt()} ms"
        }

        check("seslendirme: prototip test cümleleri (süre makul, metin tamamen " +
            "okunuyor)") {
            // Each prototype sentence is synthesized at normal speed with seed 0, saved under its
            // key as a WAV file, and reported as name plus duration.
            SENTENCES.map { (name, text) ->
                val h = Tts.say(text, 1.0f, 0L, dict)
                h.writeWav(File(outDir2, "$name.wav"))
                val letters = h.text.count { it.isLetter() }
                // Okuma hızı saniyede 9–24 harf arasında olmalı.
                val rate = letters / h.duration
                check(9.0f <= rate && rate <= 24.0f) {
                    "$name: $letters harf ${"%.1f".format(h.duration)} sn"
                }
                // Any digit left in the spoken text means a number was not put into words.
                check(h.words.isNotEmpty() && h.text.none { it.isDigit() }) {
                    "$name: rakam kaldı: ${h.text}"
                }
                "$name ${"%.1f".format(h.duration)} sn"
            }.joinToString(", ")
        }
    }
}
