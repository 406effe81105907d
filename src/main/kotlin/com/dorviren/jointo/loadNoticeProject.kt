package com.dorviren.jointo

/**
 * The music project of a cloud recording notice: the one already imported from session [id], else
 * the session downloaded now ([MusicCloud.import]). Runs on the caller's thread; errors come back
 * as a failure.
 */
fun loadNoticeProject(id: String): Result<MusicProject> = runCatching {
    MusicStore.bySession(id) ?: MusicCloud.import(id)
}
