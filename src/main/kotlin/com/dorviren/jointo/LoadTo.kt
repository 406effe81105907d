package com.dorviren.jointo

import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Loads the file at [path] onto deck [d]. Decoding and analysis run off the main thread and reuse
 * the library's stored analysis when the file is unchanged; the track is then handed to the
 * engine. While it runs the deck is in [DjScreenState.loading], and the toast reports the result.
 * A second load onto a deck that is still loading is ignored.
 */
internal fun loadTo(st: DjScreenState, d: Int, path: String, scope: CoroutineScope) {
    if (d in st.loading.value) return
    st.loading.value = st.loading.value + d
    st.toast.work(djf("%s yükleniyor: %s", deckName(d), File(path).nameWithoutExtension), scope,
        doneText = { ok -> if (ok) djf("%s hazır", deckName(d)) else null }) {
        try {
            val t = DjTrack.load(path, st.library.cached(path)) ?: return@work false
            // The library keeps the analysis, so the next load of this file skips it.
            st.library.remember(t); st.libRev++
            // The engine answers on its audio thread; no answer within 5 s counts as a failure.
            withTimeoutOrNull(5000) {
                suspendCancellableCoroutine { c -> st.engine.load(d, t) { ok -> if (c.isActive) c.resume(ok) } }
            } ?: false
        } finally {
            st.loading.value = st.loading.value - d
        }
    }
}
