package com.dorviren.jointo

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Belge paketi — tek dosya (.jointo), içinde doc.json + dokunulan medya (files/)
 * + GÖMÜLÜ PROJELER (projects/<id>.jointo).
 *
 *  - Proje-medya: bildirim (kind=project + src=projectId) paketlenirken PROJENİN
 *    TAM GÖVDESİ de gömülür (projects/<id>.jointo); import'ta gömülü projeler
 *    içeri alınır ve bildirimin src'si OLUŞAN YENİ PROJE KİMLİĞİNE map'lenir
 *    (aynı paket içinde aynı proje tek kez kurulur).
 *  - Kökteki "sources": dosya olan yollar da files/'a alınır.
 */
object DocPackage {
    // Import'ta açılan toplam bayt ve doc.json için üst sınırlar.
    private const val MAX_TOTAL = 500L * 1024 * 1024
    private const val MAX_JSON = 20L * 1024 * 1024

    /** dir altında name'i kanonik yola çözer; yoldan kaçış/geçersiz isimde null döner. */
    fun inside(dir: File, name: String): File? {
        if (name.isBlank() || name == "." || name == "..") return null
        val canonicalDir = runCatching { dir.canonicalFile }.getOrNull() ?: return null
        val target = runCatching { File(canonicalDir, name).canonicalFile }.getOrNull() ?: return null
        // The separator suffix rejects the directory itself and sibling paths that merely share
        // its prefix, such as "assets2". Canonical form has already resolved ".." and symlinks.
        return target.takeIf { it.path.startsWith(canonicalDir.path + File.separator) }
    }

    /**
     * Dosyanın belge paketi olup olmadığını PAYLOAD'a bakarak tespit eder —
     * yalnızca uzantıya güvenmek yetmez: proje paketleri de .jointo uzantılıdır.
     * doc.json olmayan ZIP ya da okunamayan dosya false döner.
     */
    fun isDoc(f: File): Boolean = runCatching {
        java.util.zip.ZipFile(f).use { it.getEntry("doc.json") != null }
    }.getOrDefault(false)

    fun write(doc: DocProject, out: File, store: ProjectStore = Collab.store) {
        val json = doc.toJson()
        // İç medya (asset:/brand:) ve src'deki mutlak yollu dosyalar ortak files/
        // havuzuna alınır — paket başka makinede mutlak yolu çözemez.
        val files = LinkedHashMap<String, File>()        // entryName -> dosya
        val projects = LinkedHashMap<String, Project>()  // projectId -> proje
        val assetDir = DocStore.assetDir(doc.id)
        fun add(f: File): String {
            // Aynı dosya tek entry olur; isim sıra numarasıyla tekilleşir.
            files.entries.firstOrNull { it.value == f }?.let { return it.key }
            // The index prefix keeps names unique. For example, the third distinct file "logo.png"
            // becomes "2-logo.png". Slashes are replaced so the key stays a single entry under
            // files/.
            val key = "${files.size}-${f.name.replace('/', '_').replace('\\', '_')}"
            files[key] = f
            return key
        }
        fun map(v: String, key: String? = null): String? {
            if (v.startsWith("asset:")) {
                return inside(assetDir, v.removePrefix("asset:"))
                    ?.takeIf { it.isFile }?.let { "$ASSET${add(it)}" }
            }
            if (v == "brand:logo") {
                return BrandKit.kit.logo?.let { File(it).takeIf { f -> f.isFile } }
                    ?.let { "${PATH}${add(it)}" }
            }
            // src alanındaki MUTLAK yollu dosyalar da gömülür.
            if (key == "src" && v.length > 2) {
                val f = File(v)
                if (f.isAbsolute && f.isFile) return "$PATH${add(f)}"
            }
            return null
        }
        // Gömülü projeler: bildirimdeki proje store'dan yüklenir, src pkg-project:'e çevrilir.
        fun proj(id: String): String? =
            store.load(id)?.let { projects[id] = it; "${PROJECT}$id" }
        fun walk(x: Any?) {
            when (x) {
                is JSONObject -> {
                    // A project reference is rewritten before the key loop runs. Its new
                    // "pkg-project:" value is then not absolute, so map() leaves it alone.
                    if (x.optString("type") == "media" && x.optString("kind") == "project") {
                        proj(x.optString("src"))?.let { x.put("src", it) }
                    }
                    // Keys are snapshotted before values are replaced in place.
                    for (k in x.keys().asSequence().toList()) {
                        val v = x.opt(k)
                        if (v is String) map(v, k)?.let { x.put(k, it) } else walk(v)
                    }
                }
                is JSONArray -> for (i in 0 until x.length()) {
                    val v = x.opt(i)
                    // Array strings get no key, so only asset: and brand:logo references are
                    // packed here. Root "sources" paths are handled after the walk.
                    if (v is String) map(v)?.let { x.put(i, it) } else walk(v)
                }
                else -> {}
            }
        }
        walk(json)
        // Kökteki "sources": dosya olan yollar da files/'a eklenir — aynı dosya tek kopya.
        json.optJSONArray("sources")?.let { a ->
            for (i in 0 until a.length()) {
                val s = a.optString(i)
                // Entries already turned into package references by the walk are kept as they are.
                // Other non-file values remain and are emptied on import.
                if (s.startsWith(PATH)) continue
                a.put(i, File(s).takeIf { it.isFile }?.let { "${PATH}${add(it)}" } ?: s)
            }
        }
        ZipOutputStream(out.outputStream().buffered()).use { zos ->
            zos.putNextEntry(ZipEntry("doc.json"))
            zos.write(json.toString().toByteArray())
            zos.closeEntry()
            for ((key, f) in files) {
                zos.putNextEntry(ZipEntry("files/$key"))
                f.inputStream().use { it.copyTo(zos) }
                zos.closeEntry()
            }
            for ((pid, p) in projects) {
                zos.putNextEntry(ZipEntry("projects/$pid.jointo"))
                // The embedded project is staged in a temp file and then copied as one entry. The
                // temp file is removed even if writing fails.
                val tmp = File.createTempFile("jointo-gomulu", ".jointo", AppDirs.cache)
                try {
                    tmp.outputStream().buffered().use { Backup.writePackage(p, it) }
                    tmp.inputStream().use { it.copyTo(zos) }
                } finally { tmp.delete() }
                zos.closeEntry()
            }
        }
    }

    // Paket içi referans önekleri: doc.json'da gömülü içeriği gösterir; import'ta
    // gerçek konuma çözülür.
    private const val ASSET = "pkg-asset:"
    private const val PATH = "pkg-path:"
    private const val PROJECT = "pkg-project:"

    // Gömülmemişse import'ta boşaltılan yol alanları.
    private val PATH_KEYS = setOf("src", "ffs")

    /** Geçici paket dosyası üretir; silmek çağırana kalır. */
    fun temp(doc: DocProject): File =
        File.createTempFile("jointo-belge", ".jointo", AppDirs.cache).also { write(doc, it) }

    /** Paketi yeni kimlikli bir belge olarak kurar.
     *  Geçersiz pakette ya da hata durumunda null döner. */
    fun import(f: File, name: String? = null, store: ProjectStore = Collab.store): DocProject? {
        // Every early null return happens before the asset directory is assigned here. From that
        // point on, any exception removes the directory.
        var created: File? = null
        return try {
            ZipFile(f).use { z ->
                val jsonEntry = z.getEntry("doc.json") ?: return null
                if (jsonEntry.size > MAX_JSON) return null
                // At most MAX_JSON+1 bytes are read, because the header size may be -1 (unknown)
                // or wrong. The check below rejects anything that actually exceeds the limit.
                val bytes = z.getInputStream(jsonEntry).use { it.readNBytes(MAX_JSON.toInt() + 1) }
                if (bytes.size > MAX_JSON) return null
                val json = JSONObject(String(bytes))
                if (json.optString("format") != "jointo-doc") return null
                val id = docId("doc")
                val outDir = DocStore.assetDir(id).also { created = it }
                val done = HashMap<String, File>()
                val total = longArrayOf(0L)
                // Paketteki project oid → KURULAN proje id (aynı proje birden çok
                // gömmede tek kez kurulur).
                val projIds = HashMap<String, String>()

                fun copyEntry(i: InputStream, out: OutputStream) {
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = i.read(buf); if (n < 0) break
                        // The counter is shared by every file and embedded project extracted from
                        // this package, so MAX_TOTAL caps the whole import. It counts bytes
                        // actually read, not the sizes declared in the ZIP.
                        total[0] += n
                        if (total[0] > MAX_TOTAL) throw IOException("paket çok büyük")
                        out.write(buf, 0, n)
                    }
                }
                fun extract(n: String): File? {
                    // Repeated references to the same entry reuse the first extracted file.
                    done[n]?.let { return it }
                    // Only the last path segment is looked up, so a reference can only reach
                    // entries directly under files/.
                    val safe = n.substringAfterLast('/').substringAfterLast('\\')
                    val e = z.getEntry("files/$safe") ?: return null
                    // This strips the index prefix written by write(), so "2-logo.png" lands as
                    // "logo.png".
                    val rel = safe.substringAfter('-').ifBlank { safe }
                    // If the plain name already exists, the prefixed entry name is used instead.
                    // If both fail, the reference resolves to nothing.
                    val dst = inside(outDir, rel)?.takeIf { !it.exists() }
                        ?: inside(outDir, safe) ?: return null
                    z.getInputStream(e).use { i -> dst.outputStream().use { copyEntry(i, it) } }
                    done[n] = dst
                    return dst
                }
                // Gömülü projeyi geçici dosya üstünden Backup.importPackage ile kurar.
                fun proje(oid: String): String? {
                    // The same embedded project is installed once per package, and later
                    // references reuse its new id.
                    projIds[oid]?.let { return it }
                    val e = z.getEntry("projects/$oid.jointo") ?: return null
                    val tmp = File.createTempFile("jointo-gomulu", ".jointo", AppDirs.cache)
                    try {
                        z.getInputStream(e).use { i -> tmp.outputStream().use { copyEntry(i, it) } }
                        return Backup.importPackage(store, tmp)?.id?.also { projIds[oid] = it }
                    } finally { tmp.delete() }
                }
                fun map(v: String, key: String? = null): String? = when {
                    v.startsWith(ASSET) -> extract(v.removePrefix(ASSET))
                        ?.let { "asset:${it.name}" } ?: ""
                    v.startsWith(PATH) -> extract(v.removePrefix(PATH))?.absolutePath.orEmpty()
                    // kurulamayan proje boş src ile kalır
                    v.startsWith(PROJECT) -> proje(v.removePrefix(PROJECT)).orEmpty()
                    // paketlenmemiş asset:/brand: referansları boşaltılır
                    v.startsWith("asset:") || v.startsWith("brand:") -> ""
                    // gömülmemiş yol alanları boşaltılır (element: referansları kalır)
                    key in PATH_KEYS && v.isNotEmpty() && !v.startsWith("element:") -> ""
                    // gömülmemiş sources girişleri de boşaltılır
                    key == "sources" && v.isNotEmpty() -> ""
                    else -> null
                }

                // Anahtarlar önce listeye kopyalanır, değerler yerinde değiştirilir;
                // dizilerdeki öğeler üst nesnedeki anahtarla eşlenir.
                fun walk(x: Any?, key: String? = null) {
                    when (x) {
                        is JSONObject -> for (k in x.keys().asSequence().toList()) {
                            val v = x.opt(k)
                            if (v is String) map(v, k)?.let { x.put(k, it) } else walk(v, k)
                        }
                        is JSONArray -> for (i in 0 until x.length()) {
                            val v = x.opt(i)
                            if (v is String) map(v, key)?.let { x.put(i, it) } else walk(v, key)
                        }
                        else -> {}
                    }
                }
                walk(json, null)

                val doc = DocProject.fromJson(json)
                doc.id = id
                name?.let { doc.name = it }
                // The imported document counts as newly created, regardless of what the package
                // carried.
                doc.createdAt = System.currentTimeMillis()
                DocStore.save(doc)
                doc
            }
        } catch (e: Exception) {
            System.err.println("Jointo: belge paketi açılamadı: $e")
            created?.deleteRecursively()
            null
        }
    }
}
