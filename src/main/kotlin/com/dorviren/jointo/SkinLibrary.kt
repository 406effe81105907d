package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import java.io.File
import java.util.Locale

/**
 * The user's saved look-books: a `skins.json` index in the app's private data dir,
 * with each look's part images copied into a folder of their own. Deleting a look
 * removes that folder.
 */
object SkinLibrary {
    var skins by mutableStateOf<List<SkinLook>>(emptyList())
        private set
    @Volatile private var loadedFrom: String? = null

    private val dir: File get() = File(AppDirs.data, "skins")
    private val file: File get() = File(dir, "skins.json")

    @Synchronized fun load() {
        // Skips the read when this path is already loaded; a different data dir triggers a fresh
        // load. The path is recorded before reading, so a failed read is not retried.
        if (loadedFrom == file.path) return
        loadedFrom = file.path
        // A missing or malformed index yields an empty list rather than an error.
        skins = runCatching {
            val a = JSONArray(file.readText())
            List(a.length()) { SkinLook.fromJson(a.getJSONObject(it)) }
        }.getOrDefault(emptyList())
    }

    /** A saved look by id, or — failing that — by case-insensitive name. */
    fun find(ref: String): SkinLook? {
        load()
        return skins.firstOrNull { it.id == ref } ?: skins.firstOrNull { it.name.equals(ref, ignoreCase = true) }
    }

    /** Saves (or overwrites) [skin], copying its part images under its own id. Returns the stored copy. */
    @Synchronized fun save(skin: SkinLook): SkinLook {
        load()
        val own = File(dir, skin.id).apply { mkdirs() }
        // Cache the copy by SOURCE path: one source can feed several parts, and each
        // source gets a single copy in the look's folder, named after its slot and path hash.
        val copied = HashMap<String, String>()
        // Works on a copy, so the caller's parts keep their original src paths.
        val stored = skin.copyLook().also { l ->
            l.parts.forEach { p ->
                p.src = copied.getOrPut(p.src) {
                    val s = File(p.src)
                    // A source already in this look's folder is kept, so re-saving never copies a
                    // file onto itself.
                    if (s.parentFile?.canonicalPath == own.canonicalPath) p.src
                    else File(own, "${p.slot}-${Integer.toHexString(p.src.hashCode())}.${s.extension.ifEmpty { "png" }.lowercase(Locale.ROOT)}")
                        .also { s.copyTo(it, overwrite = true) }.absolutePath
                }
            }
        }
        // An existing id is replaced where it stands; a new look goes first.
        skins = if (skins.any { it.id == stored.id }) skins.map { if (it.id == stored.id) stored else it }
        else listOf(stored) + skins
        // Write failures are swallowed, so memory can run ahead of the file.
        persist()
        return stored
    }

    @Synchronized fun delete(skin: SkinLook) {
        load()
        skins = skins.filter { it.id != skin.id }
        persist()
        // The folder goes only after the index stops naming it.
        File(dir, skin.id).deleteRecursively()
    }

    private fun persist() {
        runCatching {
            dir.mkdirs()
            AtomicFiles.replace(
                File(dir, "skins.tmp"),
                file,
                JSONArray().apply { skins.forEach { put(it.toJson()) } }.toString(1),
            )
        }
    }
}
