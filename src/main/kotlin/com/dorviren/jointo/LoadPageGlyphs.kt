package com.dorviren.jointo

/** Metin-katmanı seçimi için sayfa metninin glif haritasını toleranslı oku (hata olursa null). */
internal suspend fun loadPageGlyphs(project: DocProject, pi: Int): PdfGlyphs? =
    try { PdfTextIndex.of(project, pi) } catch (e: Throwable) { null }
