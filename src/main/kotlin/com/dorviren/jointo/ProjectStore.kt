package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.gfx.Paint
import com.dorviren.jointo.gfx.RectF
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/** Proje dosyaları: files/projects/<id>.json — dosya adı projenin id'sidir.
 *  Sahiplik için ayrıca `company` alanı tutulur.
 */
class ProjectStore {
    private val dir = File(AppDirs.files, "projects").apply { mkdirs() }
    private val bgDir = File(AppDirs.files, "backgrounds").apply { mkdirs() }
    /**
     * This must stay after the `dir` initializer. Init blocks run in source order, and
     * `recoverTemps` reads `dir`.
     */
    init { recoverTemps() }
    private val imgDir = File(AppDirs.files, "images").apply { mkdirs() }

    companion object {
        /** Eşzamanlı yazımlar `.tmp` dosyasını karşılıklı ezmesin diye tüm yazımlar bu kilidin altında serileşir. */
        val writeLock = Any()
        /** Yükleme anında karantinaya alınan bozuk dosyalar (ad listesi). */
        val quarantined = CopyOnWriteArrayList<String>()
        /** Geçici dosya kurtarma süreç başına yalnız bir kez çalışır. */
        @Volatile private var recovered = false
        const val TRASH_DAYS = 30
    }

    /** Açılışta yarım kalmış `.tmp` dosyalarını kurtarır: aynı id'li `.json` yoksa ve `.tmp` geçerli JSON ise
     *  `.json` olarak taşınır, aksi halde `.tmp` silinir. */
    private fun recoverTemps() {
        // The flag is companion-level, so later `ProjectStore` instances skip the scan for the
        // rest of the process.
        if (recovered) return; recovered = true
        synchronized(writeLock) {
            dir.listFiles { f -> f.isFile && f.extension == "tmp" }?.forEach { t ->
                runCatching {
                    val j = File(dir, t.nameWithoutExtension + ".json")
                    // An existing `.json` always wins. A leftover `.tmp` replaces nothing and is
                    // deleted. It is promoted only when it parses as JSON and has no counterpart.
                    val ok = !j.exists() && runCatching { org.json.JSONObject(t.readText()) }.isSuccess
                    if (ok) Files.move(t.toPath(), j.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    else t.delete()
                }
            }
        }
    }

    /** Bozuk proje dosyalarının taşındığı alt klasör — `list()` taramalarına (`*.json`) girmez. */
    val corruptDir: File get() = File(dir, "corrupt")

    /** Bir proje dosyasını okur; okunamazsa null döner, çözümlenemezse dosyayı `corrupt/` altına taşır ve
     *  null döner. Toplu okumalar buradan geçer ki tek bir bozuk dosya listeyi çökertemesin. */
    private fun readProject(f: File): Project? {
        val text = try { f.readText() } catch (e: IOException) {
            System.err.println("Jointo: proje dosyası okunamadı (${f.name}): $e"); return null
        }
        return try {
            // The id comes from the file name, not from the JSON content.
            Json.fromJson(org.json.JSONObject(text), f.nameWithoutExtension)
        } catch (e: Exception) {
            quarantine(f, e); null
        }
    }

    private fun quarantine(f: File, cause: Exception) {
        System.err.println("Jointo: bozuk proje dosyası 'corrupt' klasörüne alındı: ${f.name} (${cause.javaClass.simpleName}: ${cause.message})")
        runCatching {
            val cd = corruptDir; cd.mkdirs()
            // Aynı id'nin geçmişi de korunsun diye zaman damgasını adın ardına ekle (üst üste yazma).
            val dst = File(cd, f.nameWithoutExtension + "-" + System.currentTimeMillis() + ".json")
            // If the move fails, the error is swallowed and the file stays in place. The next
            // `list()` or `load()` will try to quarantine it again.
            Files.move(f.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING)
            quarantined.add(dst.name)
        }
    }

    fun list(): List<Project> =
        (dir.listFiles { f -> f.isFile && f.extension == "json" } ?: emptyArray())
            .mapNotNull { readProject(it) }                                           // bozuk dosyalar çıkar, listeyi çökertmez
            .sortedByDescending { it.updatedAt }

    fun load(id: String): Project? =
        File(dir, "$id.json").takeIf { it.isFile }?.let { readProject(it) }

    /** Projeyi kaydeder. touch=true: `updatedAt` güncellenir; dosya henüz yoksa ve şirket etiketi boşsa
     *  etkin şirket ("main" dışında) etiket olarak yazılır. touch=false: proje olduğu gibi yazılır. */
    fun save(p: Project, touch: Boolean = true) {
        if (touch) p.updatedAt = System.currentTimeMillis()
        // The company tag is set only on the first save, while no file exists yet. A later save
        // keeps a null company as null.
        if (touch && p.company == null && !File(dir, "${p.id}.json").exists()) {
            val act = Companies.activeId; p.company = if (act != "main") act else null
        }
        write(p.id, Json.toJson(p).toString())
    }

    /** Ham JSON'u `.tmp` üzerinden proje dosyasına yazar ve geçmişe not eder. */
    fun write(id: String, json: String) {
        synchronized(writeLock) {
            AtomicFiles.replace(File(dir, "$id.tmp"), File(dir, "$id.json"), json)
            // This is noted inside the lock, so history entries follow the same order as the file
            // writes.
            History.noteAsync("p", id, json)
        }
    }

    /** [record]=false ise silme buluta bildirilmez. */
    fun delete(p: Project, record: Boolean = true) {
        File(dir, "${p.id}.json").delete()
        if (record) Cloud.noteDeleted(p.id)
        deleteFiles(p)
    }

    /** Çöp kutusu: silinen projeler burada durur ve [purgeExpired] ile [TRASH_DAYS] gün sonra tamamen silinir.
     *  Kayıt: `trash/<id>.json` + `trash/<id>.at`. */
    val trashDir: File get() = File(dir, "trash")

    /** [delete]'in geri alınabilir hâli: dosyayı çöp kutusuna taşır ve silinme anını yazar; [record] ise
     *  silmeyi buluta bildirir. Proje dosyası yoksa ya da taşınamazsa false döner. */
    fun trash(p: Project, record: Boolean = true, now: Long = System.currentTimeMillis()): Boolean = synchronized(writeLock) {
        val src = File(dir, "${p.id}.json")
        if (!src.isFile) return@synchronized false
        val td = trashDir; td.mkdirs()
        runCatching {
            Files.move(src.toPath(), File(td, "${p.id}.json").toPath(), StandardCopyOption.REPLACE_EXISTING)
            // If this write fails after the move, `deletedAt` falls back to the trashed file's
            // modification time.
            File(td, "${p.id}.at").writeText(now.toString())
        }.onFailure {
            System.err.println("Jointo: çöp kutusuna taşınamadı (${p.id}): $it"); return@synchronized false
        }
        if (record) Cloud.noteDeleted(p.id)
        true
    }

    class Trashed(val project: Project, val deletedAt: Long)

    fun trashed(): List<Trashed> =
        (trashDir.listFiles { f -> f.isFile && f.extension == "json" } ?: emptyArray())
            .mapNotNull { f ->
                val p = runCatching { Json.fromJson(org.json.JSONObject(f.readText()), f.nameWithoutExtension) }.getOrNull() ?: return@mapNotNull null
                Trashed(p, deletedAt(f.nameWithoutExtension, f))
            }
            .sortedByDescending { it.deletedAt }

    private fun deletedAt(id: String, f: File): Long =
        File(trashDir, "$id.at").takeIf { it.isFile }?.readText()?.trim()?.toLongOrNull() ?: f.lastModified()

    /** Çöpten geri al: projeyi [save] ile ana dizine yazar, çöpteki kaydı siler ve geri alımı buluta bildirir.
     *  Aynı id'li canlı bir proje varsa o döner ve çöpteki kopya yalnızca silinir. */
    fun restore(id: String): Project? = synchronized(writeLock) {
        val f = File(trashDir, "$id.json")
        if (!f.isFile) return@synchronized null
        val p = runCatching { Json.fromJson(org.json.JSONObject(f.readText()), id) }.getOrNull() ?: return@synchronized null
        // Canlı dosya varsa o kazanır; çöpteki eski kopyayla ezilmez.
        File(dir, "$id.json").takeIf { it.isFile }?.let { readProject(it) }?.let {
            f.delete(); File(trashDir, "$id.at").delete(); return@synchronized it
        }
        // `updatedAt` becomes now, so the restored project sorts first in `list()`; save runs with
        // touch off so the company tag stays as it was.
        p.updatedAt = System.currentTimeMillis(); save(p, touch = false)
        f.delete(); File(trashDir, "$id.at").delete()
        Cloud.noteRestored(id)
        p
    }

    /** Çöpteki projeyi ekli dosyalarıyla birlikte kalıcı olarak siler. */
    fun purge(id: String) = synchronized(writeLock) {
        val f = File(trashDir, "$id.json")
        val p = runCatching { Json.fromJson(org.json.JSONObject(f.readText()), id) }.getOrNull()
        f.delete(); File(trashDir, "$id.at").delete()
        if (p != null) deleteFiles(p)
        else { for (d in listOf(imgDir, File(AppDirs.files, "audio"), Assets3DDirs.models))
            d.listFiles { x -> x.name.startsWith(id) }?.forEach { it.delete() } }
    }

    /** [days] günden eski çöpleri temizler. Döndürür: kalıcı silinen sayısı. */
    fun purgeExpired(now: Long = System.currentTimeMillis(), days: Int = TRASH_DAYS): Int {
        // The `L` keeps the product in Long. The default of 30 days gives 30 × 86_400_000 =
        // 2_592_000_000 ms.
        val limit = now - days * 86_400_000L
        val old = (trashDir.listFiles { f -> f.isFile && f.extension == "json" } ?: emptyArray())
            .filter { deletedAt(it.nameWithoutExtension, it) < limit }
        old.forEach { purge(it.nameWithoutExtension) }
        return old.size
    }

    /** Silinen projenin dosyalarını diskte de temizler (ekteki resim / müzik / 3D modeller). */
    private fun deleteFiles(p: Project) {
        // Values starting with "res:" are not file paths and are skipped.
        p.bgImage?.takeIf { !it.startsWith("res:") }?.let { deleteIfOwned(File(it)) }
        p.music?.takeIf { !it.startsWith("res:") }?.let { deleteIfOwned(File(it)) }
        for (d in listOf(imgDir, File(AppDirs.files, "audio"), Assets3DDirs.models))
            // Imported files are named "<id>-<millis>.<ext>", so a prefix match finds them.
            d.listFiles { f -> f.name.startsWith(p.id) }?.forEach { it.delete() }
    }

    /** Dosyayı yalnızca uygulama veri kökünün altındaysa siler; kökün kendisini ya da dışını silmez. */
    internal fun deleteIfOwned(f: File): Boolean {
        val root = runCatching { AppDirs.data.canonicalFile.toPath() }.getOrNull() ?: return false
        val t = runCatching { f.canonicalFile.toPath() }.getOrNull() ?: return false
        // Both paths are canonical, so ".." and links are resolved first. `Path.startsWith`
        // compares whole components, so "/data2" is not under "/data".
        return t.startsWith(root) && t != root && f.delete()   // köke değil altındakine
    }

    /** Hafızayı şişirmemek için büyük görselleri küçült. */
    private fun decodeScaled(f: File, maxSide: Int): Bitmap? {
        val src = Bitmap.decode(f.readBytes()) ?: return null
        // Example: 4000×3000 with maxSide 1600 gives k = 0.4, so the output is 1600×1200. `minOf`
        // caps k at 1, so images are never upscaled.
        val k = minOf(1f, maxSide.toFloat() / maxOf(src.width, src.height))
        // The decoded source is returned as is, and the caller recycles it.
        if (k >= 1f) return src
        // A very thin image can round to 0; for example, 10000×3 at k = 0.16 gives a height of
        // 0.48. The minimum keeps each side at least 1.
        val w = (src.width * k).toInt().coerceAtLeast(1)
        val h = (src.height * k).toInt().coerceAtLeast(1)
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(src, null, RectF(0f, 0f, w.toFloat(), h.toFloat()), Paint(2))
        src.recycle()                                          // kaynağı serbest bırak
        return out
    }

    /** Seçilen resmi (en fazla 1600 px) PNG olarak içe alır; (yol, genişlik, yükseklik) döner, hata olursa null. */
    fun importImage(file: File, id: String): Triple<String, Int, Int>? {
        return runCatching {
            // This `return` exits `importImage` itself, not just the lambda.
            val bmp = decodeScaled(file, 1600) ?: return null
            val f = File(imgDir, "$id-${System.currentTimeMillis()}.png")
            f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }   // yazım hatası → runCatching → null
            // The width and height are read before `recycle`.
            Triple(f.absolutePath, bmp.width, bmp.height).also { bmp.recycle() }
        }.getOrNull()
    }

    /** Seçilen (büyük) görseli arka plan için hafif JPEG'e dönüştürüp içe al. */
    fun importBackground(file: File, id: String, maxSide: Int = 2200): String? {
        return runCatching {
            val bmp = decodeScaled(file, maxSide) ?: return null
            val f = File(bgDir, "$id-${System.currentTimeMillis()}.jpg")   // JPEG kodlayıcı hatası da burada yakalanır
            f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            bmp.recycle()
            f.absolutePath
        }.getOrNull()
    }

    /** Projects the user pinned to a window of their own; Compose state, so the windows follow. */
    val pinnedIds = androidx.compose.runtime.mutableStateListOf<String>()

    fun pin(id: String) { if (id !in pinnedIds) pinnedIds.add(id) }

    fun unpin(id: String) { pinnedIds.remove(id) }

    /** Title of the window of project [id]: "Jointo · <name>", or the id when it cannot be read. */
    fun windowTitle(id: String): String = "Jointo · " + (load(id)?.name ?: id)

    /**
     * A stop request for activity [id]: a pinned project closes its window. True when [id] is no
     * project of this store, so the request goes on to the films.
     */
    fun onRequestStop(id: String): Boolean {
        unpin(id)
        return !File(dir, "$id.json").isFile
    }
}
