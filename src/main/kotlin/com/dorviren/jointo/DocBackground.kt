package com.dorviren.jointo

import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.skia.Image

/**
 * Pluggable renderer for page backgrounds of a [DocProject], set by the
 * platform; null when none is available.
 */
object DocBackground {
    /**
     * Renders the background image for a page; returns null when it cannot
     * be produced.
     */
    @Volatile var provider: ((DocProject, DocPage, Float) -> Image?)? = null

    /** Rendered background images by key. */
    val cache = ConcurrentHashMap<String, Image>()
}
