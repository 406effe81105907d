package com.dorviren.jointo

import java.awt.GraphicsEnvironment
import javax.swing.SwingUtilities
import org.json.JSONArray
import org.json.JSONObject

/**
 * Yapay zekâ işlemleri için veri köprüsü.
 *
 * İş parçacığı modeli: gövde Swing olay iş parçacığında (headless ortamda
 * doğrudan), `synchronized` içinde çalışır.
 */
object OpsHub {

    /** Çalışan proje düzenleyicisi (varsa). */
    @Volatile var editor: EditorState? = null

    /** Bir projeyi düzenleyicide açan geri çağrı (varsa). */
    @Volatile var openInEditor: ((Project) -> Unit)? = null

    /** Headless ortamda doğrudan çalış (EDT gerekmez). */
    @Volatile var headless: Boolean = false

    val store: ProjectStore by lazy { ProjectStore() }
    val films: FilmStore by lazy { FilmStore() }

    /** Belge başına [OpsDoc]'a verilen kalıcı eşlem. */
    private val keys = HashMap<String, MutableMap<String, String>>()

    private val lock = Any()

    /**
     * Runs block directly when headless or already on the EDT, since invokeAndWait cannot be
     * called from the EDT itself; the lock serializes every call either way.
     */
    fun <T> onUi(block: () -> T): T {
        if (headless || GraphicsEnvironment.isHeadless() ||
            SwingUtilities.isEventDispatchThread()
        ) return synchronized(lock) { block() }
        var result: Result<T>? = null
        // runCatching carries the block's exception back so it is rethrown on the caller's thread;
        // invokeAndWait returns after the runnable ran, so result is set.
        SwingUtilities.invokeAndWait { result = runCatching { synchronized(lock) { block() } } }
        return result!!.getOrThrow()
    }

    /**
     * Only an unfrozen editor showing this same project counts as live.
     */
    private fun liveEditor(id: String): EditorState? =
        editor?.takeIf { it.project.id == id && !it.frozen }

    /** Projenin kopyası (açık düzenleyici varsa ondan, yoksa depodan). */
    fun snapshot(projectId: String): Project = onUi {
        // The JSON round-trip gives a detached copy, so changes to it do not reach the editor.
        liveEditor(projectId)?.let { Ids.ensure(it.project); Json.fromJson(Json.toJson(it.project)) }
            ?: store.load(projectId)
            ?: throw OpsError("project '$projectId' not found (list_projects shows ids)")
    }

    /** Açık (dondurulmamış) düzenleyicinin proje kimliği; yoksa null. */
    fun openProjectId(): String? = editor?.takeIf { !it.frozen }?.project?.id

    /** Sonuç bildirimi: hangi belge, hangi etiket, işlem sonucu, canlı düzenleyiciye mi uygulandı. */
    class Change(
        val docId: String,
        val label: String,
        val result: OpsResult,
        val live: Boolean,
    )

    /**
     * [compute] ile üretilen işlemleri projeye uygular; açık düzenleyici varsa
     * ona uygulayıp kaydeder, yoksa depoya kaydeder.
     */
    fun mutate(
        projectId: String,
        label: String,
        friendly: Boolean = false,
        compute: OpsDoc.() -> JSONArray,
    ): Change = onUi {
        val editor = liveEditor(projectId)
        val project = editor?.project
            ?: store.load(projectId)
            ?: throw OpsError("project '$projectId' not found (list_projects shows ids)")
        Ids.ensure(project)
        /**
         * The key map is kept per project id across calls; film documents use a "film:" prefix so
         * they cannot collide with project ids.
         */
        val doc = OpsDoc(DocKind.PROJECT, Json.toJson(project), keys.getOrPut(projectId) { HashMap() })
        val ops = compute(doc)
        val result = Ops.apply(doc, ops, friendly, Ops.validateProject)
        /**
         * Nothing is written when no operation was applied.
         */
        if (result.count > 0) {
            val json = doc.json.toString()
            // An open editor takes the new JSON and saves at once; the store is written only when
            // no editor is live.
            if (editor != null) {
                editor.replaceProjectJson(json, trf("Yapay zekâ: %s", label))
                editor.message = trf("Yapay zekâ: %s", label)
                editor.saveNow()
            } else {
                store.save(Json.fromJson(JSONObject(json)))
            }
        }
        Change(projectId, label, result, editor != null)
    }

    /**
     * [block] projenin dondurulmuş bir [EditorState] kopyası üzerinde çalışır;
     * oluşan fark işlem olarak uygulanır. [block]'un değeri de döner.
     */
    fun <T> macro(projectId: String, label: String, block: (EditorState) -> T): Pair<Change, T> {
        var out: T? = null
        val change = mutate(projectId, label, false) {
            // block edits a copy of the document, and the frozen flag keeps that state from ever
            // counting as the live editor.
            val p = Json.fromJson(JSONObject(json.toString()))
            val st = EditorState(p, store).also { it.frozen = true }
            out = block(st)
            Ids.ensure(p)
            // The difference between the document and the edited copy becomes the operation list
            // that mutate applies.
            OpsDiff.diff(this, Json.toJson(p))
        }
        // The cast is unchecked because T may be nullable; if compute throws, mutate throws before
        // this point.
        @Suppress("UNCHECKED_CAST")
        return change to (out as T)
    }

    // ── Film belgesi (düzenleyici yok) ─────────

    fun filmSnapshot(filmId: String): Film = onUi {
        films.load(filmId) ?: throw OpsError("film '$filmId' not found")
    }

    /**
     * [block] filmin kopyası üzerinde çalışır, oluşan fark işlem olarak
     * uygulanır; [block]'un değeri de döner.
     */
    fun <T> filmMacro(filmId: String, label: String, block: (Film) -> T): Pair<Change, T> =
        onUi {
            val film = films.load(filmId) ?: throw OpsError("film '$filmId' not found")
            val doc = OpsDoc(DocKind.FILM, films.toJson(film), keys.getOrPut("film:$filmId") { HashMap() })
            // block works on a parsed copy, and the diff against doc produces the operations.
            val f = films.fromJson(JSONObject(doc.json.toString()))
            val out = block(f)
            val ops = OpsDiff.diff(doc, films.toJson(f))
            // The validator only checks that the resulting JSON still parses as a Film.
            val result = Ops.apply(doc, ops, false) { films.fromJson(JSONObject(it.toString())); Unit }
            if (result.count > 0) films.save(films.fromJson(doc.json))
            // Films have no editor, so live is always false.
            Change(filmId, label, result, false) to out
        }

    /** Verilen işlem dizisini filme uygular ve değişiklik varsa kaydeder. */
    fun filmOps(filmId: String, label: String, ops: JSONArray, friendly: Boolean): Change =
        onUi {
            val film = films.load(filmId) ?: throw OpsError("film '$filmId' not found")
            val doc = OpsDoc(DocKind.FILM, films.toJson(film), keys.getOrPut("film:$filmId") { HashMap() })
            val result = Ops.apply(doc, ops, friendly) { films.fromJson(JSONObject(it.toString())); Unit }
            if (result.count > 0) films.save(films.fromJson(doc.json))
            Change(filmId, label, result, false)
        }
}
