/*
 * Packs projects into zip archives and restores them. In each archive, project.json holds the
 * project JSON with media paths rewritten to pkg: keys, and files/ holds the media those keys
 * point to. A bulk backup stores one such package per project, named by project id, followed by
 * film JSON entries and their music files. On import, openPackage reads project.json, chooses a
 * fresh or kept id, extracts each pkg: file into the images, audio or models folder and puts the
 * absolute path back. rewritePaths is the one walker used in both directions. Report adds up the
 * Outcome of each package into a single user message.
 */
package com.dorviren.jointo

import java.io.File
import java.io.FilterOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONObject

/**
 * Proje yedekleme — .jointo paketleri (zip) + toplu .zip yedek.
 *
 * Paket içeriği:
 *   - `project.json` — Json.toJson çıktısı, mutlak dosya yolları `pkg:<ad>` ile göreli.
 *   - `files/<ad>` — projenin kullandığı dosyalar.
 */
object Backup {

    /** .jointo paketini yaz — [p]'nin tüm medya başvuruları `pkg:<sıra>-<ad>` ile göreli olur. */
    fun writePackage(p: Project, out: OutputStream) {
        // The JSON is rewritten in place by rewritePaths below, so project.json carries the pkg:
        // keys and not device paths.
        val json = Json.toJson(p)
        // The key prefix is the map size at insertion, so names stay unique even when files share
        // a name. For example, two different a.png files become 0-a.png and 1-a.png. Insertion
        // order is also the order the entries are written.
        val files = LinkedHashMap<String, File>() // archive-adı → kaynak dosya
        // zip içinde benzersiz ad + dosya başvurusu; olmayan dosya null olur
        rewritePaths(json) { v ->
            val f = File(v)
            // A missing file maps to null, which fixPath stores as JSON null and fixSrc as an
            // empty string. The package therefore never names an entry it lacks.
            if (!f.exists()) null else {
                // A File that is already mapped reuses its key, so a file referenced several times
                // is stored once. The comparison uses File equality, which compares path names.
                val existing = files.entries.firstOrNull { it.value == f }
                val key = existing?.key ?: run {
                    val k = "${files.size}-${f.name}"; files[k] = f; k
                }
                "pkg:$key"
            }
        }
        // Closing this ZipOutputStream also closes out. For that reason backupFile passes a
        // KeepOpen wrapper.
        ZipOutputStream(out).use { zos ->
            zos.putNextEntry(ZipEntry("project.json"))
            zos.write(json.toString().toByteArray(Charsets.UTF_8))
            zos.closeEntry()
            for ((name, f) in files) {
                zos.putNextEntry(ZipEntry("files/$name"))
                f.inputStream().use { it.copyTo(zos) }
                zos.closeEntry()
            }
        }
    }

    /** Dışa aktarma klasörüne tek projelik paket (.jointo) */
    fun packageFile(p: Project): File {
        // The file is named after Exporter.safeName(p). An existing package with that name is
        // truncated and overwritten.
        val out = File(Exporter.exportsDir(), "${Exporter.safeName(p)}.jointo")
        out.outputStream().buffered().use { writePackage(p, it) }
        return out
    }

    /**
     * Toplu yedek: [store]'daki her proje kendi .jointo paketiyle bir zip'in içinde;
     * içe aktarım tarafı ZIP'i tanıyıp içindeki paketleri tek tek açar.
     */
    fun backupName(): String =
        "Jointo-yedek-${SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
            .format(Date())}.zip"

    /**
     * The default name carries only the day, so a second backup on the same day replaces the
     * first. projects defaults to every stored project, but a caller may pass a subset. Films are
     * included only when a FilmStore is given.
     */
    fun backupFile(store: ProjectStore, f: File = File(Exporter.exportsDir(), backupName()),
                   films: FilmStore? = null,
                   projects: List<Project> = store.list()): File {
        ZipOutputStream(f.outputStream().buffered()).use { zos ->
            // iç paketler sıkıştırılmadan yazılır
            zos.setLevel(java.util.zip.Deflater.NO_COMPRESSION)
            for (p in projects) {
                // The entry is named by project id. importReport treats any entry ending in
                // .jointo as a package, and with keepId it reuses this id when safeId accepts it.
                zos.putNextEntry(ZipEntry("${p.id}.jointo"))
                // KeepOpen stops the inner ZipOutputStream's close from closing zos. The inner
                // archive is still finished, and the outer entry closes afterwards.
                writePackage(p, KeepOpen(zos))
                zos.closeEntry()
            }
            // Compression is restored after the project loop, so film JSON and music entries are
            // deflated normally.
            zos.setLevel(java.util.zip.Deflater.DEFAULT_COMPRESSION)
            // filmler: films/<id>.json + film-files/<id>/<müzik>
            if (films != null) for (fl in films.list()) {
                val o = films.toJson(fl)
                // res: dışındaki müzik dosyası pakete eklenir; dosya yoksa müzik silinir
                val mus = fl.music?.takeIf { !it.startsWith("res:") }?.let(::File)
                if (mus != null) if (mus.isFile) o.put("music", "pkg:${mus.name}")
                                 else o.put("music", JSONObject.NULL)
                zos.putNextEntry(ZipEntry("films/${fl.id}.json"))
                zos.write(o.toString().toByteArray(Charsets.UTF_8))
                zos.closeEntry()
                // isFile is checked again so that a music entry is written only when the JSON was
                // given a pkg: value.
                if (mus != null && mus.isFile) {
                    val rel = "film-files/${fl.id}/${mus.name}"
                    zos.putNextEntry(ZipEntry(rel))
                    mus.inputStream().use { it.copyTo(zos) }
                    zos.closeEntry()
                }
            }
        }
        return f
    }

    /** Tekil .jointo paketini içe aktarır; açılamazsa null. */
    fun importPackage(store: ProjectStore, file: File): Project? = runCatching {
        // Only a single package is accepted here; a bulk backup without project.json yields null.
        // keepId is false, so the result always gets a new id. openPackage catches its own errors,
        // so runCatching mostly covers a file that cannot be opened as a zip.
        ZipFile(file).use { if (it.getEntry("project.json") == null) null
                            else openPackage(store, it, false).second }
    }.getOrNull()

    /** Tek bir projenin DOSYADAN GEÇİREREK temiz kopyası */
    fun duplicate(store: ProjectStore, p: Project, name: String): Project? {
        // Routing the copy through a temporary package gives it a fresh id and its own copies of
        // every media file. The finally block removes the temporary file on success, on a null
        // result and on exceptions.
        val tmp = File.createTempFile("jointo-kopya", ".jointo", AppDirs.cache)
        return try {
            tmp.outputStream().buffered().use { writePackage(p, it) }
            val np = ZipFile(tmp).use { openPackage(store, it, false).second } ?: return null
            // openPackage has already saved the copy under its imported name. The rename takes
            // effect only through this second save.
            np.name = name
            store.save(np)
            np
        } finally { tmp.delete() }
    }

    /**
     * Gelen paketin id'si yerine yeni id üretilir. [keepId] açıksa (toplu yedek içinden
     * açılırken) güvenli id korunur; yerelde aynı ya da daha yeni sürüm varsa atlanır.
     */
    private fun openPackage(store: ProjectStore, zip: ZipFile,
                            keepId: Boolean): Pair<Outcome, Project?> {
        // Only files created by this call are tracked here. Rollback therefore never deletes media
        // that existed before.
        val made = ArrayList<File>()
        try {
            val entry = zip.getEntry("project.json") ?: return Outcome.FAILED to null
            val o = JSONObject(zip.getInputStream(entry).use { it.readBytes() }.toString(Charsets.UTF_8))
            val importedId = o.optString("id")
            // A random id is the default. A kept id replaces it only on a bulk import with a
            // safeId value; otherwise the project arrives as a new one.
            var id = UUID.randomUUID().toString()
            var replacing = false
            if (keepId && safeId(importedId)) {
                id = importedId
                val mine = store.load(importedId)
                if (mine != null) {
                    // The local copy wins on equal or newer timestamps. With local 500, incoming
                    // 400 gives SKIPPED and incoming 600 gives UPDATED. A package without
                    // updatedAt reads as 0.
                    if (mine.updatedAt >= o.optLong("updatedAt")) return Outcome.SKIPPED to null
                    replacing = true
                }
            }
            val reusedId = keepId && id == importedId
            // Entries are keyed by their last path segment, so files/0-a.png becomes 0-a.png. If
            // two entries share that segment, the later one wins.
            val files = zip.entries().asSequence()
                .filter { !it.isDirectory && it.name.startsWith("files/") }
                .associateBy { it.name.substringAfterLast('/') }
            val dir = File(AppDirs.files, "images").also { it.mkdirs() }
            val audio = File(AppDirs.files, "audio").also { it.mkdirs() }
            // pkg:<ad> yolları cihazdaki uygun klasöre açılır, o yola yazılır
            rewritePaths(o) { v ->
                if (!v.startsWith("pkg:")) null else {
                    val name = v.removePrefix("pkg:")
                    val src = files[name] ?: return@rewritePaths null
                    // "<sıra>-<ad>" zipteki benzersiz ön ek
                    val tail = name.substringAfter('-')
                    // This stops id prefixes from stacking across round trips. A file first
                    // imported as <id>-clip.mp4 is packed as 0-<id>-clip.mp4, and here it gets its
                    // old name back.
                    val keepName = reusedId && tail.startsWith(id)  // ad zaten bu projenin id'siyle başlıyor
                    // The extension is compared in lower case. A name with no dot uses the whole
                    // name as its extension, so it ends up in the images folder.
                    val ext = name.substringAfterLast('.').lowercase()
                    val out = File(
                        when {
                            ext in AUDIO_EXTS -> audio
                            ext in Assets3DDirs.MODEL_EXTS -> Assets3DDirs.models
                            else -> dir
                        }, (if (keepName) tail else "$id-$tail").replace('/', '_').replace('\\', '_'))
                    // A file that already exists is overwritten but not tracked, so a later
                    // failure leaves it in place.
                    if (!out.exists()) made += out   // hata olursa yalnız yeni açılanlar silinir
                    zip.getInputStream(src).use { i -> out.outputStream().use { i.copyTo(it) } }
                    out.absolutePath
                }
            }
            // The id is written before fromJson so the saved project carries the chosen id.
            o.put("id", id)
            val p = Json.fromJson(o)
            // The second argument is false only when an id from the archive is being reused.
            store.save(p, !reusedId)
            return (if (replacing) Outcome.UPDATED else Outcome.ADDED) to p
        } catch (e: Exception) {
            // bozuk paket — açtığımız dosyaları geri sil
            System.err.println("Jointo: paket içe aktarılamadı: $e")
            // Deleting the new files ensures a failed import leaves none of its media behind.
            // project.json values that were already rewritten are discarded along with o.
            made.forEach { it.delete() }
            return Outcome.FAILED to null
        }
    }

    /** Tek bir paketin içe aktarım sonucu. */
    enum class Outcome { ADDED, UPDATED, SKIPPED, FAILED }

    /**
     * Counts Outcomes for one import; merge combines several Reports.
     */
    class Report {
        var added = 0; var updated = 0; var skipped = 0; var failed = 0
        var films = 0
        /** Dosya hiç okunamadı (ZIP değil, bozuk başlık) — boş ≠ "proje yok" */
        var unreadable = false
        /**
         * Skipped and failed packages are not counted as imported.
         */
        val imported get() = added + updated
        internal fun add(o: Outcome) {
            when (o) { Outcome.ADDED -> added++; Outcome.UPDATED -> updated++
                       Outcome.SKIPPED -> skipped++; Outcome.FAILED -> failed++ }
        }
        fun merge(r: Report) {
            added += r.added; updated += r.updated; skipped += r.skipped; failed += r.failed
            films += r.films; unreadable = unreadable || r.unreadable
        }
        /** Kullanıcıya dönen tek cümle */
        fun message(): String {
            // When nothing was added, updated, skipped or brought in as a film, the text depends
            // on why. An unreadable file or a failure gives the corrupt-file message; otherwise
            // the file is reported as not a project. For example, a zip with no packages and no
            // films shows the second message.
            if (added + updated + skipped + films == 0)
                return if (unreadable || failed > 0)
                    tr("Dosya okunamadı ya da bozuk")
                else tr("Bu dosya bir Jointo projesi değil")
            // When everything was new, only the added count (and films, if any) is shown. With
            // added 2, updated 1 and skipped 3, the three-part form reads 2 yeni · 1 güncellendi ·
            // 3 zaten vardı.
            if (updated + skipped == 0)
                return if (films > 0) trf("%d proje, %d film içe aktarıldı", added, films)
                       else trf("%d proje içe aktarıldı", added)
            val base = trf("%d yeni · %d güncellendi · %d zaten vardı", added, updated, skipped)
            return if (films > 0) "$base · " + trf("%d film", films) else base
        }
    }

    /** Toplu yedek ZIP'i açar (zip içinde birden çok paket) veya tekil .jointo'yu. */
    fun importReport(store: ProjectStore, file: File, films: FilmStore? = null): Report {
        val r = Report()
        // Only ZipException marks the file unreadable; other I/O errors propagate to the caller.
        val zip = try { ZipFile(file) } catch (e: ZipException) {
            r.unreadable = true; return r
        }
        zip.use { z ->
            if (z.getEntry("project.json") != null) {   // doğrudan tekil paket
                r.add(openPackage(store, z, false).first)
                return r
            }
            // toplu yedek: içindeki her "<id>.jointo" ayrı paket
            val nested = z.entries().asSequence()
                .filter { !it.isDirectory && it.name.endsWith(".jointo") }.toList()
            for (e in nested) {
                // ZipFile needs a real file, so each nested package is copied out to the cache
                // first.
                val tmp = File.createTempFile("jointo-yedek", ".jointo", AppDirs.cache)
                try {
                    z.getInputStream(e).use { i -> tmp.outputStream().use { i.copyTo(it) } }
                    val added = try {
                        // keepId is true here, so restoring a backup keeps project ids and can
                        // skip or update existing projects.
                        ZipFile(tmp).use { openPackage(store, it, true).first }
                    } catch (ex: ZipException) { Outcome.FAILED /* kırık iç girdi */ }
                    r.add(added)
                } finally { tmp.delete() }
            }
            if (films != null) importFilms(z, films, r)
        }
        return r
    }

    /** Toplu yedekteki filmler — `films/<id>.json` + `film-files/<id>/<dosya>`.
     *  Yalnızca yerelde olmayan ya da daha yeni olan sürümler yazılır. */
    private fun importFilms(z: ZipFile, films: FilmStore, r: Report) {
        // The snapshot is taken once, so every archive entry is compared against the state before
        // this import.
        val local = films.list().associateBy { it.id }
        val filmEntries = z.entries().asSequence()
            .filter { !it.isDirectory && it.name.startsWith("films/") && it.name.endsWith(".json") }
            .toList()
        for (e in filmEntries) try {
            val o = JSONObject(z.getInputStream(e).use { it.readBytes() }.toString(Charsets.UTF_8))
            // A missing id throws and is only logged, without raising Report.failed.
            val id = o.getString("id")
            // The id becomes part of an entry name and a file name, so unsafe ids are skipped.
            if (!safeId(id)) continue
            // With no local film, Long.MIN_VALUE is below any incoming value, even 0 for a missing
            // updatedAt, so the film is imported.
            if ((local[id]?.updatedAt ?: Long.MIN_VALUE) >= o.optLong("updatedAt")) continue
            // Henüz elimizde yok ya da bu sürüm YENİ — aç, müziğini de getir
            val m = o.optString("music")
            if (m.startsWith("pkg:")) {
                // Only the last path segment of the name is used.
                val name = m.removePrefix("pkg:").substringAfterLast('/').substringAfterLast('\\')
                val fe = z.getEntry("film-files/$id/$name")
                if (fe != null && name.isNotEmpty()) {
                    val dir = File(AppDirs.files, "audio").also { it.mkdirs() }
                    // The film-<id>- prefix keeps this file from replacing an unrelated audio file
                    // with the same name.
                    val dst = File(dir, "film-$id-$name")   // aynı adlı başka şeyi ezme
                    z.getInputStream(fe).use { i -> dst.outputStream().use { i.copyTo(it) } }
                    o.put("music", dst.absolutePath)
                } else o.put("music", JSONObject.NULL)
            }
            // films.save is called with false as its second argument.
            films.save(films.fromJson(o), false)
            // Only saved films are counted; failures go to the log alone.
            r.films++
        } catch (ex: Exception) {
            System.err.println("Jointo: film içe aktarılamadı: $ex")
        }
    }

    /** İçe aktarılan (yeni + güncellenen) proje sayısı. */
    fun import(store: ProjectStore, file: File, films: FilmStore? = null) =
        importReport(store, file, films).imported

    /**
     * Packaged files with these extensions go to the audio folder. Model extensions go to the
     * models folder, and everything else goes to images.
     */
    private val AUDIO_EXTS = setOf("m4a","mp3","wav","aac","ogg","flac","aif","aiff","au")

    /** JSON'daki medya yollarını [mapPath] ile yerinde değiştirir. */
    internal fun rewritePaths(o: JSONObject, mapPath: (String) -> String?) {
        // The top-level background and music are mapped first, then the nested arrays.
        fixPath(mapPath, o, "bgImage")
        fixPath(mapPath, o, "music")
        // Clip entries are read with getJSONObject, which throws if an item is not an object.
        o.optJSONArray("clips")?.let { arr ->
            for (i in 0 until arr.length()) arr.getJSONObject(i).let { fixPath(mapPath, it, "src") }
        }
        o.optJSONArray("tx")?.let { arr ->
            for (i in 0 until arr.length()) {
                val t = arr.optJSONObject(i) ?: continue
                fixPath(mapPath, t, "ffs")
            }
        }
        // Scene objects and actors go through fixSrc. A failed mapping there becomes an empty
        // string rather than null, and proc: sources are left alone.
        o.optJSONObject("scene3d")?.let { s ->
            s.optJSONObject("place")?.optJSONArray("objects")?.let { arr ->
                for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { fixSrc(mapPath, it) }
            }
            s.optJSONArray("actors")?.let { arr ->
                for (i in 0 until arr.length()) arr.optJSONObject(i)?.also { fixSrc(mapPath, it) }
                    ?.optJSONArray("clips")?.let { cs ->
                        for (j in 0 until cs.length()) cs.optJSONObject(j)?.let { fixSrc(mapPath, it) }
                    }
            }
        }
        // Every frame must hold a layers array of element arrays; the strict getters throw
        // otherwise.
        o.optJSONArray("frames")?.let { fr ->
            for (fi in 0 until fr.length()) {
                val ls = fr.getJSONObject(fi).getJSONArray("layers")
                for (li in 0 until ls.length()) {
                    val els = ls.getJSONArray(li)
                    for (ei in 0 until els.length()) {
                        val e = els.getJSONObject(ei)
                        // Text elements map their ffs field. Image elements map src and each slot
                        // of frm.ph.
                        if (e.optString("t") == "x") fixPath(mapPath, e, "ffs")
                        if (e.optString("t") == "i") {
                            fixPath(mapPath, e, "src")
                            e.optJSONObject("frm")?.optJSONArray("ph")?.let { ph ->
                                for (pi in 0 until ph.length()) {
                                    // Null slots and res: values are kept. A slot whose mapping
                                    // fails becomes null, so the array keeps its length.
                                    if (ph.isNull(pi)) continue
                                    val pv = ph.optString(pi)
                                    if (pv.isNotEmpty() && !pv.startsWith("res:"))
                                        ph.put(pi, mapPath(pv) ?: JSONObject.NULL)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Absent, null, empty and res: values are left unchanged, and mapPath is never called for
     * them.
     */
    private fun fixPath(mapPath: (String) -> String?, obj: org.json.JSONObject, key: String) {
        if (!obj.has(key) || obj.isNull(key)) return
        val v = obj.getString(key)
        if (v.isEmpty() || v.startsWith("res:")) return
        mapPath(v).let { if (it == null) obj.put(key, JSONObject.NULL) else obj.put(key, it) }
    }
    private fun fixSrc(mapPath: (String) -> String?, obj: org.json.JSONObject) {
        // optString returns an empty string for a missing src, so no src key is added.
        val v = obj.optString("src")
        if (v.isEmpty() || v.startsWith("res:") || v.startsWith("proc:")) return
        obj.put("src", mapPath(v) ?: "")
    }
    /**
     * close yalnızca flush eder; alttaki akış (toplu yedeğin zip'i) açık kalır.
     */
    private class KeepOpen(out: OutputStream) : FilterOutputStream(out) {
        /**
         * FilterOutputStream would otherwise write arrays one byte at a time; this override
         * forwards the whole range.
         */
        override fun write(b: ByteArray, off: Int, len: Int) { out.write(b, off, len) }
        override fun close() { flush() }
    }
    /** Proje/yedek kimliği yol adına gelir — yolu kaçıracak karakter içermesin */
    private fun safeId(id: String) = id.isNotEmpty() && id.length <= 64 &&
        id.all { it.isLetterOrDigit() || it == '-' || it == '_' }
}
