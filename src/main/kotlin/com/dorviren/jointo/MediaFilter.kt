/*
 * Media filter choices whose labels pass through tr on every read.
 */
package com.dorviren.jointo

enum class MediaFilter(private val tl: String) {
    ALL("Tümü"), VIDEO("Video"), IMAGE("Görsel"), AUDIO("Ses");
    val label get() = tr(tl)
}
