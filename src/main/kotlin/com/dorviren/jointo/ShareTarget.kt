package com.dorviren.jointo

import java.io.File

/**
 * A shareable item: what to name it and how to package it lazily
 * (the file is only built when [pack] is invoked).
 */
class ShareTarget(
    val title: String,
    val kind: String,
    val pack: () -> File,
) {
    companion object {
        fun project(p: Project) =
            ShareTarget(p.name, "project") {
                // Loaded only when packed, so the latest stored copy wins; p if none is stored.
                packageOf(Collab.store.load(p.id) ?: p)
            }

        fun doc(d: DocProject) =
            ShareTarget(d.name, "doc") {
                // Same fallback: d when DocStore has none.
                DocPackage.temp(DocStore.load(d.id) ?: d)
            }
    }
}
