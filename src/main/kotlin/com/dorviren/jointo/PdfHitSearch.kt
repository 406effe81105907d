package com.dorviren.jointo

/** [PdfFind.search]'e sarılır — hata olursa çökmek yerine boş liste döner. */
fun searchPdfHits(project: DocProject, query: String): List<PdfFind.Hit> =
    runCatching { PdfFind.search(project, query) }.getOrDefault(emptyList())
