/*
 * Lists the editor's tools. Each label is a Turkish key translated through tr, the group defaults
 * to DRAW, and rig is true only for RIG tools.
 */
package com.dorviren.jointo

enum class Tool(private val tl: String, val group: ToolGroup = ToolGroup.DRAW) {
    BRUSH("Fırça"),
    ERASER("Silgi"),
    FILL("Boya"),
    SHAPE("Şekil"),
    TEXT("Yazı"),
    LASSO("Kement"),
    SELECT("Seç"),
    PICKER("Damlalık"),
    TRANSFORM("Dönüştür", ToolGroup.ANIM),
    CAMERA("Kamera", ToolGroup.ANIM),
    BONE("Kemik", ToolGroup.RIG),
    POSE("Poz", ToolGroup.RIG),
    BIND("Bağla", ToolGroup.RIG);

    val label: String get() = tr(tl)
    val rig: Boolean get() = group == ToolGroup.RIG
}
