package com.dorviren.jointo

import org.json.JSONObject
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** macOS kayıt yardımcısı (jointo-rec) ile JSON satırları üzerinden konuşur. */
object RecHelper {
    /** Çalıştırılabilir yardımcı (macOS değilse null). Aranma: sistem özelliği > env >
     *  paketli compose.application.resources.dir > geliştirme build/appres yolu. */
    val file: File? by lazy {
        // Any OS other than macOS yields null, so every helper call below becomes a no-op.
        if (!AppDirs.isMac) null
        else listOfNotNull(
            System.getProperty("jointo.rechelper"),
            System.getenv("JOINTO_REC_HELPER"),
            System.getProperty("compose.application.resources.dir")?.let { "$it/jointo-rec" },
            "build/appres/macos/jointo-rec" // geliştirme
        ).firstNotNullOfOrNull { File(it).takeIf(File::isFile) }?.let { h ->
            // Yürütülebilir yapılamıyorsa kullanıcı önbelleğine kopyalayıp orada dene
            if (h.canExecute() || h.setExecutable(true)) h else runCatching {
                val dir = File(System.getProperty("user.home"), "Library/Caches/Jointo")
                dir.mkdirs()
                val c = File(dir, "jointo-rec")
                // Kopya yoksa ya da boyutu farklıysa yenile; yine yürütülemiyorsa null
                if (!c.isFile || c.length() != h.length()) h.copyTo(c, overwrite = true)
                c.setExecutable(true)
                c.takeIf { it.canExecute() }
            }.getOrNull()
        }
    }

    /**
     * Returns null when the helper is missing, fails or times out; output with no JSON line parses
     * as an empty object.
     */
    private fun run(args: Array<String>, timeoutSec: Long = 10): JSONObject? {
        val h = file ?: return null
        return runCatching {
            // Stderr is discarded, so only stdout lines are scanned for the result.
            val p = ProcessBuilder(listOf(h.absolutePath) + args).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // Stdout is read in the background while waiting, so the timeout counts from process
            // start.
            val out = CompletableFuture.supplyAsync { p.inputStream.reader().readText() }
            if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) {
                p.destroyForcibly()
                error("zaman aşımı")
            }
            val text = out.get(timeoutSec, TimeUnit.SECONDS)
            // Çıktının "{" ile başlayan son satırı sonuçtur
            JSONObject(text.trim().lines().lastOrNull { it.startsWith("{") } ?: "{}")
        }.onFailure { System.err.println("Jointo: jointo-rec ${args.firstOrNull()}: $it") }.getOrNull()
    }

    /**
     * A missing helper, a failure or an absent "granted" key all count as not granted.
     */
    fun granted(): Boolean = run(arrayOf("access"))?.optBoolean("granted") ?: false

    /**
     * Same as granted(), but with a 30 s timeout instead of 10.
     */
    fun request(): Boolean = run(arrayOf("request"), 30)?.optBoolean("granted") ?: false

    fun sources(): RecSources? {
        val o = run(arrayOf("list")) ?: return null
        val d = o.optJSONArray("displays"); val w = o.optJSONArray("windows")
        return RecSources(
            displays = (0 until (d?.length() ?: 0)).map { d!!.getJSONObject(it) }.map {
                // Missing numeric fields become 0, except scale, which defaults to 1.0.
                RecDisplay(it.optLong("id"), it.optInt("x"), it.optInt("y"), it.optInt("w"), it.optInt("h"), it.optDouble("scale", 1.0))
            },
            windows = (0 until (w?.length() ?: 0)).map { w!!.getJSONObject(it) }
                .map { RecWindow(it.optLong("id"), it.optLong("pid"), it.optString("app"), it.optString("title"), it.optInt("x"), it.optInt("y"), it.optInt("w"), it.optInt("h")) }
                // Jointo'nun kendi kayıt göstergesi penceresini listeden çıkar
                .filter { !(it.pid == ProcessHandle.current().pid() && it.title == RecIndicator.TITLE) },
            granted = o.optBoolean("granted"),
            native = true
        )
    }
}
