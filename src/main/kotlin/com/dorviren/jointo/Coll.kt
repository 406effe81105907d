package com.dorviren.jointo

/** Bir koleksiyon (tür + yol). */
class Coll(val kind: String, val path: List<String>) {
    /**
     * For example, kind "audio" gives "c:audio"; path plays no part.
     */
    val container get() = "c:$kind"
}
