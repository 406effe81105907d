package com.dorviren.jointo

/** Üst çubuğun bir menü başlığı. */
class TopMenu(
    val label: String,
    val enabled: Boolean,
    val nodes: List<MenuNode>
)
