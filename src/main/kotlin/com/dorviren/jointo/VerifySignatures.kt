package com.dorviren.jointo

import java.io.File

/** Belgelerin dijital imzalarını toleranslı olarak doğrula; doğrulanamayan belge boş sonuç verir. */
internal suspend fun verifySignatures(srcs: List<String>): List<Pair<String, PdfSign.Check>> =
    srcs.flatMap { s ->
        (try { PdfSign.verify(File(s)) }
        catch (e: Throwable) { emptyList() }).map { s to it }
    }
