package com.dorviren.jointo

import kotlinx.coroutines.delay

suspend fun thumbRefreshLoop(
    project: Project,
    thumbs: ThumbCache,
    thumbW: Int,
    thumbH: Int,
) {
    // Key mode never refreshes thumbnails.
    if (project.keyMode) return
    // Debounce only the first decode of a strip (empty cache); re-checks run immediately.
    delay(if (thumbs.map.isEmpty()) 180 else 0)
    // Loops while refresh reports more work, one frame apart.
    while (thumbs.refresh(project, thumbW, thumbH)) {
        delay(16)
    }
}
