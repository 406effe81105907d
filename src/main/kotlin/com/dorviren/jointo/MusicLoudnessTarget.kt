package com.dorviren.jointo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The master card's loudness target: a copy of the song is normalised to [target] LUFS
 * ([normalizeMix], Pro mastering) and its target and gain are taken into the project in one undo
 * step ([applyLoudnessTarget]). The text for the editor's message comes back; on the free plan it
 * is the gate's own text.
 */
suspend fun musicLoudnessTarget(st: MusicEditorState, target: Double): String = runCatching {
    val q = st.project.copy()
    // The mix is rendered and measured several times; that stays off the caller's (UI) thread.
    withContext(Dispatchers.Default) { normalizeMix(q, target) }
    applyLoudnessTarget(st, q, target)
}.getOrElse { if (it is MusicProLocked) MusicPro.lockedText(it.feature) else td("Olmadı") + ": " + (it.message ?: "") }
