/*
 * Downloads font families from the Google Fonts css2 service into one directory per family and
 * checks each file against the size and SHA-256 recorded in that family's index.json. The fonts
 * are then made available to documents and to text drawing. request starts at most one running
 * download per family on a three-thread pool. The download fetches the stylesheet, keeps the
 * upright faces it asked for, and checks each file before writing it atomically. It then records
 * metadata and a licence, registers the faces with DocFonts and calls FontCatalog.bump. docKey,
 * textFace and awaitDoc start downloads for missing weights and fall back to the nearest verified
 * local weight. A separate four-thread pipeline fetches small subset preview fonts, newest request
 * first, and waits two minutes after a failure before retrying.
 */
package com.dorviren.jointo

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dorviren.jointo.gfx.Fonts
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

/**
 * Google Fonts ile ağ işi.
 *
 * Yerleşim: <FontCatalog.dir>/<slug>/<weight>.ttf + index.json (+ LICENSE.txt).
 */
object FontCatalogNet {
    /**
     * 20 shl 20 = 20 × 1,048,576 = 20,971,520 bytes; getBytes uses this as its default limit while
     * streaming a font.
     */
    const val MAX_FONT = 20L shl 20
    const val CSS = "https://fonts.googleapis.com/css2"
    const val UA = "Jointo/1.5 (desktop; +https://app.example)"
    /**
     * previewText appends this to the family name, so preview subsets also cover Turkish letters
     * and digits.
     */
    const val PREVIEW_EXTRA = "AaĞğŞşİıÇçÖöÜü 0123"

    /** Açıkken ağdan hiçbir şey indirilmez (JOINTO_OFFLINE=1 ile başlar). */
    @Volatile var offline: Boolean = System.getenv("JOINTO_OFFLINE") == "1"

    /**
     * Created on first use; the 8 s connect timeout is separate from the per-request timeout that
     * getBytes sets.
     */
    private val client: HttpClient by lazy {
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8)).followRedirects(HttpClient.Redirect.NORMAL).build()
    }

    /**
     * Daemon threads keep both download pools from holding the JVM open at exit.
     */
    private fun daemon(n: String) = ThreadFactory { r ->
        Thread(r, n).apply { isDaemon = true }
    }

    /** Aile indirmeleri için 3 iş parçacıklı havuz. */
    internal val bg: ExecutorService = Executors.newFixedThreadPool(3, daemon("jointo-gfonts"))

    /** Aktif indirmelerin ilerlemesi (0..1, hata -1). */
    val progress: SnapshotStateMap<String, Float> = mutableStateMapOf()
    /**
     * Holds one Future per family name, guarded by synchronized(jobs) in request; an unfinished
     * entry is handed back instead of starting a second download of the same family.
     */
    private val jobs = java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.Future<*>>()
    /**
     * request starts no new job for a family within 60 s of this time, and a successful download
     * removes the entry.
     */
    private val failedAt = java.util.concurrent.ConcurrentHashMap<String, Long>() // arka plan geri çekilmesi

    fun famDir(f: GFamily): File = File(FontCatalog.dir, f.slug)
    fun fileOf(f: GFamily, w: Int): File = File(famDir(f), "$w.ttf")

    /**
     * A missing or unparsable index.json gives an empty object, so callers see no files and the
     * default licence instead of an exception.
     */
    private fun index(f: GFamily): org.json.JSONObject =
        runCatching { org.json.JSONObject(File(famDir(f), "index.json").readText()) }.getOrElse { org.json.JSONObject() }

    /**
     * A weight counts as local only if its file exists and its path is already in verified, or its
     * length and SHA-256 match the index entry. A hash mismatch deletes the file, so the next
     * request downloads it again.
     */
    fun local(f: GFamily, w: Int): Boolean {
        val file = fileOf(f, w)
        if (!file.isFile) return false
        val k = file.path
        if (k in verified) return true
        val meta = index(f).optJSONObject("files")?.optJSONObject(w.toString())
        // Comparing the length first avoids reading and hashing a file whose size already
        // disagrees; a file with no index entry returns false but is kept.
        if (meta == null || meta.optLong("size") != file.length()) return false
        val ok = runCatching { sha(file.readBytes()) == meta.optString("sha256") }.getOrDefault(false)
        if (ok) verified.add(k) else runCatching { file.delete() }
        return ok
    }

    /** Yerelde doğrulanmış ağırlıklar, ailenin ağırlık sırasıyla. */
    fun localWeights(f: GFamily): List<Int> = f.weights.filter { fileOf(f, it).isFile && local(f, it) }

    /**
     * Maps each family directory back through the family name stored in index.json, drops names
     * FontCatalog does not know and families with no verified weight, and sorts the rest by name.
     */
    fun downloaded(): List<GFamily> =
        (FontCatalog.dir.listFiles { x -> x.isDirectory && File(x, "index.json").isFile } ?: emptyArray())
            .mapNotNull { d ->
                runCatching { org.json.JSONObject(File(d, "index.json").readText()).optString("family") }
                    .getOrNull()?.let { FontCatalog.byName(it) }
            }.filter { localWeights(it).isNotEmpty() }.sortedBy { it.name }

    /** Lisans kimliği (SPDX, yoksa OFL-1.1) ve varsa lisans metni. */
    fun licence(f: GFamily): Pair<String, String?> {
        val i = index(f)
        val file = File(famDir(f), "LICENSE.txt").let { if (it.isFile) it else null }
        return (i.optString("licence").ifBlank { "OFL-1.1" }) to file?.readText()
    }

    /**
     * Gives 64 lowercase hex characters, the same form download stores under sha256, so local can
     * compare the strings directly.
     */
    internal fun sha(b: ByteArray): String =
        java.security.MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /**
     * Streams the body in 32 KiB chunks and throws once the collected size passes max, so at most
     * max plus one chunk is held in memory.
     */
    internal fun getBytes(url: String, timeoutS: Long = 30, max: Long = MAX_FONT): ByteArray {
        val req = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(timeoutS))
            .header("User-Agent", UA).GET().build()
        val r = client.send(req, HttpResponse.BodyHandlers.ofInputStream())
        // The body is closed before throwing, so a non-200 response does not keep the connection
        // busy.
        if (r.statusCode() != 200) { r.body().close(); error("HTTP ${r.statusCode()}: $url") }
        return r.body().use { ins ->
            val out = java.io.ByteArrayOutputStream()
            val buf = ByteArray(32768); var n: Int
            while (ins.read(buf).also { n = it } >= 0) {
                out.write(buf, 0, n)
                // Checked after each write; with the default max of 20,971,520, a 21,000,000-byte
                // body fails on the chunk that crosses the limit.
                if (out.size() > max) error("çok büyük: $url")
            }
            out.toByteArray()
        }
    }

    /**
     * Text responses get a larger limit of 40 shl 20 = 41,943,040 bytes and are decoded as UTF-8.
     */
    internal fun getText(url: String, timeoutS: Long = 30): String =
        String(getBytes(url, timeoutS, 40L shl 20), Charsets.UTF_8)

    /**
     * URLEncoder turns a space into +, which is replaced so "A B" is sent as A%20B.
     */
    private fun enc(s: String) = java.net.URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")

    // ─── Akış ────────────────────────────────────────────────────────────────

    /** css2 yazısından (ağırlık, italik, ttf-url) üçlülerini çıkarır. Sıra korunur. */
    fun parseCss(css: String): List<Triple<Int, Boolean, String>> =
        Regex("""@font-face\s*\{([^}]*)\}""").findAll(css)
            .mapNotNull { m ->
                val b = m.groupValues[1]
                // A block with no font-weight is treated as 400.
                val w = Regex("font-weight:\\s*(\\d+)").find(b)?.groupValues?.get(1)?.toIntOrNull() ?: 400
                val italic = Regex("font-style:\\s*italic").containsMatchIn(b)
                // A block without an https url(...) is dropped entirely.
                val u = Regex("url\\((https://[^)]+)\\)").find(b)?.groupValues?.get(1) ?: return@mapNotNull null
                Triple(w, italic, u)
            }.toList()

    /**
     * Keeps only requested weights that the family offers, removes duplicates and sorts them. For
     * a family with [400, 700], a request for [700, 400, 700] gives "Name:wght@400;700".
     */
    fun cssUrl(f: GFamily, weights: List<Int>, text: String? = null): String {
        val ws = weights.let { w -> w.filter { it in f.weights } }.ifEmpty { null }?.distinct()?.sorted()
        // The weight axis is left out when no requested weight is offered. It is also left out
        // when the family offers only [400] and exactly [400] is asked for; in every other case it
        // is added.
        val fam = f.name.replace(' ', '+') + (if (ws != null && ws != listOf(400).takeIf { f.weights == listOf(400) }) ":wght@" + ws.joinToString(";") else "")
        // The css2 text parameter asks for a subset that holds only those characters.
        val t = if (text != null) "&text=" + enc(text) else ""
        return "$CSS?family=$fam$t"
    }

    /**
     * Reads the first four bytes as a big-endian integer and accepts only the three tags named in
     * the comment below; files of 12 bytes or fewer are rejected.
     */
    private fun validFont(b: ByteArray): Boolean {
        if (b.size <= 12) return false
        val m = ((b[0].toInt() and 0xff) shl 24) or ((b[1].toInt() and 0xff) shl 16) or
            ((b[2].toInt() and 0xff) shl 8) or (b[3].toInt() and 0xff)
        return m == 0x00010000 || m == 0x74727565 || m == 0x4F54544F // 1.0 / true / OTTO
    }

    /** Yerelde olmayan ağırlıkları arka planda indirmeye başlar; başlatılacak iş yoksa null döner. */
    fun request(f: GFamily, weights: List<Int> = listOf(400, 700)): java.util.concurrent.Future<*>? {
        // Requested weights are mapped to the nearest weight the family offers, then deduplicated;
        // weights already verified locally are dropped.
        val want = weights.map { f.nearest(it) }.distinct().filter { !local(f, it) }
        if (want.isEmpty()) return null
        synchronized(jobs) {
            // An unfinished job is returned before the offline and backoff checks, so callers can
            // still wait on it.
            jobs[f.name]?.let { if (!it.isDone) return it }
            if (offline) return null
            failedAt[f.name]?.let { if (System.currentTimeMillis() - it < 60_000) return null }
            // download works out the missing weights again when it runs.
            val job = bg.submit(Runnable { download(f, want) })
            jobs[f.name] = job
            return job
        }
    }

    /** Eksik ağırlıkları indirir; indirilen (ya da zaten yerel) ağırlıkları, hata olursa boş liste döndürür. */
    fun download(f: GFamily, weights: List<Int>): List<Int> {
        // download can also be called directly and synchronously; it checks local files itself.
        val want = weights.map { f.nearest(it) }.distinct().filter { !local(f, it) }
        // When everything is already local, the nearest weights are returned without any network
        // call.
        if (want.isEmpty()) return weights.map { f.nearest(it) }.distinct()
        if (offline) return emptyList()
        // A small nonzero value makes progress visible as soon as the download starts.
        setProgress(f.name, 0.02f)
        try {
            // Faces that are italic or not in want are dropped from the stylesheet result.
            val faces = parseCss(getText(cssUrl(f, want), timeoutS = 20))
                .filter { (w, italic, _) -> !italic && w in want }
            check(faces.isNotEmpty()) { "css2: yazı tipi adresi yok (${f.name})" }
            // The directory is created only after the stylesheet was fetched and parsed.
            val d = famDir(f).apply { mkdirs() }
            val idx = index(f)
            // Entries for weights downloaded earlier are kept and new ones are merged in.
            val files = idx.optJSONObject("files") ?: org.json.JSONObject()
            faces.forEachIndexed { i, (w, _, url) ->
                val b = getBytes(url, timeoutS = 40)
                check(validFont(b)) { "geçersiz yazı tipi dosyası: $url" }
                // Bozuk dosyayı diske koyma: Skia açamıyorsa hata ver.
                runCatching {
                    // The !! turns a null typeface into an exception, which runCatching catches
                    // and the next line turns into an error.
                    org.jetbrains.skia.FontMgr.default.makeFromData(org.jetbrains.skia.Data.makeFromBytes(b))!!.close()
                }.exceptionOrNull()?.let { error("Skia açamadı: ${f.name} $w") }
                // The data goes to a .tmp file first and then replaces the target file.
                AtomicFiles.replace(File(d, "$w.tmp"), fileOf(f, w), b)
                files.put(w.toString(), org.json.JSONObject()
                    .put("size", b.size).put("sha256", sha(b)).put("url", url)
                    .put("at", System.currentTimeMillis()))
                // Marking the path right after writing saves local from hashing the new file
                // again.
                verified.add(fileOf(f, w).path)
                // The +1 reserves a share for the index and licence step; for two faces, progress
                // goes 1/3 and then 2/3 before the entry is removed.
                setProgress(f.name, (i + 1f) / (faces.size + 1f))
            }
            // The stored family name is what downloaded uses to map a directory back to its
            // family.
            idx.put("family", f.name).put("category", f.cat.key).put("files", files)
            // Lisans dosyası yalnızca yoksa indirilir.
            if (!File(d, "LICENSE.txt").isFile) fetchLicence(f, d, idx)
            // index.json is written after the font files; a font file without an index entry is
            // reported as not local by local.
            AtomicFiles.replace(File(d, "index.tmp"), File(d, "index.json"),
                idx.toString(1).toByteArray(Charsets.UTF_8))
            // The new weights are registered with DocFonts before FontCatalog.bump notifies
            // listeners.
            registerDoc(f)
            setProgress(f.name, null); failedAt.remove(f.name)
            FontCatalog.bump()
            return faces.map { it.first }
        } catch (e: Exception) {
            // On any exception, files already written stay on disk; the failure time starts the 60
            // s backoff, and -1 marks the failure in progress.
            System.err.println("Jointo: ${f.name} indirilemedi: $e")
            // Geri çekilme için zaman damgası; ilerleme -1 hatayı gösterir.
            failedAt[f.name] = System.currentTimeMillis(); setProgress(f.name, -1f)
            return emptyList()
        }
    }

    /** Google Fonts indirme listesinden lisans metnini alır; başarısız olursa OFL-1.1 varsayılır. */
    private fun fetchLicence(f: GFamily, d: File, idx: org.json.JSONObject) {
        // Any failure here, including a missing manifest or files key, records OFL-1.1.
        runCatching {
            val t = getText("https://fonts.google.com/download/list?family=${enc(f.name)}", timeoutS = 20)
            // Parsing starts at the first '{', skipping whatever comes before the JSON in the
            // response.
            val json = org.json.JSONObject(t.substring(t.indexOf('{')))
            val files = json.getJSONObject("manifest").getJSONArray("files")
            for (i in 0 until files.length()) {
                val o = files.getJSONObject(i)
                val n = o.optString("filename")
                // Only the first manifest file whose name has one of these prefixes is used; the
                // loop stops after it.
                if (n.startsWith("OFL") || n.startsWith("LICENSE") || n.startsWith("UFL")) {
                    val txt = o.optString("contents")
                    AtomicFiles.replace(File(d, "LICENSE.tmp"), File(d, "LICENSE.txt"),
                        txt.toByteArray(Charsets.UTF_8))
                    // The licence id is taken from the text itself, and OFL-1.1 is the default.
                    idx.put("licence", when {
                        "Apache License" in txt -> "Apache-2.0"
                        txt.uppercase().contains("UBUNTU FONT LICENCE") -> "UFL-1.0"
                        else -> "OFL-1.1"
                    })
                    break
                }
            }
        }.onFailure { idx.put("licence", "OFL-1.1") }
    }

    /**
     * progress is Compose snapshot state, so changes go through the Swing event thread and run at
     * once when the caller is already on it.
     */
    private fun setProgress(name: String, v: Float?) {
        val r = Runnable { if (v == null) progress.remove(name) else progress[name] = v }
        if (javax.swing.SwingUtilities.isEventDispatchThread()) r.run() else javax.swing.SwingUtilities.invokeLater(r)
    }

    fun remove(f: GFamily) {
        // Removing cached paths under the directory means a later download of the same family is
        // hashed again.
        famDir(f).deleteRecursively()
        verified.removeIf { it.startsWith(famDir(f).path) }
        FontCatalog.bump()
    }

    // ─── Belge köprüleri ─────────────────────────────────────────────────────

    /** Belgeye kaydedilmiş ailelerin adları. */
    private val registered = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    /** Ailenin yerel ağırlıklarını DocFonts'a kaydeder. */
    fun registerDoc(f: GFamily) {
        // Only verified weights are registered; each face reads its bytes lazily and yields null
        // if the file has gone missing.
        val ws = localWeights(f)
        ws.forEach { w ->
            DocFonts.register(f.docFamily, w, f.name) { runCatching { fileOf(f, w).readBytes() }.getOrNull() }
        }
        // A family with no verified weight is not recorded, so docKey will try again later.
        if (ws.isNotEmpty()) registered.add(f.name)
    }

    fun registerDownloaded() {
        // Errors from listing or registering are swallowed.
        runCatching { downloaded().forEach { registerDoc(it) } }
    }

    /** Belge anahtarı ("docFamily:weight"); yerelde uygun ağırlık yoksa null. */
    fun docKey(family: String, want: Int): String? {
        // If the wanted weight is not local, downloads of it and of 400 are requested, and the
        // nearest verified weight is used for now. For want 600 with local [400, 700], the
        // distances are 200 and 100, so 700 is chosen; on a tie, the first in family order wins.
        val f = FontCatalog.resolve(family) ?: return null
        val w = f.nearest(want)
        if (!local(f, w)) { request(f, listOf(w, 400)); val near = localWeights(f).minByOrNull { kotlin.math.abs(it - want) } ?: return null
            if (!DocFonts.hasFace(f.docFamily, near)) registerDoc(f); return f.docFamily + ":" + near }
        // The family is registered again when it is new or DocFonts lacks this face, for example
        // just after a download.
        if (f.name !in registered || !DocFonts.hasFace(f.docFamily, w)) registerDoc(f)
        return f.docFamily + ":" + w
    }

    /** Metin çizimi için yazı tipi; istenen ağırlık yerelde yoksa indirme ister ve en yakın yerel ağırlığı kullanır. */
    fun textFace(id: String, bold: Boolean, weight: Int? = null): com.dorviren.jointo.gfx.Typeface? {
        // Uses the same fallback as docKey; the Fonts key includes the slug and the weight
        // actually used, so each fallback face is cached separately.
        val f = FontCatalog.resolve(id) ?: return null
        val want = weight ?: if (bold) 700 else 400
        val w = f.nearest(want)
        val use = if (local(f, w)) w
        else { request(f, listOf(w, 400)); localWeights(f).minByOrNull { kotlin.math.abs(it - want) } ?: return null }
        return Fonts.fromBytes("JointoGf_${f.slug}_$use") { runCatching { fileOf(f, use).readBytes() }.getOrNull() }
    }

    /** Belgede kullanılan gf_ ailelerini indirir ve en çok timeoutMs kadar bekler. */
    fun awaitDoc(doc: DocProject, timeoutMs: Long = 25_000) {
        // Returns at once on the event thread without requesting anything.
        if (javax.swing.SwingUtilities.isEventDispatchThread()) return // EDT asla beklemez
        val need = HashMap<GFamily, MutableSet<Int>>()
        // Only names starting with gf_ are collected, each mapped to the nearest offered weight
        // for 400 or 700.
        fun add(fam: String?, bold: Boolean) {
            if (fam?.startsWith("gf_") == true) FontCatalog.resolve(fam)?.let {
                need.getOrPut(it) { HashSet() } += it.nearest(if (bold) 700 else 400)
            }
        }
        // For text and tables, both the regular and the bold weight of each font are fetched,
        // including fonts set on rich-text runs.
        for (p in doc.pages) for (o in p.elements) when (o) {
            is DocText -> { add(o.font, false); add(o.font, true)
                for (pa in o.rich.paras) for (r in pa.runs) { add(r.style.font, r.style.bold); add(r.style.font, true) } }
            is DocTable -> { add(o.font, false); add(o.font, true) }
            else -> {}
        }
        awaitAll(need, timeoutMs)
    }
    fun awaitAll(need: Map<GFamily, Collection<Int>>, timeoutMs: Long) {
        // All families share one deadline: if the limit is 25,000 ms and the first job takes
        // 20,000 ms, the next wait gets about 5,000 ms, never less than 1.
        val end = System.currentTimeMillis() + timeoutMs
        for ((f, ws) in need) {
            // null means nothing is missing, the app is offline, or the family is in backoff, so
            // there is nothing to wait for.
            val job = request(f, ws.toList()) ?: continue
            runCatching {
                // Timeouts and download failures are ignored here; the download records its own
                // failure.
                job.get((end - System.currentTimeMillis()).coerceAtLeast(1), java.util.concurrent.TimeUnit.MILLISECONDS)
            }
        }
    }

    // ─── Önizleme indirme hattı ──────────────────────────────────────────────

    fun previewFile(f: GFamily) = File(FontCatalog.dir, "previews/${f.slug}.ttf")
    /**
     * Holds each opened typeface by family name, so a file is read and opened only once.
     */
    private val previewFaces = java.util.concurrent.ConcurrentHashMap<String, org.jetbrains.skia.Typeface>()

    /** Bir ailenin önizleme yazı tipi: yerel dosyadan ya da önizleme önbelleğinden, aile başına bir kez açılır.
     *  İkisi de yoksa önizleme kuyruğa alınır ve hemen null döner. */
    fun preview(f: GFamily): org.jetbrains.skia.Typeface? {
        previewFaces[f.name]?.let { return it }
        // The verified local weight nearest 400 is preferred; otherwise a preview file larger than
        // 100 bytes is used.
        val src = localWeights(f).minByOrNull { kotlin.math.abs(it - 400) }?.let { fileOf(f, it) }
            ?: previewFile(f).takeIf { it.isFile && it.length() > 100 }
        // If a file exists but will not open, null is returned and no download is queued.
        src?.let { s ->
            return runCatching { org.jetbrains.skia.FontMgr.default
                .makeFromData(org.jetbrains.skia.Data.makeFromBytes(s.readBytes()))!! }
                .getOrNull()?.also { previewFaces[f.name] = it }
        }
        if (offline) return null
        // After a preview failure, the family is not tried again for 120 s.
        previewFail[f.name]?.let { if (System.currentTimeMillis() - it < 120_000) return null }
        // The family is queued only if it is not already busy. Each task takes the most recently
        // queued family, so the task may handle a different family than the one that queued it.
        if (previewBusy.add(f.name)) { previewQ.addLast(f); previewPool.execute {
            val g = previewQ.pollLast() ?: return@execute
            try {
                // The preview is a subset holding only previewText, at the weight nearest 400.
                val css = getText(cssUrl(g, listOf(g.nearest(400)), previewText(g)), timeoutS = 15)
                val u = parseCss(css).firstOrNull()?.third ?: error("önizleme adresi yok")
                // Previews are limited to 2 shl 20 = 2,097,152 bytes.
                val b = getBytes(u, timeoutS = 15, max = 2L shl 20); check(validFont(b)) { "geçersiz önizleme" }
                previewFile(g).apply { parentFile.mkdirs() }.let { AtomicFiles.replace(File(it.parentFile, g.slug + ".tmp"), it, b) }
                // Only FontCatalog is notified; the typeface is opened and cached on the next
                // preview call.
                FontCatalog.bump(true)
            } catch (_: Exception) { previewFail[g.name] = System.currentTimeMillis() } finally { previewBusy.remove(g.name) }
        } }
        return null
    }

    /** Önizleme için gereken karakterler: aile adı ve örnek harfler, tekrarsız. */
    fun previewText(f: GFamily): String = (f.name + PREVIEW_EXTRA).toSet().joinToString("")

    /** Bekleyen önizleme işlerini kuyruktan atar. */
    fun clearPreviewQueue() { while (true) { val f = previewQ.pollFirst() ?: break; previewBusy.remove(f.name) } }

    /**
     * Family names that are queued or downloading; a name is removed when its task ends or the
     * queue is cleared.
     */
    private val previewBusy = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    private val previewFail = java.util.concurrent.ConcurrentHashMap<String, Long>()
    // LIFO: En son gezinilen aile önce iner.
    private val previewQ = java.util.concurrent.ConcurrentLinkedDeque<GFamily>()
    /**
     * File paths whose hash already matched index.json; local returns true for these without
     * reading the file.
     */
    private val verified = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    /**
     * Four daemon threads work on the preview queue.
     */
    private val previewPool = Executors.newFixedThreadPool(4, daemon("jointo-gfont-preview"))
}
