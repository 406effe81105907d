/*
 * Input profile choices, each showing its text key passed through tr.
 */
package com.dorviren.jointo

internal enum class InputPref(private val tl: String) {
    AUTO("Otomatik"),
    DESKTOP("Masaüstü"),
    TABLET("Tablet");

    val label get() = tr(tl)
}
