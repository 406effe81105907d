/*
 * Keeps a list of audio-file entries in memory and mirrors it to a JSON cache file, so tempo and
 * key results survive restarts. scan walks a folder and reuses entries whose size and modification
 * time are unchanged. analyzeMissing and analyze fill in analysis for each entry, and remember and
 * cached let loaded tracks write to and read from the same list. Changes bump rev so readers can
 * notice them, and scan, remember and analyzeMissing also persist through save. search and
 * compatible only read the list, filtering and ordering it for display.
 */
package com.dorviren.jointo

import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Karmadaki ŞARKILAR — klasör taranır, isim/tempo/ton dizine alınır, analiz
 * gerektiğinde çıkarılır. Diske yazılır: uygulama yeniden açılınca tekrar
 * analiz etmez.
 */
class DjLibrary(val cacheFile: File) {

    /**
     * size and mtime act as a fingerprint that scan and cached compare against the file on disk.
     * seconds, info and failed are filled in later and are volatile, so writes made during
     * analysis are visible to other threads reading the list.
     */
    class Entry(
        val path: String,
        val title: String,
        val artist: String,
        val size: Long,
        val mtime: Long,
        @Volatile var seconds: Double = 0.0,
        @Volatile var info: DjAnalysis.Info? = null,
        val added: Long = System.currentTimeMillis(),
        @Volatile var failed: Boolean = false,
    ) {
        val ext: String get() = File(path).extension.lowercase()
        /**
         * A bpm of 0.0 and a key of -1 mean "not analyzed", and search and sorting treat them as
         * missing.
         */
        val bpm: Double get() = info?.bpm ?: 0.0
        val key: Int get() = info?.key ?: -1

        /**
         * info is written only when present, so Entry.of restores null for unanalyzed entries.
         */
        fun toJson() = JSONObject().put("path", path).put("title", title).put("artist", artist)
            .put("size", size).put("mtime", mtime).put("seconds", seconds).put("added", added)
            .put("failed", failed)
            .also { j -> info?.let { i -> j.put("info", i.toJson()) } }

        companion object {
            /**
             * Only path is required. A missing "added" takes the load time, and missing numbers
             * become 0.
             */
            fun of(j: JSONObject) = Entry(
                path = j.getString("path"),
                title = j.optString("title"),
                artist = j.optString("artist"),
                size = j.optLong("size"),
                mtime = j.optLong("mtime"),
                seconds = j.optDouble("seconds", 0.0),
                info = j.optJSONObject("info")?.let { DjAnalysis.Info.of(it) },
                added = j.optLong("added", System.currentTimeMillis()),
                failed = j.optBoolean("failed", false),
            )
        }
    }

    /**
     * The list is replaced as a whole rather than mutated, so a reader iterating an older list
     * never sees it change.
     */
    @Volatile var entries: List<Entry> = emptyList()
        private set
    @Volatile var scanning = false
        private set
    @Volatile var analyzed = 0        // arka plan ilerleme (sayaç)
        private set
    @Volatile var toAnalyze = 0
        private set
    @Volatile var rev = 0             // her değişiklikte artar
        private set

    var folder: File
        get() {
            // The stored folder is used only while it is still a directory; otherwise every read
            // falls back to defaultFolder.
            Prefs.of("jointo").getString("dj.folder", null)
                ?.let(::File)?.takeIf { it.isDirectory }?.let { return it }
            return defaultFolder()
        }
        set(v) { Prefs.of("jointo").put("dj.folder", v.absolutePath) }

    private fun defaultFolder(): File {
        val home = File(System.getProperty("user.home"))
        // Music is tried first, then Müzik, then the home directory itself. first throws
        // NoSuchElementException if none of them is a directory.
        return listOf(File(home, "Music"), File(home, "Müzik"), home).first { it.isDirectory }
    }

    init { load() }

    private fun load() {
        // Any read or parse failure, including a missing cache file, yields an empty library
        // instead of an exception.
        entries = try {
            val a = JSONObject(cacheFile.readText()).getJSONArray("tracks")
            (0 until a.length()).map { Entry.of(a.getJSONObject(it)) }
        } catch (_: Throwable) { emptyList() }
    }

    @Synchronized
    fun save() {
        try {
            cacheFile.parentFile?.mkdirs()
            // Writing the JSON to a .tmp file first leaves the previous cache intact if writing
            // stops partway.
            val tmp = File(cacheFile.parentFile, cacheFile.name + ".tmp")
            tmp.writeText(JSONObject().put("version", 1)
                .put("tracks", JSONArray(entries.map { it.toJson() })).toString())
            // If the rename fails, the old cache is deleted and the rename retried. All errors are
            // swallowed, so a failed save only loses persistence.
            if (!tmp.renameTo(cacheFile)) { cacheFile.delete(); tmp.renameTo(cacheFile) }
        } catch (_: Throwable) {}
    }

    /** Klasörü tarar — yalnız isim/boyut/tarih (hızlı). Analiz yok. */
    fun scan(dir: File = folder, max: Int = 20000): Int {
        scanning = true
        try {
            val known = entries.associateBy { it.path }
            val found = ArrayList<Entry>()
            // onEnter skips directories whose names start with a dot, including dir itself.
            // take(max) counts only files that pass the extension filter.
            dir.walkTopDown().onEnter { !it.name.startsWith(".") }
                .filter { it.isFile && it.extension.lowercase() in EXTS }
                .take(max).forEach { f ->
                    val old = known[f.absolutePath]
                    // A file that keeps its size but gets a new mtime is treated as new and loses
                    // its stored analysis.
                    if (old != null && old.size == f.length() && old.mtime == f.lastModified()) {
                        found.add(old); return@forEach   // değişmemiş: analizini koru
                    }
                    val (artist, title) = DjTrack.names(f.absolutePath)
                    found.add(Entry(f.absolutePath, title, artist, f.length(), f.lastModified()))
                }
            // bu klasördekiler güncellendi; DİĞER yerlerdekiler dokunulmadan kalsın
            val seen = found.mapTo(HashSet()) { it.path }
            // Entries outside dir survive if their files still exist. Entries under dir that were
            // not found this time, whether deleted or beyond max, are dropped.
            val others = entries.filter { it.path !in seen && !File(it.path).startsWith(dir.absoluteFile)
                && File(it.path).isFile }
            entries = others + found
            rev++; save()
            // Returns only the number of files found under dir, not the library size.
            return found.size
        } finally { scanning = false }
    }

    /** Kitaplıktakilerden ANALİZSİZ olanları analiz eder. */
    fun analyzeMissing(onEach: ((Entry) -> Unit)? = null) {
        // Failed entries are excluded, so a file that could not be decoded is not retried on every
        // call.
        val todo = entries.filter { it.info == null && !it.failed }
        toAnalyze = todo.size; analyzed = 0
        todo.forEachIndexed { i, e ->
            analyze(e)
            analyzed = i + 1; rev++
            onEach?.invoke(e)
            // Saves after the 5th, 10th, 15th track and so on, so an interruption loses at most
            // four results; the final save covers the rest.
            if (i % 5 == 4) save()
        }
        save()
    }

    fun analyze(e: Entry): Entry {
        // On a decode failure, the entry is only marked failed and returned without info.
        val pcm = Audio.decode(e.path, 600f) ?: run { e.failed = true; return e }
        val st = DjTrack.toStereo(pcm)
        // Divides by 2 for two interleaved channels, then by DJ_SR; 4 × DJ_SR values give 2.0
        // seconds.
        e.seconds = st.size / 2.0 / DJ_SR
        e.info = DjAnalysis.analyze(st)
        rev++
        return e
    }

    /** Bir şarkıyı analiziyle birlikte kitaplığa kaydeder. */
    fun remember(t: DjTrack) {
        // An empty path cannot be matched or measured, so it is ignored.
        if (t.path.isEmpty()) return
        val f = File(t.path)
        // A known path updates its existing entry in place; otherwise a new entry is appended via
        // a fresh list.
        val e = entries.firstOrNull { it.path == t.path } ?: Entry(
            t.path, t.title, t.artist, f.length(), f.lastModified()).also { entries = entries + it }
        e.info = t.info; e.seconds = t.seconds
        rev++; save()
    }

    /** Dosya değişmemişse kayıtlı analizi döndürür. */
    fun cached(path: String): DjAnalysis.Info? {
        val f = File(path)
        // Returns null when the path is unknown or the file changed since it was recorded.
        return entries.firstOrNull { it.path == path && it.size == f.length()
            && it.mtime == f.lastModified() }?.info
    }

    enum class Sort(val label: String) {
        TITLE("Ad"), ARTIST("Sanatçı"), BPM("BPM"), KEY("Ton"), TIME("Süre"), FORMAT("Biçim")
    }

    /** Arama: ad + sanatçı + tam ton adı + Camelot + BPM + biçim. */
    fun search(q: String, sort: Sort = Sort.TITLE, desc: Boolean = false,
               list: List<Entry> = entries): List<Entry> {
        // An empty or blank query leaves no words, so the whole list is returned, only sorted.
        val words = fold(q).split(' ').filter { it.isNotBlank() }
        val hit = if (words.isEmpty()) list else list.filter { e ->
            val hay = fold(buildString {
                append(e.title); append(' '); append(e.artist); append(' ')
                append(DjAnalysis.keyName(e.key)); append(' ')
                append(DjAnalysis.camelot(e.key)); append(' ')
                if (e.bpm > 0.0) append("%.0f".format(Locale.ROOT, e.bpm)); append(' ')
                append(e.ext)
            })
            // Each word must appear as a substring, in any order; "128 mp3" matches an mp3
            // analyzed at 128 BPM.
            words.all { it in hay }
        }
        val cmp: Comparator<Entry> = when (sort) {
            Sort.TITLE -> compareBy { fold(it.title) }
            Sort.ARTIST -> compareBy<Entry> { fold(it.artist).ifEmpty { "\uffff" } }.thenBy { fold(it.title) }
            Sort.BPM -> compareBy<Entry> { if (it.bpm > 0.0) it.bpm else Double.MAX_VALUE }.thenBy { fold(it.title) }
            Sort.KEY -> compareBy<Entry> {
                // For example, c.first 8 with 'A' sorts as 16 and with 'B' as 17; unknown keys get
                // 99 and come last.
                DjAnalysis.camelotOf(it.key)?.let { c -> c.first * 2 + if (c.second == 'B') 1 else 0 } ?: 99 }
                .thenBy { fold(it.title) }
            Sort.TIME -> compareBy<Entry> { if (it.seconds > 0) it.seconds else Double.MAX_VALUE }.thenBy { fold(it.title) }
            Sort.FORMAT -> compareBy<Entry> { it.ext }.thenBy { fold(it.title) }
        }
        val s = hit.sortedWith(cmp)
        // Reversing the sorted list puts entries with unknown values first when desc is set.
        return if (desc) s.reversed() else s
    }

    /** Seçilen şarkıyla uyumlu parçalar: Camelot uyumlu + tempo yakın. */
    fun compatible(ref: Entry, list: List<Entry> = entries): List<Entry> {
        // The identity check excludes ref itself. Results are ordered by relative tempo distance,
        // closest first.
        return list.filter { e ->
            e !== ref && e.info != null
                && DjAnalysis.compatible(ref.key, e.key)
                && tempoClose(ref.bpm, e.bpm)
        }.sortedBy { abs1(it.bpm / ref.bpm - 1) }
    }

    companion object {
        val EXTS = setOf("wav", "mp3", "m4a", "aac", "aif", "aiff")

        internal fun abs1(x: Double) = if (x < 0.0) -x else x

        fun tempoClose(a: Double, b: Double): Boolean {
            if (a <= 0 || b <= 0) return false
            // Allows half and double tempo within 6%: for a=128 and b=65, 65×2/128 ≈ 1.016, so
            // they count as close.
            return listOf(1.0, 2.0, 0.5).any { abs1(b * it / a - 1) <= 0.06 }
        }

        // Türkçe: i ↔ ı takası güvenilmez — arama ikisini de aynı sayar.
        fun fold(s: String) = s.lowercase()
            .map { when (it) { 'ı', 'i' -> 'i'; 'â' -> 'a'; 'ç' -> 'c'; 'î' -> 'i'; 'ö' -> 'o'
                'û', 'ü' -> 'u'; 'ğ' -> 'g'; 'ş' -> 's'; else -> it } }
            .joinToString("")
            .replace("i\u0307", "i")
    }
}
