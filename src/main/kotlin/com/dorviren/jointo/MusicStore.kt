package com.dorviren.jointo

import androidx.compose.runtime.mutableIntStateOf
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Proje deposu: proje başına bir JSON dosyası, atomik yazma;
 * silme çöp klasörüne taşımadır.
 */
object MusicStore {
    /**
     * Compose state: screens reading it refresh after any save or delete.
     */
    val rev = mutableIntStateOf(0)   // kayıt ve silmede artar

    val dir: File get() = File(AppDirs.data, "music").also { it.mkdirs() }
    val audioDir: File get() = File(dir, "audio").also { it.mkdirs() }
    val inboxDir: File get() = File(dir, "inbox").also { it.mkdirs() }
    private val trash: File get() = File(dir, "trash").also { it.mkdirs() }

    fun file(id: String) = File(dir, "$id.json")
    fun audio(name: String) = File(audioDir, name)

    /** Tüm projeler, en son değişenden itibaren. */
    fun list(): List<MusicProject> =
        (dir.listFiles { f -> f.isFile && f.extension == "json" } ?: emptyArray())
            .mapNotNull { runCatching { MusicProject.from(JSONObject(it.readText())) }.getOrNull() }
            .sortedByDescending { it.modified }

    fun load(id: String): MusicProject? {
        // Geçersiz kimlik için dosyaya bakılmaz
        if (!MusicNames.validId(id)) return null
        return runCatching { MusicProject.from(JSONObject(file(id).readText())) }.getOrNull()
    }

    /** Oturumdan türetilmiş (ya da o kimlikteki) proje — yoksa null. */
    fun bySession(sessionId: String): MusicProject? =
        list().firstOrNull { it.sourceSession.equals(sessionId, true) || it.id.equals(sessionId, true) }

    /**
     * Serialized because every save of one id shares the same .part file.
     */
    @Synchronized
    fun save(p: MusicProject, touch: Boolean = true) {
        if (touch) p.modified = System.currentTimeMillis()
        // Yeni proje, etkin şirket "main" değilse o şirkete bağlanır
        val f = file(p.id)
        // Only on the first touching save of a project with no file yet.
        if (touch && p.company == null && !f.exists())
            p.company = Companies.activeId.takeIf { it != "main" }
        val tmp = File(f.parentFile, "${f.name}.part")
        tmp.writeText(p.toJson().toString(1))
        // renameTo can fail when the target exists, so delete and retry; a crash in between leaves
        // only the .part file.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        rev.intValue++
    }

    fun delete(id: String) {
        val f = file(id)
        // The timestamp keeps repeated deletes of one id apart.
        if (f.isFile) f.renameTo(File(trash, "$id-${System.currentTimeMillis()}.json"))
        rev.intValue++
    }

    fun create(name: String, bpm: Double = 120.0): MusicProject {
        val p = MusicProject(name = name, bpm = bpm)
        p.tracks.add(MTrack(MusicNames.newId(), "${td("Kanal")} 1", MusicColors.track(0)))
        // A touching first save: a new project takes the active company, as projects and films do.
        save(p)
        return p
    }

    /** Ses dosyasını çözüp WAV olarak ses klasörüne yazar; yeni dosya adını döner. */
    fun importAudio(src: File): String? {
        val s = MusicSamples.decodeFile(src) ?: return null
        val name = MusicNames.newFile()
        MusicWav.write(audio(name), s.l, s.r)
        return name
    }

    fun sha256(f: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { i -> val b = ByteArray(65536); while (true) { val n = i.read(b); if (n < 0) break; d.update(b, 0, n) } }
        // 64 lowercase hex characters.
        return d.digest().joinToString("") { "%02x".format(it) }
    }
}
