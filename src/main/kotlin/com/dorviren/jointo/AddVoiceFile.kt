package com.dorviren.jointo

import java.io.File

/**
 * Ses dosyasını şu anki zamana seslendirme olarak ekler.
 * Dosya açılamazsa mesaj gösterip false döner.
 */
fun EditorState.addVoiceFile(file: File, speaker: Int, text: String?): Boolean =
    runCatching { Voice.clipFrom(file, project.id, speaker, time) }.fold(
        onSuccess = { c ->
            pushUndo()
            Voice.place(this, c, text, null, true, false)
            if (project.keyMode) KeyAnim.bake(project)
            touchAll()
            message = trf("Seslendirme eklendi · %.1f sn", c.duration)
            true
        },
        onFailure = {
            message = tr("Ses dosyası açılamadı")
            false
        },
    )
