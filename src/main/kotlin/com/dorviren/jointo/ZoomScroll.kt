package com.dorviren.jointo

import androidx.compose.foundation.ScrollState

/** Scrolls the timeline to the horizontal offset a zoom step produced. */
suspend fun zoomScroll(hs: ScrollState, nx: Int) {
    // Jumps without animation; ScrollState clamps offsets outside the scrollable range.
    hs.scrollTo(nx)
}
