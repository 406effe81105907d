/*
 * Three animation slots pairing a stored key with a translated label.
 */
package com.dorviren.jointo

enum class AnimSlot(val key: String, private val tl: String) {
    IN("in", "Giriş"), EMPH("emph", "Vurgu"), OUT("out", "Çıkış");
    val label get() = tr(tl)
}
