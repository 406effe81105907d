package com.dorviren.jointo

import com.dorviren.jointo.scene3d.Import3D

/** One-line report of a 3D library import: how many files came in with how many characters,
 *  props and motions, then each failed file with its error. */
fun importSummary(res: List<Import3D.Result>): String {
    val ok = res.filter { it.error == null }
    val items = ok.flatMap { it.items }
    val parts = mutableListOf(trf("%d/%d dosya içe aktarıldı", ok.size, res.size))
    val chars = items.count { it.kind == "char" }
    val props = items.count { it.kind == "prop" }
    val motions = items.count { it.kind == "motion" }
    if (chars > 0) parts += trf("%d karakter", chars)
    if (props > 0) parts += trf("%d nesne", props)
    if (motions > 0) parts += trf("%d hareket", motions)
    val failed = res.filter { it.error != null }.joinToString("; ") { "${it.file.name}: ${it.error}" }
    return parts.joinToString(", ") + if (failed.isEmpty()) "" else " — $failed"
}
