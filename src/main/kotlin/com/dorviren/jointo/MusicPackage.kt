/*
 * Packs a music project into a ZIP and restores one from it. Export writes the project JSON first,
 * then each listed audio file that exists and has a valid name, then a README. Import stores each
 * valid audio entry under its lowercased name, or under a fresh name when different content
 * already holds it. It then rewrites the "file" fields in tracks and pads through that name map,
 * gives the project a new id and saves it.
 */
package com.dorviren.jointo

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/** `.jointomusic` = ZIP: project.json + audio/<file>.wav + README. */
object MusicPackage {
    const val EXT = "jointomusic"

    fun export(p: MusicProject, f: File): File {
        f.parentFile?.mkdirs()
        ZipOutputStream(f.outputStream().buffered()).use { z ->
            z.putNextEntry(ZipEntry("project.json"))
            // toString(1) indents the JSON by one space per level.
            z.write(p.toJson().toString(1).toByteArray(Charsets.UTF_8))
            z.closeEntry()
            p.files().forEach { n ->
                val a = MusicStore.audio(n)
                // Missing files and invalid names are skipped, so the JSON may still name audio
                // the ZIP lacks.
                if (a.isFile && MusicNames.validFile(n)) {
                    z.putNextEntry(ZipEntry("audio/$n"))
                    a.inputStream().use { it.copyTo(z) }
                    z.closeEntry()
                }
            }
            z.putNextEntry(ZipEntry("README.txt"))
            z.write(
                ("Jointo music project package. Open with Jointo → Music → " +
                    "Import package.\nPowered by Northwind Labs\n").toByteArray(Charsets.UTF_8)
            )
            z.closeEntry()
        }
        return f
    }

    /** Yeni kimlikle içe aktarır; duplikat dosya adı varsa özgünleşir. */
    fun import(f: File): MusicProject {
        var jsonRaw: JSONObject? = null
        val map = HashMap<String, String>() // eski wav adı -> kaydedilen ad
        ZipInputStream(f.inputStream().buffered()).use { z ->
            while (true) {
                val e = z.nextEntry ?: break
                when {
                    e.name == "project.json" ->
                        jsonRaw = JSONObject(z.readBytes().toString(Charsets.UTF_8))
                    e.name.startsWith("audio/") -> {
                        val old = e.name.removePrefix("audio/")
                        // continue moves to the next entry without reading this one.
                        if (!MusicNames.validFile(old)) continue
                        val tmp = File(AppDirs.cache, "pkg-${System.nanoTime()}.wav")
                        // ZipInputStream stops reading at the end of the current entry, so only
                        // this file's bytes are copied.
                        tmp.outputStream().use { z.copyTo(it) }
                        val target = MusicStore.audio(old.lowercase())
                        // Example: the store holds kick.wav and the ZIP holds Kick.wav. If they
                        // have the same length and hash, the name "kick.wav" is reused. If they
                        // differ, a name from MusicNames.newFile() is used. Hashes are compared
                        // only when the lengths match.
                        val name = if (
                            target.isFile &&
                            (target.length() != tmp.length() ||
                                MusicStore.sha256(target) != MusicStore.sha256(tmp))
                        ) MusicNames.newFile() else old.lowercase()
                        if (!MusicStore.audio(name).isFile) tmp.copyTo(MusicStore.audio(name))
                        tmp.delete()
                        // The map is keyed by the name as written in the ZIP, matching the project
                        // JSON.
                        map[old] = name
                    }
                }
            }
        }
        // This check runs after every audio entry has been stored.
        val j = jsonRaw ?: throw MusicOps.OpError("not a Jointo music package (project.json missing)")
        require(j.optString("format") == "jointo-music") { "not a Jointo music project" }
        // audio alanlarını yeni dosya adlarına çevir
        fun remap(x: Any?) {
            when (x) {
                is JSONObject -> for (k in x.keys().asSequence().toList()) {
                    val v = x.opt(k)
                    if (k == "file" && v is String && v in map) x.put(k, map[v])
                    else remap(v)
                }
                is JSONArray -> for (i in 0 until x.length()) remap(x.opt(i))
            }
        }
        remap(j.optJSONArray("tracks"))
        remap(j.optJSONArray("pads"))
        j.put("id", MusicNames.newId()) // çakışma olmasın
        // sourceSession is cleared before the project is saved.
        return MusicProject.from(j).also { it.sourceSession = null; MusicStore.save(it) }
    }
}
