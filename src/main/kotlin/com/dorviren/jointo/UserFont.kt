package com.dorviren.jointo

/**
 * A user-imported font: [file] locates the font data, [at] is a timestamp, and
 * [key] is the id prefixed with "usr:".
 */
class UserFont(val id: String, val name: String, val file: String, val at: Long) {
    /**
     * Recomputed on every access: an id of "abc" gives "usr:abc".
     */
    val key: String get() = "usr:$id"
}
