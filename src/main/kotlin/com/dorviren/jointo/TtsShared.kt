package com.dorviren.jointo

import org.json.JSONObject
import java.io.File

/**
 * İSTEĞE BAĞLI, SUNUCUDAN: "Bu kelime şöyle okunsun" düzeltmeleri.
 * Bu dosya HİÇ GELMEYEBİLİR — o TAMAM; o zaman boş liste döner.
 *
 * Düzeltmeler önbelleğe (data/tts/ortak.json) yazılır ve oradan okunur;
 * sunucuya ulaşılamazken önbellekteki son hal (varsa) GEÇERLİDİR.
 */
object TtsShared {

    /** Önbellek bundan eskiyse arka planda yenilenir (12 saat). */
    private val REFRESH_MS = 12L * 3_600_000L

    /** Önbellek damgası ve birleşik düzeltmeler; (yazılı, okunuş). */
    @Volatile
    private var cache: Pair<Long, List<Pair<String, String>>>? = null

    // Aynı anda yalnız bir yenileme çalışsın diye.
    @Volatile
    private var fetching = false

    private val file get() = File(AppDirs.data, "tts/ortak.json")

    /** Önbellek dosyasının değiştirilme zamanı; yoksa sıfır. */
    fun stamp(): Long = runCatching { file.takeIf { it.isFile }?.lastModified() ?: 0L }.getOrDefault(0L)

    /**
     * Birleşik düzeltme ifadeleri — (yazılı, okunuş). Dosya yoksa ya da
     * okunamazsa boş liste döner.
     */
    fun entries(): List<Pair<String, String>> {
        val f = runCatching { file }.getOrNull() ?: return emptyList()
        // With no file the stamp is zero, so the age is always past REFRESH_MS and a refresh is
        // requested on every call.
        val st = stamp()
        // Süresi geçtiyse YENİSİNİ ARKA PLANDA iste; bu KEZ eldeki önbellekle
        // yürür.
        if (System.currentTimeMillis() - st > REFRESH_MS) refreshAsync()
        // The parsed list is reused only while the file's stamp is unchanged. Any rewrite or
        // restamp causes a fresh parse.
        cache?.let { (stamp, list) -> if (stamp == st) return list }
        // Unreadable or malformed JSON is cached as an empty list under this stamp.
        val list = runCatching { parse(JSONObject(f.readText())) }.getOrDefault(emptyList())
        cache = st to list
        return list
    }

    /** Yanıt gövdesini düzeltme ifadelerine çevirir. */
    fun parse(o: JSONObject): List<Pair<String, String>> {
        val arr = o.optJSONArray("entries") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val e = arr.optJSONObject(i) ?: return@mapNotNull null
            // Missing keys read as "", so entries with a blank word or reading are dropped.
            val word = e.optString("word").trim()
            val say = e.optString("say").trim()
            if (word.isEmpty() || say.isEmpty()) null else word to say
        }
    }

    /** Arka planda bir kez dener; başarıda birleşik ifadeleri önbelleğe yazar. */
    fun refreshAsync(api: CollabApi = CollabApi.default) {
        synchronized(this) {
            if (fetching) return
            fetching = true
        }
        Thread({
            try {
                val o = api.ttsDictionary()
                file.parentFile?.mkdirs()
                // The raw response is stored as is. It is parsed on a later entries() call, when
                // the new stamp no longer matches the cache.
                file.writeText(o.toString())
            } catch (_: Exception) {
                // Başarısızlığı da damgalıyoruz: sonraki deneme ancak bir saat
                // sonra yapılır, o zamana dek önbellekteki son hal yürür.
                runCatching {
                    val f = file
                    // Backdating the stamp makes the file look 11 hours old, so the next refresh
                    // comes one hour later (12 h − 11 h). With no file there is nothing to stamp,
                    // and every call keeps retrying.
                    if (f.isFile) f.setLastModified(System.currentTimeMillis() - REFRESH_MS + 3_600_000L)
                }
            } finally {
                // Runs on success and on failure alike, so a later refresh is never blocked.
                fetching = false
            }
        }, "jointo-tts-shared").apply { isDaemon = true }.start()
    }

    /**
     * Düzeltmeyi ortak havuza gönderir; yalnız oturum açıkken.
     * Sessizce başarısız: hata yalnız stderr'e yazılır.
     */
    fun submit(word: String, say: String, api: CollabApi = CollabApi.default) {
        if (!Cloud.signedIn) return
        Thread({
            try {
                api.submitTtsCorrection(word.trim(), say.trim())
            } catch (t: kotlin.Throwable) {
                System.err.println("Jointo: okunuş önerisi gönderilemedi: $t")
            }
        }, "jointo-tts-submit").apply { isDaemon = true }.start()
    }
}
