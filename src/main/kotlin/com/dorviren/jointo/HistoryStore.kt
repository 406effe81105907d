package com.dorviren.jointo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import com.dorviren.jointo.gfx.Bitmap
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Belgelerin yerel sürüm geçmişi. Belge içeriği her değiştiğinde sıkıştırılmış
 * bir anlık görüntü alınır; sürümler adlandırılabilir, silinebilir ya da kopya
 * olarak açılabilir. Görüntüdeki dosya yolları ayrı bir varlık deposuna kopyalanır.
 */
object History {
    // kind sabitleri
    const val PROJECT = "p"
    const val FILM = "f"

    // Tutma sınırları
    const val MAX_VERSIONS = 100
    /**
     * 200 shl 20 = 209,715,200 bytes.
     */
    const val MAX_BYTES = 200L shl 20 // 200 MB
    const val HOUR = 3_600_000L
    const val DAY = 24 * HOUR

    /** Kapalıyken yeni sürüm alınmaz. */
    @Volatile var enabled: Boolean = true

    private val lock = Any()

    // Tek iş parçacıklı, düşük öncelikli arka plan yürütücüsü.
    private val exec: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "jointo-history").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
    }

    /** Bir sürüm eklenince, değişince ya da silinince artar; izleyenler listeyi yeniden çeker. */
    val rev: MutableIntState = mutableIntStateOf(0)

    private val UPDATED_AT = Regex("\"updatedAt\":\\s*\\d+")

    private class Key(val path: String, val len: Long, val mod: Long) {
        override fun equals(other: Any?): Boolean =
            other is Key && other.path == path && other.len == len && other.mod == mod

        override fun hashCode(): Int = path.hashCode() * 31 + len.hashCode() * 7 + mod.hashCode()
    }

    // (yol, boy, değişim zamanı) → depo dosya adı; aynı dosya yeniden özetlenmesin.
    private val keyCache = HashMap<Key, String>()

    var cloudNamed: Boolean
        get() = Prefs.of("jointo").getBoolean("history.cloudNamed", false)
        set(v) { Prefs.of("jointo").put("history.cloudNamed", v) }

    private val root: File
        get() = File(AppDirs.data, "history")

    private val assetDir: File
        get() = File(root, "assets").apply { mkdirs() }

    /** Belge dizini — 'kind-id'; id dosya adına uygun hale getirilir. */
    private fun dir(kind: String, id: String): File =
        File(root, "$kind-" + Regex("[^A-Za-z0-9_-]").replace(id, "_"))

    /** Kaydı arka planda alır; hata yalnızca günlüğe yazılır. */
    fun noteAsync(kind: String, id: String, json: String) {
        // enabled is checked only when queuing. A direct call to note still records.
        if (!enabled) return
        exec.execute {
            try { note(kind, id, json) }
            catch (e: Throwable) { System.err.println("Jointo: sürüm kaydedilemedi ($id): $e") }
        }
    }

    /** Bekleyen arka plan işlerinin bitmesini bekler. */
    fun flush() { try { exec.submit {}.get() } catch (_: Throwable) {} }

    /** updatedAt alanı çıkarılmış içeriğin SHA-1 özeti. */
    private fun hashOf(json: String): String {
        // updatedAt changes on every save. It is removed before hashing so that a save which only
        // bumps it matches the last version and records nothing.
        val n = UPDATED_AT.replace(json, "")
        return MessageDigest.getInstance("SHA-1").digest(n.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Belgenin JSON metnini yeni bir sürüm olarak kaydeder. İçerik son sürümle
     * aynıysa yeni sürüm alınmaz: [name] verildiyse son sürümün adı güncellenip
     * o döner, verilmediyse null döner.
     */
    fun note(kind: String, id: String, json: String, now: Long = System.currentTimeMillis(), name: String? = null): Entry? = synchronized(lock) {
        val d = dir(kind, id); d.mkdirs()
        val all = readIndex(d).toMutableList()
        val hash = hashOf(json)
        val last = all.maxByOrNull { it.ts }
        if (last != null && last.hash == hash) {
            // Naming unchanged content names the latest version instead of adding a duplicate.
            if (name != null) { last.name = name; writeIndex(d, all); rev.intValue += 1; return last }
            return null
        }
        // Zaman damgası çakışırsa bir sonraki boş milisaniyeye kaydır.
        var ts = now
        // Each version's file name and index lookup rely on a unique ts, so a clash is moved
        // forward one millisecond at a time. For example, a second save at 1000 when 1000 and 1001
        // exist is stored as 1002.
        while (all.any { it.ts == ts }) ts += 1
        val file = "v-$ts.json.gz"
        GZIPOutputStream(File(d, file).outputStream().buffered()).use {
            it.write(json.toByteArray())
        }
        val co = JSONObject(json)
        val entry = Entry(ts, file, File(d, file).length(), hash, name, co.optString("name"), storeAssets(co))
        all += entry
        val kept = prune(all, now)
        // Tutulmayan sürümlerin dosyalarını sil.
        (all - kept.toSet()).forEach { File(d, it.file).delete() }
        writeIndex(d, kept)
        // İlk kayıttan sonra bir kez sahipsiz geçmişi temizle.
        if (!gcDone) {
            gcDone = true
            exec.execute { try { gc() } catch (_: Throwable) {} }
        }
        rev.intValue += 1
        entry
    }

    @Volatile private var gcDone = false
    /**
     * With access order and a cap of 60, the least recently used thumbnail is evicted after each
     * put beyond 60.
     */
    private val thumbs = object : LinkedHashMap<String, Bitmap>(32, .75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, Bitmap>?) = size > 60
    }

    /** Sürümün yaşına göre kademe: 0 = son bir saat, 1 = son bir gün, 2 = daha eski. */
    internal fun tier(age: Long): Int = if (age <= HOUR) 0 else if (age <= DAY) 1 else 2

    /**
     * Tutulacak sürümleri seçer: son bir saattekilerin hepsi, son bir gündekilerden
     * saatte bir, daha eskilerden günde bir sürüm kalır. Adlı sürümler ve en yenisi
     * her zaman kalır. Sınırlar aşılırsa en yeni kademedeki en eski adsız sürüm atılır.
     * Sonuç en yeniden eskiye sıralıdır.
     */
    fun prune(all: List<Entry>, now: Long, maxCount: Int = MAX_VERSIONS, maxBytes: Long = MAX_BYTES): List<Entry> {
        val newest = all.maxByOrNull { it.ts }
        val keep = mutableListOf<Entry>()
        val buckets = HashSet<String>()
        val zone = java.time.ZoneId.systemDefault()
        // Entries are walked newest first, so in each hour or day bucket the newest entry claims
        // the bucket and older ones in it are dropped.
        for (e in all.sortedByDescending { it.ts }) {
            if (e.named || e === newest) {
                keep += e; continue
            }
            val age = now - e.ts
            val key = when (tier(age)) {
                0 -> null // son 1 saat — her sürüm korunur
                // Hour buckets are whole epoch hours, not local hours. For example, ts 7_200_000
                // and 10_799_999 both fall in "h2". Day buckets below use the local date in the
                // system zone.
                1 -> "h${e.ts / HOUR}" // son 1 günde saatte bir sürüm
                else -> "d${java.time.Instant.ofEpochMilli(e.ts).atZone(zone).toLocalDate()}" // daha eskide günde bir sürüm
            }
            if (key == null || buckets.add(key)) keep += e
        }
        // The loop stops when only named entries and the newest remain. The result can therefore
        // still exceed maxCount or maxBytes.
        while (keep.size > maxCount || keep.sumOf { it.bytes } > maxBytes) {
            val v = keep
                .filter { !it.named && it !== newest }
                .minWithOrNull(compareBy<Entry> { tier(now - it.ts) }.thenBy { it.ts })
                ?: break
            keep -= v
        }
        return keep.sortedByDescending { it.ts }
    }

    // ── Varlık deposu (<sha>.<ext>) ─────────────────
    /**
     * Görüntüdeki dosya yollarını ve müziği varlık deposuna kopyalar; yol → depo
     * dosya adı eşlemesini döner. Okunamayan dosyalar atlanır.
     */
    private fun storeAssets(co: JSONObject): Map<String, String> {
        val refs = mutableMapOf<String, String>()
        // This runs on a copy with an identity callback, so it only collects paths and leaves co
        // unchanged.
        Backup.rewritePaths(JSONObject(co.toString())) { p -> refs[p] = ""; p }
        // Music starting with "res:" is not a file path, so it is not stored.
        val m = co.optString("music", "").ifEmpty { null }?.takeIf { !it.startsWith("res:") }
        if (m != null) refs[m] = ""
        val out = mutableMapOf<String, String>()
        for (p in refs.keys) {
            val f = File(p); if (!f.isFile) continue
            // Length and modification time are part of the key, so an edited file at the same path
            // is hashed again.
            val k = Key(f.absolutePath, f.length(), f.lastModified())
            var tok = keyCache[k]
            if (tok == null) {
                val sha = try {
                    val md = MessageDigest.getInstance("SHA-1")
                    f.inputStream().use { s ->
                        val buf = ByteArray(65536); var n: Int
                        while (s.read(buf).also { n = it } >= 0) md.update(buf, 0, n)
                    }
                    md.digest().joinToString("") { "%02x".format(it) }
                } catch (e: Throwable) { null }
                if (sha == null) continue
                // The name is the content hash plus the lowercased extension, so identical files
                // share one stored copy across versions and documents. A file with no extension
                // gets "bin".
                tok = sha + "." + (f.extension.lowercase().ifEmpty { "bin" })
                keyCache[k] = tok
            }
            val dst = File(assetDir, tok)
            // An existing file with this name already has the same content, so it is not copied
            // again.
            if (!dst.isFile) try { f.copyTo(dst, overwrite = true) } catch (e: Throwable) { dst.delete(); continue }
            out[p] = tok
        }
        return out
    }

    /** Varlık deposunun toplam boyu. */
    fun assetBytes(): Long = assetDir.listFiles()?.sumOf { it.length() } ?: 0L

    // ── Dizin okuma/yazma ─────────────────────────────────────
    private fun readIndex(d: File): List<Entry> = runCatching {
        // A missing or unreadable index counts as no versions.
        val a = JSONArray(File(d, "index.json").readText())
        (0 until a.length())
            .map { Entry.fromJson(a.getJSONObject(it)) }
            .filter { File(d, it.file).isFile }   // dosyası kaybolmuş girdileri ele
    }.getOrElse { emptyList() }

    private fun writeIndex(d: File, l: List<Entry>) {
        val json = JSONArray(l.sortedByDescending { it.ts }.map { it.toJson() }).toString()
        AtomicFiles.replace(File(d, "index.tmp"), File(d, "index.json"), json)
    }

    // ── Okuma ────────────────────────────────────────────────

    /** Bir belgenin sürümleri, en yeni önce. */
    fun list(kind: String, id: String): List<Entry> = synchronized(lock) {
        readIndex(dir(kind, id)).sortedByDescending { it.ts }
    }

    /** Tek bir sürümü bul (yoksa null). */
    fun find(kind: String, id: String, ts: Long): Entry? = list(kind, id).find { it.ts == ts }

    /** Sürümün kaydedildiği haliyle JSON metni. */
    fun rawJson(kind: String, id: String, e: Entry): String {
        return GZIPInputStream(File(dir(kind, id), e.file).inputStream().buffered()).use {
            it.readBytes().toString(Charsets.UTF_8)
        }
    }

    /**
     * Sürümün JSON metni; artık bulunmayan dosya yolları varlık deposundan
     * "[owner]-h-<ad>" adıyla uygulama klasörlerine geri kopyalanır.
     */
    fun restoredJson(kind: String, id: String, e: Entry, owner: String = id): String {
        fun back(p: String): String? {
            // A path that still exists is kept as is. One with no stored asset, or whose asset
            // file is gone, is left unchanged.
            if (File(p).isFile) return p
            val name = e.assets[p] ?: return null
            val src = File(assetDir, name).takeIf { it.isFile } ?: return null
            val ext = name.substringAfterLast('.')
            // Only the extension decides between the audio and images folders.
            val folder = if (setOf("m4a", "mp3", "wav", "aac", "ogg", "flac").contains(ext)) "audio" else "images"
            val dir = File(AppDirs.files, folder).apply { mkdirs() }
            // The owner plus the content-hash name makes repeated restores reuse the same copy.
            val dst = File(dir, "$owner-h-$name")
            if (!dst.isFile) src.copyTo(dst, overwrite = true)
            return dst.absolutePath
        }
        val co = JSONObject(rawJson(kind, id, e))
        Backup.rewritePaths(co) { p -> back(p) ?: p }
        // Music paths are stored for any kind but are restored only for films.
        if (kind == FILM) {
            val m = co.optString("music", "")
            if (m.isNotEmpty() && !m.startsWith("res:"))
                co.put("music", back(m) ?: m)
        }
        return co.toString()
    }

    // ── Yönet ────────────────────────────────────────────────
    /** Ad ver / adı kaldır (null ya da boş → temizle). rev'in önceki değerini döner. */
    fun rename(kind: String, id: String, ts: Long, name: String?): Int = synchronized(lock) {
        val d = dir(kind, id); val all = readIndex(d)
        // A blank name clears it. An unknown ts rewrites the index unchanged, and rev still
        // increases.
        all.find { it.ts == ts }?.name = name?.trim()?.takeIf { it.isNotBlank() }
        writeIndex(d, all); rev.intValue++
    }

    /** Bir sürümü sil (sıkıştırılmış dosya + dizin girdisi). */
    fun delete(kind: String, id: String, ts: Long) {
        synchronized(lock) {
            val d = dir(kind, id); val all = readIndex(d)
            // An unknown ts returns without bumping rev.
            val victim = all.find { it.ts == ts } ?: return
            File(d, victim.file).delete()
            writeIndex(d, all - victim); rev.intValue += 1
        }
    }

    /** Belgenin tüm geçmişini sil. rev'in önceki değerini döner. */
    fun drop(kind: String, id: String): Int = synchronized(lock) {
        (dir(kind, id)).deleteRecursively(); rev.intValue++
    }

    /**
     * Sahipsiz geçmişi temizle: belge dosyası (çöp dahil) artık bulunmayan
     * klasörleri ve hiçbir sürümün kullanmadığı varlıkları siler.
     */
    fun gc() {
        synchronized(lock) {
            val projects = File(AppDirs.files, "projects")
            val films = File(AppDirs.files, "films")
            fun isLive(kind: String, id: String): Boolean {
                val base = if (kind == PROJECT) projects else films
                return File(base, "$id.json").isFile || File(File(base, "trash"), "$id.json").isFile
            }
            val referenced = HashSet<String>()
            (root.listFiles { f -> f.isDirectory && f.name != "assets" } ?: emptyArray()).forEach { d ->
                val kind = d.name.substringBefore('-'); val id = d.name.substringAfter('-')
                if (!isLive(kind, id)) d.deleteRecursively()
                else readIndex(d).forEach { referenced += it.assets.values }
            }
            // This runs under lock, so note cannot add an asset between the index scan and the
            // delete.
            assetDir.listFiles()?.forEach { f -> if (f.name !in referenced) f.delete() }
        }
    }

    /** Bir proje sürümünü çözülmüş proje olarak döner. */
    fun projectAt(id: String, e: Entry): Project =
        Json.fromJson(JSONObject(restoredJson(PROJECT, id, e)))

    /** Sürümü yeni bir proje kopyası olarak açar; ad, sürüm adı ya da tarih/saat ile işaretlenir. */
    fun openAsCopy(store: ProjectStore, id: String, e: Entry): Project? {
        val src = projectAt(id, e)
        // Unnamed versions are labelled with their local date and time.
        val stamp = e.name ?: (homeDate(e.ts) + " " + timeOf(e.ts))
        return Backup.duplicate(
            store,
            src,
            trf("%s (%s)", src.name, stamp),
        )
    }

    fun timeOf(ts: Long): String =
        DateTimeFormatter.ofPattern("HH:mm", I18n.locale)
            .format(Instant.ofEpochMilli(ts).atZone(java.time.ZoneId.systemDefault()))

    /** Bir proje sürümünün küçük resmi; bellekte önbelleklenir. Yalnız projeler için. */
    fun thumbnail(kind: String, id: String, e: Entry, side: Int = 160): Bitmap? {
        if (kind != PROJECT) return null
        val key = "$id#${e.ts}#$side"
        // An access-ordered map changes on get, so reads also take the lock. Rendering happens
        // outside it, so two threads may render the same key, and the last put wins.
        synchronized(thumbs) { thumbs[key]?.let { return it } }
        val p = runCatching { projectAt(id, e) }.getOrNull() ?: return null
        // The longest side is scaled to side. For example, 800x400 with side 160 gives s = 0.2 and
        // a 160x80 bitmap. coerceAtLeast(1) keeps a very thin side from becoming 0.
        val s = side / maxOf(p.width, p.height).toFloat()
        val bmp = Renderer.bitmap(p, 0, (p.width * s).toInt().coerceAtLeast(1), (p.height * s).toInt().coerceAtLeast(1), RenderOpts(onion = false))
        synchronized(thumbs) { thumbs[key] = bmp }
        return bmp
    }

    /** Sürümü, kaynağını ve zamanını extra'da taşıyan yeni bir proje olarak kaydeder. */
    fun cloudCopy(store: ProjectStore, id: String, e: Entry): Project? {
        val p = projectAt(id, e)
        // An unnamed version gets an empty suffix after the dash.
        val copy = Backup.duplicate(store, p, trf("%s \u2014 %s", p.name, e.name ?: "")) ?: return null
        copy.extra = (copy.extra ?: JSONObject()).put("versionOf", id).put("versionTs", e.ts)
        store.save(copy)
        return copy
    }

    class Entry(
        val ts: Long,
        val file: String,
        val bytes: Long,
        val hash: String,
        var name: String?,          // sürüm adı (null = adsız)
        val title: String,          // görüntüdeki belgenin adı
        val assets: Map<String, String>, // yol → depo dosya adı (<sha>.<ext>)
    ) {
        /**
         * A name made only of whitespace counts as unnamed.
         */
        val named get() = !name.isNullOrBlank()
        fun toJson(): JSONObject = JSONObject()
            .put("ts", ts).put("file", file).put("bytes", bytes).put("hash", hash).put("title", title)
            .apply { if (name != null) put("name", name) }
            .apply { if (assets.isNotEmpty()) put("assets", JSONObject(assets as Map<*, *>)) }
        companion object {
            fun fromJson(o: JSONObject): Entry {
                val ts = o.getLong("ts"); val file = o.getString("file")
                val bytes = o.optLong("bytes"); val hash = o.optString("hash")
                // Blank stored names are read back as null.
                val name = o.optString("name", "").takeIf { it.isNotBlank() }
                val title = o.optString("title")
                val assets = o.optJSONObject("assets")?.let { a ->
                    a.keys().asSequence().associateWith { a.getString(it) }
                } ?: emptyMap()
                return Entry(ts, file, bytes, hash, name, title, assets)
            }
        }
    }
}
