package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Documents shared with the user. Two receive paths:
 *  - **Direct**: `viaStudent = false`.
 *  - **Via an enrollment**: `viaStudent = true`.
 */
object DocShares {
    val received: SnapshotStateList<ApiDocShare> = mutableStateListOf()

    /** Shown in an info dialog. */
    var popup by mutableStateOf<ApiDocShare?>(null)

    /** A share being composed; held globally so any screen can start it. */
    var compose by mutableStateOf<ShareTarget?>(null)

    /** Opens a received animation project in the editor; set by the UI. */
    var openProject: ((Project) -> Unit)? = null

    /** IDs received via an enrollment — kept across refreshes. */
    private val viaStudent = mutableSetOf<Long>()

    /** IDs already shown as a popup — won't reappear. */
    private val announced = mutableSetOf<Long>()

    /** Polls both receive paths — blocking. Returns null on any error other than 401. */
    fun fetch(api: CollabApi = CollabApi.default):
            Pair<List<ApiDocShare>, Set<Long>>? {
        val out = ArrayList<ApiDocShare>()
        val student = HashSet<Long>()
        // Direct: requires auth.
        val d = runCatching { api.receivedDocShares(false) }
        // A 401 on the direct path counts as no shares rather than a failure, so the enrollment
        // path is still polled.
        if (d.isSuccess) out += d.getOrThrow() else if ((d.exceptionOrNull() as? CollabApiError)?.status != 401) return null
        // Via an enrollment — only when one exists; a 401 is ignored here as well.
        if (api.enrollment != null) {
            val s = runCatching { api.receivedDocShares(true) }
            if (s.isSuccess) {
                // These IDs let open and decline later call the endpoints with the enrollment
                // flag.
                s.getOrThrow().forEach { student += it.id }
                out += s.getOrThrow()
            } else if ((s.exceptionOrNull() as? CollabApiError)?.status != 401) return null
        }
        return out to student
    }

    /** Pull results onto the UI; a new pending share pops up. */
    fun apply(list: List<ApiDocShare>, student: Set<Long>) {
        // The set is replaced, not merged, so an ID keeps the enrollment flag only while the
        // latest fetch returns it that way.
        viaStudent.clear(); viaStudent += student
        received.apply { clear(); addAll(list) }
        // Drops a popup whose share vanished from the latest list.
        if (popup != null && list.none { it.id == popup!!.id }) popup = null
        if (popup == null) {
            // First pending share that hasn't been shown yet.
            popup = list.firstOrNull { it.id !in announced && it.status == "pending" }
        }
        // Every listed ID is marked, pending or not, so only one popup appears per apply; other
        // new pending shares in the same batch never pop up.
        announced += list.map { it.id }
    }

    /** Fetches on the IO dispatcher and applies the result; false if the fetch failed. */
    suspend fun refresh(): Boolean {
        // Both a null from fetch and any thrown error yield false and leave the current state
        // untouched.
        val r = withContext(Dispatchers.IO) { runCatching { fetch() }.getOrNull() }
            ?: return false
        apply(r.first, r.second)
        return true
    }

    /**
     * Downloads the share and saves a local copy — blocking.
     * Doc package → a local document; anything else → a local project.
     */
    fun fetchCopy(api: CollabApi, s: ApiDocShare, student: Boolean): Any {
        val tmp = File.createTempFile("jointo-paylasim", ".jointo", AppDirs.cache)
        val tmpIn = try { api.download(api.openDocShare(s.id, student), tmp) }
            catch (e: Throwable) { tmp.delete(); throw e }
        // The temp file is deleted even when the import throws.
        try {
            val f = s.title.ifBlank { tr("Paylaşılan") }
            return if (DocPackage.isDoc(tmpIn))
                DocPackage.import(tmpIn, f)
                    ?: throw CollabApiError(tr("Dosya okunamadı ya da bozuk"), null, 0)
            else {
                // The imported project takes the share title and is saved again under that name.
                val p = Backup.importPackage(Collab.store, tmpIn)
                    ?: throw CollabApiError(
                        tr("Proje dosyası geçersiz (.jointo bekleniyordu)."), null, 0)
                p.name = f
                Collab.store.save(p)
                p
            }
        } finally { tmpIn.delete() }
    }

    /**
     * Downloads the share and opens the local copy (document → [DocNav], project → [openProject]).
     * On success returns the opened name.
     */
    suspend fun open(s: ApiDocShare): Result<String> {
        // Must match the path the share arrived by, or the server is asked on the wrong route.
        val student = s.id in viaStudent
        val r = withContext(Dispatchers.IO) {
            runCatching { fetchCopy(CollabApi.default, s, student) }
        }
        if (r.isSuccess) {
            // Opened from the popup → close it.
            if (popup?.id == s.id) popup = null
            // Mark it "opened" in the received list (it stays).
            val i = received.indexOfFirst { it.id == s.id }
            // The element is replaced rather than mutated so the state list notifies the UI.
            if (i >= 0) received[i] = ApiDocShare(
                s.id, s.title, s.docKind, s.message, s.size,
                s.senderName, "opened", s.createdAt, s.expiresAt, s.recipients
            )
            return Result.success(when (val f = r.getOrThrow()) {
                is DocProject -> { DocNav.open(f); f.name }
                is Project -> { openProject?.invoke(f); f.name }
                else -> ""
            })
        }
        // Reached only on failure, so the exception is non-null.
        return Result.failure(r.exceptionOrNull()!!)
    }

    /** Declines the share and drops it from the list. */
    suspend fun decline(s: ApiDocShare): Result<Unit> {
        val r = withContext(Dispatchers.IO) {
            runCatching { CollabApi.default.declineDocShare(s.id, s.id in viaStudent) }
        }.onFailure { e ->
            // 410 = the share is already gone: nothing to decline, just drop it from the list.
            if ((e as? CollabApiError)?.status != 410) return Result.failure(e)
        }
        received.removeAll { it.id == s.id }
        if (popup?.id == s.id) popup = null
        return Result.success(Unit)
    }

    /** Kind label for the type tag: "project" → animation project, anything else → document. */
    fun kindLabel(kind: String): String =
        if (kind == "project") tr("animasyon projesi") else tr("belge")

    /** Popup line: sender (or a generic user) and the share title. */
    fun line(s: ApiDocShare): String =
        trf("%s seninle “%s” paylaştı.", s.senderName.ifBlank { tr("Bir kullanıcı") }, s.title)
}
