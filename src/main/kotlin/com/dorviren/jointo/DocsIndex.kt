package com.dorviren.jointo

/**
 * Görünür şirketlerin belgeleri için revizyona bağlı önbellek.
 * DocStore ya da Companies revizyonu değişince liste yeniden süzülür.
 */
object DocsIndex {
    @Volatile private var cache: Pair<Int, List<DocProject>>? = null
    /** Önbellek anahtarı iki revizyondan türetilir; hata olursa boş liste döner. */
    fun list(): List<DocProject> {
        // For example, DocStore rev 2 and Companies rev 5 give 2*31+5 = 67.
        val r = DocStore.rev.intValue * 31 + Companies.rev.intValue
        cache?.let { if (it.first == r) return it.second }
        // If listing or filtering fails, an empty list is returned without being cached under this
        // key.
        val l = runCatching { DocStore.list().filter { Companies.visible(it.company) } }
            .getOrElse { return emptyList() }
        cache = r to l          // girdi revizyon anahtarıyla birlikte saklanır
        return l
    }
}
