package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Film library: one JSON file per film in app storage, with a trash folder for deleted films. */
class FilmStore {
    private val dir = File(AppDirs.files, "films").apply { mkdirs() }

    /**
     * Files that fail to read or parse are skipped silently. The newest updatedAt comes first.
     */
    fun list(): List<Film> =
        (dir.listFiles { f -> f.extension == "json" } ?: emptyArray())
            .mapNotNull { runCatching { fromJson(JSONObject(it.readText())) }.getOrNull() }
            .sortedByDescending { it.updatedAt }

    fun load(id: String): Film? {
        // Returns null both for a missing file and for one that does not parse.
        val f = File(dir, "$id.json"); if (!f.isFile) return null
        return runCatching { fromJson(JSONObject(f.readText())) }.getOrNull()
    }

    fun save(f: Film, touch: Boolean = true) {
        // With touch off, updatedAt and the company tag both stay as they are.
        if (touch) f.updatedAt = System.currentTimeMillis()
        // Newly created films (first save after creation) are tagged with the active company,
        // unless that is the main one.
        if (touch && f.company == null && !File(dir, "${f.id}.json").exists()) {
            val a = Companies.activeId
            // The "main" company is stored as null, so its films carry no "company" key.
            f.company = if (a != "main") a else null
        }
        val tmp = File(dir, "${f.id}.tmp")
        val json = toJson(f).toString()
        AtomicFiles.replace(tmp, File(dir, "${f.id}.json"), json)
        // History receives exactly the JSON text that was written.
        History.noteAsync("f", f.id, json)
    }

    /** [record] reports the deletion through Cloud.noteDeleted. */
    fun delete(f: Film, record: Boolean = true) {
        // This deletes permanently with no trash copy, and a failed delete is not reported.
        File(dir, "${f.id}.json").delete()
        if (record) Cloud.noteDeleted(f.id)
    }

    /** Recycle-bin folder. */
    val trashDir: File get() = File(dir, "trash")

    /** Moves the film to trash instead of deleting it and records when; false if the film file is
     *  missing or the move fails. [record] reports the deletion through Cloud.noteDeleted. */
    fun trash(f: Film, record: Boolean = true, now: Long = System.currentTimeMillis()): Boolean {
        val src = File(dir, "${f.id}.json"); if (!src.isFile) return false
        trashDir.mkdirs()
        val moved = runCatching {
            // REPLACE_EXISTING overwrites an earlier trashed copy with the same id. The deletion
            // time is written only after the move.
            Files.move(src.toPath(), File(trashDir, "${f.id}.json").toPath(), StandardCopyOption.REPLACE_EXISTING)
            File(trashDir, "${f.id}.at").writeText("" + now)
        }.isSuccess
        if (!moved) return false
        if (record) Cloud.noteDeleted(f.id)
        return true
    }

    class Trashed(val film: Film, val deletedAt: Long)

    /**
     * Unreadable trash files are skipped. The most recently deleted film comes first.
     */
    fun trashed(): List<Trashed> =
        (trashDir.listFiles { x -> x.isFile && x.extension == "json" } ?: emptyArray())
            .mapNotNull { x -> runCatching { fromJson(JSONObject(x.readText())) }.getOrNull()?.let { Trashed(it, deletedAt(x)) } }
            .sortedByDescending { it.deletedAt }

    /**
     * The .at file takes precedence. If it is missing or not a number, the film file's
     * modification time is used.
     */
    private fun deletedAt(x: File): Long {
        val t = File(trashDir, "${x.nameWithoutExtension}.at")
        if (t.isFile) t.readText().trim().toLongOrNull()?.let { return it }
        return x.lastModified()
    }

    fun restore(id: String): Film? {
        val x = File(trashDir, "$id.json"); if (!x.isFile) return null
        val f = runCatching { fromJson(JSONObject(x.readText())) }.getOrNull() ?: return null
        // An existing live film with this id is kept, and the trashed copy is dropped anyway.
        // updatedAt becomes now, and save runs with touch off so the company tag stays as it was.
        if (!File(dir, "$id.json").isFile) { f.updatedAt = System.currentTimeMillis(); save(f, touch = false) }
        x.delete(); File(trashDir, "$id.at").delete()
        Cloud.noteRestored(id); return f
    }

    /**
     * Unlike delete and trash, this sends nothing to Cloud.
     */
    fun purge(id: String) { File(trashDir, "$id.json").delete(); File(trashDir, "$id.at").delete() }

    /** Deletes trashed films older than [days] days; returns how many were removed. */
    fun purgeExpired(now: Long = System.currentTimeMillis(), days: Int = 30): Int {
        // The Long literal keeps this in Long arithmetic. 30 days is 2_592_000_000 ms, which is
        // more than Int.MAX_VALUE.
        val cut = now - days * 86_400_000L
        val olds = (trashDir.listFiles { x -> x.isFile && x.extension == "json" } ?: emptyArray())
            .filter { deletedAt(it) < cut }
        olds.forEach { purge(it.nameWithoutExtension) }
        return olds.size
    }

    /** Rounds to 3 decimals. */
    private fun Float.r3(): Double = Math.round(this * 1000.0) / 1000.0

    fun toJson(f: Film): JSONObject = JSONObject()
        .put("id", f.id).put("name", f.name).put("w", f.width).put("h", f.height)
        .put("updatedAt", f.updatedAt)
        .put("music", f.music ?: JSONObject.NULL)
        .put("shots", JSONArray().apply {
            f.shots.forEach {
                // A null projectId is written as JSON null, which the reader detects with isNull.
                put(JSONObject().put("k", it.kind).put("p", it.projectId ?: JSONObject.NULL).put("t", it.title)
                    .put("st", it.subtitle).put("sec", it.seconds.toDouble()).put("r", it.repeat)
                    .put("tr", it.transition.name).put("c", it.color).put("id", it.id).apply {
                        // Optional fields only when they differ from the defaults.
                        if (it.trimIn != 0f) put("ti", it.trimIn.r3())
                        if (it.trimOut != 0f) put("to", it.trimOut.r3())
                        if (it.speed != 1f) put("sp", it.speed.r3())
                        if (it.muted) put("mu", true)
                        if (it.volume != 1f) put("vo", it.volume.r3())
                        // This default of 0.6 must match the read default below. Otherwise an
                        // omitted value would change on reload.
                        if (it.trSec != Film.TRANSITION_SEC) put("ts", it.trSec.r3())
                        it.video?.let { v -> put("v", v) }
                    })
            }
        })
        // Music settings only when they differ from the defaults.
        .apply {
            f.musicName?.let { put("mn", it) }
            if (f.musicStart != 0f) put("ms", f.musicStart.r3())
            if (f.musicVolume != 1f) put("mv", f.musicVolume.r3())
            if (f.musicFadeIn != 0f) put("mfi", f.musicFadeIn.r3())
            if (f.musicFadeOut != 0f) put("mfo", f.musicFadeOut.r3())
        }
        .apply {
            // Overlay fields are written in full, apart from the three optional ones below.
            if (f.overlays.isNotEmpty()) put("ov", JSONArray().apply {
                f.overlays.forEach {
                    put(JSONObject().put("p", it.projectId).put("s", it.start.r3()).put("l", it.length.r3())
                        .put("ti", it.trimIn.r3())
                        .put("pl", it.place.name).put("sc", it.scale.r3())
                        .put("mu", it.muted).put("vo", it.volume.r3()).put("id", it.id)
                        // Speech, voice and auto-caption only when set.
                        .apply {
                            if (it.speech.isNotEmpty()) put("sp", it.speech)
                            it.voice?.let { v -> put("vc", v) }
                            if (it.autoCaption) put("ac", true)
                        })
                }
            })
        }
        .apply {
            if (f.texts.isNotEmpty()) put("tx", JSONArray().apply {
                // Extra keys are put first, so a known key written after them replaces any
                // same-named leftover.
                f.texts.forEach { t ->
                    // Unknown keys kept from reading are written back first.
                    put(JSONObject().apply { t.extra?.let { x -> x.keys().forEach { k -> put(k, x.get(k)) } } }
                        .put("t", t.text).put("s", t.start.r3()).put("l", t.length.r3())
                        .put("y", t.style.name).put("sb", t.sub).put("c", t.color).put("id", t.id)
                        .apply {
                            t.source?.let { put("src", it) }
                            // Only when set.
                            t.anim?.let { a -> if (!a.isEmpty || a.extra != null) put("anim", a.toJson()) }
                            // An empty effect with no kept keys is left out, and reads back as
                            // whatever TextFx.fromJson gives for null.
                            t.tfx?.let { fx -> if (!fx.isEmpty || fx.extra != null) put("tfx", fx.toJson()) }
                            t.fontId?.let { put("ff", it) }
                            t.fontSrc?.let { put("ffs", it) }
                            // Text formatting only when set.
                            t.weight?.let { w -> put("fw", w) }
                            t.size?.let { sz -> put("fz", sz.r3()) }
                            t.align?.let { al -> put("al", al) }
                            t.lineH?.let { lh -> put("lh", lh.r3()) }
                            t.textColor?.let { tc -> put("tc", tc) }
                        })
                }
            })
        }
        .apply {
            // This "vc" key holds the voice clip list. The overlay "vc" is a separate per-overlay
            // string.
            if (f.voices.isNotEmpty()) put("vc", JSONArray().apply {
                f.voices.forEach {
                    put(JSONObject().put("src", it.src).put("n", it.name).put("st", it.start.r3())
                        .put("vol", it.volume.r3()).put("dur", it.duration.r3()).put("id", it.id))
                }
            })
        }
        .apply { f.company?.let { put("company", it) } }   // company the film belongs to

    // Keys a film text reads itself; any other key is kept in its extra.
    private val FILM_TEXT_KNOWN = setOf(
        "t", "s", "l", "y", "sb", "c", "id", "src", "anim", "tfx",
        "ff", "ffs", "fw", "fz", "al", "lh", "tc")

    /**
     * Missing "id", "name", "w", "h" or a shot's "k" throws. One bad shot fails the whole film,
     * and callers turn that into a skipped or null film.
     */
    fun fromJson(o: JSONObject): Film {
        val a = o.optJSONArray("shots") ?: JSONArray()
        val shots = ArrayList<Shot>()
        for (i in 0 until a.length()) {
            val s = a.getJSONObject(i)
            // A shot without "id" gets a fresh random 8-character id on every read. The id only
            // becomes stable once the film is saved again.
            shots += Shot(
                kind = s.getString("k"),
                projectId = if (s.isNull("p")) null else s.optString("p"),
                title = s.optString("t"), subtitle = s.optString("st"),
                seconds = s.optDouble("sec", 3.0).toFloat(), repeat = s.optInt("r", 1),
                transition = runCatching { Transition.valueOf(s.optString("tr", "DISSOLVE")) }
                    .getOrDefault(Transition.DISSOLVE),
                color = s.optInt("c", 0xFF6C4DF5.toInt()), id = s.optString("id", UUID.randomUUID().toString().take(8)),
                // Defensive clamps against a corrupt file.
                trimIn = s.optFloat("ti", 0f).coerceAtLeast(0f),
                trimOut = s.optFloat("to", 0f),
                speed = s.optFloat("sp", 1f).coerceIn(Film.SPEED_MIN, Film.SPEED_MAX),
                muted = s.optBoolean("mu", false),
                volume = s.optFloat("vo", 1f).coerceIn(0f, 2f),
                trSec = s.optFloat("ts", Film.TRANSITION_SEC).coerceIn(0.1f, 3f),
                video = s.optString("v", "").takeIf { it.isNotBlank() })
        }
        // A JSON null or blank music value becomes null.
        return Film(o.getString("id"), o.getString("name"), o.getInt("w"), o.getInt("h"),
            shots, o.optLong("updatedAt"), if (o.isNull("music")) null else o.optString("music").takeIf { it.isNotBlank() })
            .also {
                it.musicName = o.optString("mn", "").takeIf { s -> s.isNotBlank() }
                it.musicStart = o.optFloat("ms", 0f).coerceAtLeast(0f)
                it.musicVolume = o.optFloat("mv", 1f).coerceIn(0f, 2f)
                it.musicFadeIn = o.optFloat("mfi", 0f).coerceAtLeast(0f)
                it.musicFadeOut = o.optFloat("mfo", 0f).coerceAtLeast(0f)
                it.company = o.optString("company").takeIf { s -> s.isNotBlank() }
                o.optJSONArray("ov")?.let { a ->
                    for (j in 0 until a.length()) {
                        // Entries that are not objects are skipped instead of failing the film.
                        val v = a.optJSONObject(j) ?: continue
                        it.overlays += Overlay(
                            projectId = v.optString("p"),
                            start = v.optFloat("s", 0f).coerceAtLeast(0f),
                            length = v.optFloat("l", 3f).coerceAtLeast(Film.MIN_CLIP),
                            trimIn = v.optFloat("ti", 0f).coerceAtLeast(0f),
                            place = runCatching { OverlayPlace.valueOf(v.optString("pl")) }
                                .getOrDefault(OverlayPlace.BOTTOM_RIGHT),
                            scale = v.optFloat("sc", 0.45f).coerceIn(0.15f, 1f),
                            muted = v.optBoolean("mu", false),
                            volume = v.optFloat("vo", 1f).coerceIn(0f, 2f),
                            id = v.optString("id", "").ifBlank { UUID.randomUUID().toString().take(8) },
                            speech = v.optString("sp", ""),
                            voice = v.optString("vc", "").takeIf { s -> s.isNotBlank() },
                            autoCaption = v.optBoolean("ac", false))
                    }
                }
                o.optJSONArray("tx")?.let { a ->
                    for (j in 0 until a.length()) {
                        val t = a.optJSONObject(j) ?: continue
                        it.texts += FilmText(
                            text = t.optString("t"),
                            start = t.optFloat("s", 0f).coerceAtLeast(0f),
                            length = t.optFloat("l", 3f).coerceAtLeast(Film.MIN_CLIP),
                            style = runCatching { FilmTextStyle.valueOf(t.optString("y")) }
                                .getOrDefault(FilmTextStyle.TITLE),
                            sub = t.optString("sb", ""),
                            color = t.optInt("c", 0xFF6C4DF5.toInt()),
                            id = t.optString("id", "").ifBlank { UUID.randomUUID().toString().take(8) },
                            source = t.optString("src", "").takeIf { s -> s.isNotBlank() }).also { ft ->
                            ft.anim = ElemAnim.fromJson(t.optJSONObject("anim"))
                            ft.tfx = TextFx.fromJson(t.optJSONObject("tfx"))
                            ft.fontId = t.optString("ff", "").takeIf { s -> s.isNotBlank() }
                            ft.fontSrc = t.optString("ffs", "").takeIf { s -> s.isNotBlank() }
                            // Formatting only when its key is present, clamped to sane ranges.
                            if (t.has("fw")) ft.weight = t.optInt("fw", 400).coerceIn(100, 900)
                            // NaN or infinite sizes leave size null instead of clamping them.
                            if (t.has("fz")) ft.size = t.optFloat("fz", FilmTypo.SIZE_DEF).takeIf { s -> s.isFinite() }?.coerceIn(FilmTypo.SIZE_MIN, FilmTypo.SIZE_MAX)
                            if (t.has("al")) ft.align = t.optInt("al", 1).coerceIn(0, 2)
                            // Text colour is not range-checked. A non-numeric value reads as 0.
                            if (t.has("tc")) ft.textColor = t.optInt("tc")
                            if (t.has("lh")) ft.lineH = t.optFloat("lh", 1f).takeIf { s -> s.isFinite() }?.coerceIn(FilmTypo.LINE_MIN, FilmTypo.LINE_MAX)
                            // Keys this version doesn't know are preserved in extra.
                            val ex = JSONObject()
                            // Any key added to the text writer must also go into FILM_TEXT_KNOWN.
                            // Otherwise it is copied into extra on every read.
                            t.keys().forEach { k -> if (k !in FILM_TEXT_KNOWN) ex.put(k, t.get(k)) }
                            if (ex.length() > 0) ft.extra = ex
                        }
                    }
                }
                o.optJSONArray("vc")?.let { a ->
                    for (j in 0 until a.length()) {
                        val c = a.optJSONObject(j) ?: continue
                        it.voices += AudioClip(c.optString("src"), c.optString("n"),
                            c.optFloat("st", 0f), c.optFloat("vol", 1f), -1, c.optFloat("dur", 0f)
                        ).apply {
                            // A missing or empty id keeps the id the AudioClip constructor
                            // assigned.
                            val k = c.optString("id", "")
                            if (k.isNotEmpty()) id = k
                        }
                    }
                }
            }
    }

    /** Reads a float through optDouble; [def] when the key is missing or not a number. */
    private fun JSONObject.optFloat(k: String, def: Float): Float =
        optDouble(k, def.toDouble()).toFloat()

    /**
     * A stop request for activity [id]: when it is a film of this store, its last saved state is
     * rewritten (an interrupted write leaves no temp file behind).
     */
    fun requestSaveStop(id: String) {
        load(id)?.let { save(it, touch = false) }
    }

    companion object {
        /** True while the quit question (save or discard unsaved films) is up. */
        var saveQuitPrompt by androidx.compose.runtime.mutableStateOf(false)

        /** Undo / redo requests for the film editor; counters, so each press is a change. */
        var reqUndo by androidx.compose.runtime.mutableIntStateOf(0)
        var reqRedo by androidx.compose.runtime.mutableIntStateOf(0)

        /** Closes the quit question and stays. */
        fun saveQuitCancel() { saveQuitPrompt = false }

        /**
         * Saves what is open (the close guard the open editor installs), closes the question, waits
         * [graceMs] for writes in flight, then runs [then] (the quit).
         */
        fun requestSaveQuit(graceMs: Long, then: () -> Unit) {
            runCatching { CloseGuard.onClose?.invoke() }
            saveQuitPrompt = false
            if (graceMs > 0) Thread.sleep(graceMs)
            Updater.onQuit()
            then()
        }
    }
}
