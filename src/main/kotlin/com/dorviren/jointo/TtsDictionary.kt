package com.dorviren.jointo

import java.io.File
import java.util.Locale

/**
 * Kişisel telaffuz sözlüğü: motorun yanlış okuduğu yazılışı, doğru
 * okunuşuyla değiştirir.
 *
 * - Biçim: her satırda `YazılışKelime = Okunuş` (# ile yorum).
 * - Dosya yoksa varsayılanlar kullanılır (Loggerise→Logırays, Cargoline→Kargolayn, Jointo→Coyntu).
 * - Kullanıcı kayıtları paket sözlüğünün üstüne çıkar; aynı kelime varsa
 *   kullanıcıdaki yazar.
 *
 * Kayıtlar `tts/sozluk.txt` dosyasında tutulur.
 */
class TtsDictionary(val entries: List<Pair<String, String>>) {

    // Uzun yazılış önce (kısa, aynı yazılışı içeren bir kelimeyi bozmasın);
    // kelime sınırlı ve durum-duyarsız.
    private val rules = entries
        .sortedByDescending { it.first.length }
        .map { (word, say) ->
            Regex.escape(word).let {
                // Letters, digits and hyphen count as word characters, so "Loggerise'a" matches
                // and "Loggerises" or "x-Loggerise" does not. The word is escaped, so dots and
                // similar characters match literally.
                Regex("(?<![\\p{L}\\d-])" + it + "(?![\\p{L}\\d-])",
                    setOf(RegexOption.IGNORE_CASE))
            } to say
        }

    /** Metindeki yanlış okunan her kelimeyi doğru okunuşla değiştir. */
    fun apply(text: String): String {
        var t = text
        // Rules run one after another, so later rules also see text that earlier rules produced.
        // The lambda inserts the reading literally, so a "$" in it is not a group reference.
        rules.forEach { (re, say) -> t = t.replace(re) { say } }
        return t
    }

    fun text(): String = ("# Jointo okunuş sözlüğü: yazılış = okunuş\n" +
            "# Soldaki kelime metinde geçtiği her yerde sağdaki gibi okunur (ek alsa da: Loggerise'a → Logırays'a).\n\n" +
            entries.joinToString("\n") { "${it.first} = ${it.second}" }) + "\n"

    companion object {
        // Kullanıcı dosyası yokken kullanılan varsayılan kelimeler.
        val DEFAULTS = listOf(
            "Loggerise" to "Logırays",
            "Cargoline" to "Kargolayn",
            "Jointo" to "Coyntu",
        )

        fun parse(text: String): TtsDictionary {
            val items = text.lines().mapNotNull { raw ->
                val l = raw.substringBefore('#').trim()
                val eq = l.indexOf('=')
                // Lines with no "=" or starting with "=" are skipped. Only the first "=" splits,
                // so the reading may contain "=".
                if (eq <= 0) null
                else {
                    val word = l.substring(0, eq).trim()
                    val say = l.substring(eq + 1).trim()
                    if (word.isEmpty() || say.isEmpty()) null else word to say
                }
            }
            return TtsDictionary(items)
        }

        val file: File get() = File(AppDirs.data, "tts/sozluk.txt")

        /** Kullanıcının satırları (dosyadan); dosya yoksa varsayılanlar. */
        fun user(): TtsDictionary {
            val f = runCatching { file }.getOrNull()
            return if (f != null && f.isFile)
                // An unreadable file parses as an empty dictionary, not as the defaults.
                parse(runCatching { f.readText() }.getOrDefault(""))
            else TtsDictionary(DEFAULTS)
        }

        @Volatile private var cached: Pair<Long, TtsDictionary>? = null

        /**
         * Uygulamada uygulanan sözlük: kullanıcının satırları + paket
         * sözlüğünün kullanıcıda olmayan kelimeleri. Dosyanın ya da paketin
         * damgası değişince yeniden kurulur.
         */
        fun current(): TtsDictionary {
            val f = runCatching { file }.getOrNull()
            // If the file is missing, it counts as 0, so only the bundle stamp decides whether to
            // rebuild.
            val mtime = (f?.takeIf { it.isFile }?.lastModified() ?: 0L) * 31 +
                    TtsShared.stamp()
            cached?.let { if (it.first == mtime) return it.second }
            val user = user().entries
            val tr = Locale.forLanguageTag("tr")
            val userWords = user.map { it.first.lowercase(tr) }.toSet()
            // Öncelik: KULLANICI > PAKET.
            val merged = user +
                TtsShared.entries().filter { it.first.lowercase(tr) !in userWords }
            val d = TtsDictionary(merged)
            cached = mtime to d
            return d
        }

        fun save(d: TtsDictionary) {
            file.parentFile?.mkdirs()
            file.writeText(d.text())
            // The cache is cleared so the next read rebuilds even if the file's timestamp has not
            // changed.
            cached = null
        }

        /** Saves the user's dictionary as typed: one "written = spoken" entry per line. */
        fun saveUser(text: String) = save(parse(text))

        /** Öğret: "word"ü "say" olarak oku (varsa günceller). */
        fun teach(word: String, say: String) {
            val w = word.trim(); val s = say.trim()
            if (w.isEmpty() || s.isEmpty()) return
            val tr = Locale.forLanguageTag("tr")
            val cur = user().entries
                .filterNot { it.first.lowercase(tr) == w.lowercase(tr) } + (w to s)
            save(TtsDictionary(cur))
        }
    }
}
