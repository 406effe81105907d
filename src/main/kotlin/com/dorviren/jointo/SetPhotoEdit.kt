/*
 * Applies a photo edit to an image element and all its copies as one studio edit, resizing each
 * copy to keep its area when the aspect ratio changes.
 */
package com.dorviren.jointo

import kotlin.math.abs
import kotlin.math.sqrt

fun EditorState.setPhotoEdit(e: ImageEl, pe: PhotoEdit?, key: String = "photo") {
    if (e.locked) { setMessage(tr("Kilitli öğe düzenlenemez")); return }
    val old = PhotoEdits.of(e)
    // Skip when nothing would change, including an identity edit on an element that has none.
    if (old == pe || (old == null && pe?.isIdentity == true)) return
    val src = BitmapCache.get(e.path)
    // Both aspects stay null if the bitmap isn't cached, leaving sizes untouched.
    val newAspect = src?.let { PhotoEdits.aspect(it.width, it.height, pe ?: PhotoEdit()) }
    val oldAspect = src?.let { PhotoEdits.aspect(it.width, it.height, old ?: PhotoEdit()) }
    studioEdit(key) {
        for (c in copiesOf(e)) {
            PhotoEdits.set(c, pe)
            // Keep the element's area when the crop changes its aspect ratio
            if (newAspect != null && oldAspect != null && abs(newAspect - oldAspect) > 0.001f) {
                val area = abs(c.w * c.h)
                // For example, 200×100 (area 20000) with new aspect 1 gives about 141.4×141.4; a
                // negative width keeps its sign.
                val nw = sqrt(area * newAspect)
                val nh = area / nw.coerceAtLeast(0.001f)
                c.w = nw * (if (c.w < 0) -1 else 1)
                c.h = nh
            }
        }
    }
    touchAll()
}
