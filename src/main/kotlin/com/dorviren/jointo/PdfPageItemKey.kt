package com.dorviren.jointo

// Ключ элемента сетки по индексу и странице
internal class PdfPageItemKey(private val key: (Int, DocPage?) -> Any, private val items: List<DocPage>) : (Int) -> Any {
    /**
     * Always passes an actual page even though key accepts null; idx must be within items.
     */
    override fun invoke(idx: Int): Any = key.invoke(idx, items[idx])
}
