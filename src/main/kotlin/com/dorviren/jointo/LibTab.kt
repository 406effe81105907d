/*
 * Library tabs whose labels are looked up through tr from each text key on every access.
 */
package com.dorviren.jointo

enum class LibTab(private val textKey: String) {
    PUPPETS("Kuklalar"),
    MOTIONS("Hareketler"),
    EFFECTS("Efektler"),
    LIGHT("Işık"),
    SCENES("Sahneler"),
    SOUNDS("Sesler"),
    SCENE3D("3B"),
    ELEMENTS("Öğeler");

    val label: String get() = tr(textKey)
}
