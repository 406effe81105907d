package com.dorviren.jointo

// Тип содержимого не задаётся: у всех элементов сетки он один
internal class PdfPageItemType(private val items: List<DocPage>) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? {
        // Indexing still fails on an out-of-range idx; the value itself is discarded.
        items[idx]
        // Returning null gives every grid item the same content type.
        return null
    }
}
