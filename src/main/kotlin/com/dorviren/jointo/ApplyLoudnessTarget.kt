package com.dorviren.jointo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ölçümü arka planda yap, hedef ayarlarını projeye uygula ve sonuç metnini döndür. */
suspend fun applyLoudnessTarget(
    st: MusicEditorState,
    q: MusicProject,
    v: Double,
): String {
    // The measurement runs on the Default dispatcher, so the caller's thread is not held while it
    // scans.
    val r = Dispatchers.Default.let { withContext(it) { MusicLoudness.measure(q) } }
    // Only the target and gain are copied from q into the edited project.
    st.change(td("Hedefe sınırla")) {
        it.lufsTarget = q.lufsTarget
        it.loudGainDb = q.loudGainDb
    }
    return tdf(
        "%s LUFS, gerçek tepe %s dBTP",
        fmt("%.1f", r.integrated),
        fmt("%.1f", r.truePeakDb),
    )
}
