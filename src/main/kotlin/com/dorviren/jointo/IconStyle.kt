package com.dorviren.jointo

/** İkon stili filtresi; etiketler td() ile çevrilir. */
enum class IconStyle(private val labelText: String) {
    ANY("Tümü"), OUTLINE("Çizgi"), FILLED("Dolu");
    /**
     * td() runs on every read, so the label is never fixed when the enum is created.
     */
    val label: String get() = td(labelText)
}
