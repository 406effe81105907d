package com.dorviren.jointo

import java.io.File

class CollabAssets(val dir: File) {
    private val registry = java.util.concurrent.ConcurrentHashMap<String, File>()
    private val hashCache = java.util.concurrent.ConcurrentHashMap<String, String>()
    init { dir.mkdirs() }

    fun has(name: String) = file(name)?.isFile == true

    /** Resolve via registry, then the cache dir. */
    fun file(name: String): File? {
        if (!valid(name)) return null
        registry[name]?.let { if (it.isFile) return it }
        val cached = File(dir, name)
        return if (cached.isFile) cached else null
    }
    fun cachePath(name: String): File = File(dir, name)   // location of `name` inside the cache dir
    fun register(name: String, f: File) { if (valid(name)) registry[name] = f }

    /**
     * Return `f`'s mapped name. Fast path: a file in the cache dir already named
     * `<64hex>.<ext>` (that IS its identity) — O(1), no read of the (possibly
     * huge) bytes. Cold path: one SHA-256 pass per path/size/mtime, memoised so
     * repeated calls stay cheap.
     */
    fun nameOf(f: File): String? {
        // A valid name whose parent is the cache dir is its own identity, so it is returned
        // without reading or hashing the bytes.
        if (f.parentFile?.canonicalPath == dir.canonicalPath && valid(f.name)) return f.name
        if (!f.isFile) return null
        val ext = f.extension.lowercase()
        if (ext !in EXT) return null
        // Size and mtime in the key make an edited file miss the memo and be rehashed.
        val cacheKey = "${f.absolutePath}|${f.length()}|${f.lastModified()}"
        val h = hashCache.getOrPut(cacheKey) { sha256(f.readBytes()) }
        val name = "$h.$ext"
        register(name, f)
        return name
    }

    fun store(name: String, bytes: ByteArray): Boolean {
        // Bytes are kept only if their SHA-256 equals the name's hex part, so a stored file always
        // matches its name.
        if (!valid(name) || sha256(bytes) != name.substringBefore('.')) return false
        val out = File(dir, name)
        // write to a temp file first, then move it into place
        val tmp = File(dir, "$name.part")
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(out)) {
            out.writeBytes(bytes)
            tmp.delete()
        }
        return true
    }

    companion object {
        val EXT = setOf(
            "png", "jpg", "jpeg", "webp", "gif", "ttf", "otf",
            "m4a", "mp3", "wav", "aac", "ogg", "flac", "aif", "aiff",
            "glb", "gltf", "fbx", "dae", "obj", "mp4", "mov", "webm",
        )
        private val NAME = Regex("^[0-9a-f]{64}\\.[a-z0-9]{1,5}$")
        fun valid(name: String) = NAME.matches(name) && name.substringAfter('.') in EXT
        fun sha256(b: ByteArray) = java.security.MessageDigest.getInstance("SHA-256")
            .digest(b).joinToString("") { "%02x".format(it) }
    }
}
