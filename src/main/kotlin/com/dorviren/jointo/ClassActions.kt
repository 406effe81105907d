/*
 * Moves class projects and assignments between the local store and a `CollabApi`: importing a
 * downloaded package, submitting work, and creating assignments. Each action writes a temporary
 * package or video file and deletes it in `finally`, so the files do not remain whether the call
 * succeeds or fails.
 */
package com.dorviren.jointo

import java.io.File

object ClassActions {
    /** Projeyi paket olarak indirip içe alır → yerel proje. */
    fun importRemote(api: CollabApi, url: String, name: (Project) -> String): Project {
        // The download target is created in the app cache directory and deleted if the download
        // throws.
        val dst = File.createTempFile("jointo-sinif", ".jointo", AppDirs.cache)
        val tmp = try {
            api.download(url, dst)
        } catch (e: Throwable) { dst.delete(); throw e }
        // The downloaded file is removed whether the import succeeds or not, and a null import is
        // reported as a `CollabApiError`.
        val p = try {
            Backup.importPackage(Collab.store, tmp)
                ?: throw CollabApiError(tr("Proje dosyası geçersiz (.jointo bekleniyordu)."), null, 0)
        } finally { tmp.delete() }
        p.name = name(p)
        Collab.store.save(p)
        return p
    }

    /** Ödev gönder: proje paketi + isteğe bağlı önizleme (MP4). */
    fun submit(
        api: CollabApi, assignmentId: Long, p0: Project, preview: Boolean, note: String?,
        progress: (String) -> Unit = {},
    ): ApiSubmission {
        // The stored copy is preferred, and the passed project is used only when the store has no
        // project with that id.
        val p = Collab.store.load(p0.id) ?: p0
        val pkg = packageOf(p)
        var video: File? = null
        try {
            if (preview) {
                progress(tr("Önizleme hazırlanıyor…"))
                video = Exporter.export(
                    p, ExportOpts(ExportFormat.MP4,
                        side = 480, watermark = !Pro.active),
                ) { }
                // A preview over 25 MiB (26,214,400 bytes) is deleted, and the submission is sent
                // without a video.
                if (video.length() > 25L * 1024 * 1024) { video.delete(); video = null }
            }
            progress(tr("Gönderiliyor…"))
            return api.submit(assignmentId, pkg, video, note)
        } finally {
            pkg.delete(); video?.delete()
        }
    }

    /** Ödev oluştur; isteğe bağlı şablon proje paketiyle. */
    fun createAssignment(
        api: CollabApi, classId: Long, title: String, description: String?, due: String,
        starter: Project?,
    ): ApiAssignment {
        // The package is null when there is no starter project, and then nothing is attached.
        val pkg = starter?.let { packageOf(Collab.store.load(it.id) ?: it) }
        try {
            return api.createAssignment(classId, title.trim(), description, dueIso(due), pkg)
        } finally {
            pkg?.delete()
        }
    }
}
