package com.dorviren.jointo

/** Belgenin mevcut açıklamalarını toleranslı olarak oku (hata olursa boş liste). */
internal suspend fun loadComments(project: DocProject): List<PdfAnnots.Existing> =
    try { PdfAnnots.existing(project) } catch (e: Throwable) { emptyList() }
