package com.dorviren.jointo

import androidx.compose.runtime.mutableIntStateOf
import org.jetbrains.skia.Image
import org.json.JSONObject
import java.io.File
import java.util.Locale

/** Cihazdaki belgeler: her belge AYRI bir .json dosyası. */
object DocStore {
    val rev = mutableIntStateOf(0)                 // liste yenilemesi için

    val dir: File
        get() = File(AppDirs.data, "docs").apply { mkdirs() }

    private val trash: File
        get() = File(dir, "trash").apply { mkdirs() }

    fun assetDir(id: String): File = File(dir, "assets/$id").apply { mkdirs() }
    fun file(id: String): File = File(dir, "$id.json")

    fun list(): List<DocProject> =
        dir.listFiles { f -> f.isFile && f.extension == "json" }
            ?.mapNotNull { runCatching { DocProject.fromJson(JSONObject(it.readText())) }.getOrNull() }
            ?.sortedByDescending { it.updatedAt }
            ?: emptyList()

    fun load(id: String): DocProject? =
        runCatching { DocProject.fromJson(JSONObject(file(id).readText())) }.getOrNull()

    @Synchronized
    fun save(doc: DocProject, touch: Boolean = true) {
        if (touch) doc.touch()
        val f = file(doc.id)
        // Yeni belge: ait olduğu firmayı damgala; yalnız id "main" için boş kalır.
        if (touch && doc.company == null && !f.exists()) {
            val cid = Companies.activeId
            doc.company = cid.takeIf { it != "main" }
        }
        // The document is written to a .part file first and then renamed, so a crash never leaves
        // a half-written .json. If the rename fails, the old file is deleted and the rename is
        // tried again.
        val tmp = File(f.parentFile, f.name + ".part")
        tmp.writeText(doc.toJson().toString(1))
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        rev.intValue++
    }

    /** Belgeyi YUMUŞAK siler: çöp klasörüne taşır; fotoğraflara dokunmaz. */
    fun delete(id: String) {
        val f = file(id)
        // The timestamp suffix keeps repeated deletes of the same id separate in trash. rev is
        // bumped even when no file existed.
        if (f.isFile) f.renameTo(File(trash, "$id-${System.currentTimeMillis()}.json"))
        rev.intValue++
    }

    fun duplicate(doc: DocProject, name: String = "${doc.name} ${td("kopya")}"): DocProject {
        val c = DocProject.fromJson(doc.toJson())
        c.id = docId("doc")
        c.name = name
        c.createdAt = System.currentTimeMillis()
        // Gömülü fotoğrafları yeni belgenin klasörüne kopyala.
        val src = assetDir(doc.id)
        val dst = assetDir(c.id)
        src.listFiles()?.forEach { it.copyTo(File(dst, it.name), overwrite = true) }
        // Only paths under the source assets folder are pointed at the copies. All other sources
        // stay unchanged.
        c.sources.replaceAll { s ->
            val p = src.absolutePath
            if (s.startsWith(p)) File(dst, File(s).name).absolutePath else s
        }
        save(c, touch = false)
        return c
    }

    /** Bir fotoğrafı belgenin assets klasörüne kopyalar; "asset:dosyaadı" döner. */
    fun importImage(doc: DocProject, f: File): String? = runCatching {
        // The limit is 40 × 1024 × 1024 = 41,943,040 bytes. A file that is not an image fails
        // decoding, and the call returns null.
        if (!f.isFile || f.length() > 40L * 1024 * 1024) return null
        // Gerçekten çözümlenebilen bir görsel mi? (bayt sayısı değil de)
        Image.makeFromEncoded(f.readBytes()).close()
        val ext = f.extension.lowercase(Locale.ROOT).ifBlank { "png" }
        val t = System.currentTimeMillis()
        var n = 0
        var name = "img-$t.$ext"
        while (File(assetDir(doc.id), name).exists()) name = "img-$t-${++n}.$ext"
        f.copyTo(File(assetDir(doc.id), name), overwrite = true)
        "asset:$name"
    }.getOrNull()

    /** Bayttan içe aktarma; "asset:dosyaadı" döner. */
    fun importImageBytes(doc: DocProject, bytes: ByteArray, ext: String = "png"): String {
        // The random suffix reduces name clashes between imports made in the same millisecond; a
        // name already taken is drawn again.
        var name: String
        do name = "img-${System.currentTimeMillis()}-${(0..999).random()}.$ext" while (File(assetDir(doc.id), name).exists())
        File(assetDir(doc.id), name).writeBytes(bytes)
        return "asset:$name"
    }
}
