package com.dorviren.jointo

/** Jeu d'icônes et ses métadonnées de licence. */
class IconSet(
    val prefix: String, val name: String, val short: String,
    /** Identifiant SPDX de la licence. */
    val spdx: String, val url: String,
    /** Mention d'attribution, le cas échéant. */
    val attribution: String? = null,
)
