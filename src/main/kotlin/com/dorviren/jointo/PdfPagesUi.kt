/*
 * Supplies a page-index-to-thumbnail state map that is filled from the PdfThumbs cache and then by
 * background rendering, so readers recompose as thumbnails arrive.
 */
package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Keeps a state map of page thumbnails and fills it in the background.
@Composable
fun rememberThumbs(st: DocEditorState, widthPx: Int): Map<Int, ImageBitmap> {
    // Keyed on doc and width, so a change to either starts from an empty map.
    val map = remember(st.doc, widthPx) { mutableStateMapOf<Int, ImageBitmap>() }

    // Each change to rev, doc or width restarts this effect, so a burst of edits only renders
    // after the last one settles.
    LaunchedEffect(st.rev, st.doc, widthPx) {
        delay(200) // debounce rapid edits

        val doc = st.doc.copy()
        val missing = mutableListOf<Int>()

        for (i in doc.pages.indices) {
            val spec = doc.pages[i]
            val key = PdfThumbs.key(doc, spec, widthPx)
            // Cache hits show at once and misses are queued for rendering.
            PdfThumbs.get(key)?.let { map[i] = it } ?: missing.add(i)
        }

        // purge out-of-range
        map.keys.filter { it >= doc.pages.size }.forEach { map.remove(it) }

        // Pages render six per background batch, and each batch is written back when it finishes,
        // so 14 missing pages render as 6, 6, 2.
        for (chunk in missing.chunked(6)) {
            val renders = withContext(Dispatchers.Default) {
                PdfThumbs.render(doc, chunk, widthPx) // -> Map<Int, ImageBitmap>
            }
            renders.forEach { (idx, bmp) -> map[idx] = bmp }
        }
    }

    return map
}
