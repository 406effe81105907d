package com.dorviren.jointo

import java.io.File

// ── Video export -> pass-through op, hands off to the shell exporter ─────────
fun applyVideoExport(state: EditorState, bgR: Int, bgG: Int, bgB: Int) {
    state.applyOp { p ->
        var next = p
        // A negative red leaves the background as it is; a negative green marks the grey preset.
        if (bgR >= 0) {
            next = if (bgG < 0) {
                // grey preset: r carries the shade
                next.copy(
                    look = next.look.copy(
                        bgR = bgR / 255f, bgG = bgR / 255f, bgB = bgR / 255f,
                    )
                )
            } else {
                next.copy(
                    look = next.look.copy(
                        bgR = bgR / 255f, bgG = bgG / 255f, bgB = bgB / 255f,
                    )
                )
            }
        }
        next
    }
    state.exportWhat = "video"
    // The export targets the item selected at the time of this call.
    state.exportIndex = state.selected
    state.exportOpen = true
}

// ─────────────────────────────── Voice ──────────────────────────────────────

// Gathers any clip kept as audio into its own "Audio" folder of the saved take,
// so a take out in Files carries its sound with it.
fun buildTakeWithAudio(project: JointoProject, title: String): String {
    val take = buildTake(project, title)
    val audioNames = mutableMapOf<String, String>()
    for (puppet in project.rig.puppets) {
        for (node in puppet.nodes) {
            // The media type matches regardless of case and surrounding spaces.
            if (node.mediaType.trim().lowercase() == "audio" && node.clipPath.isNotBlank()) {
                // Only the file name is kept, so clips with the same name in different folders
                // collapse to one entry.
                audioNames[File(node.clipPath).name] = node.clipPath
            }
        }
    }
    // Without audio clips no folder is touched.
    if (audioNames.isEmpty()) return take
    val base = java.net.URLDecoder.decode(
        take.removePrefix("jointo://scene/"), "UTF-8"
    ).removeSuffix(".jteou")
    // If no folder comes back, the take is returned without its audio.
    val folderUri = platformShareStringFile("$base.jteou", Format.URI) ?: return take
    val audioDir = File(folderUri, "Audio")
    audioDir.mkdirs()
    val clearThese = audioDir.listFiles() ?: emptyArray()
    // Only plain files are cleared, so audio left from an earlier save can't linger; subfolders
    // stay.
    for (sibling in clearThese) {
        if (sibling.isFile) sibling.delete()
    }
    for ((name, path) in audioNames) {
        File(path).copyTo(File(audioDir, name), overwrite = true)
    }
    return take
}
