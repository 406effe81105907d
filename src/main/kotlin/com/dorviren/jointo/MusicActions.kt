package com.dorviren.jointo

import java.io.File

/**
 * Müziğin mixdown dosyasını bir filme ya da projeye uygular.
 */
object MusicActions {

    /**
     * Film: yol, ad, başlangıç 0 s ve (verildiyse) 0–2 arası ses düzeyi.
     * Proje: yol, ad ve (verildiyse) 0–1 arası ses düzeyi. Bilinmeyen tür → MusicOps.OpError.
     */
    fun addTo(p: MusicProject, kind: String, targetId: String, volume: Float? = null): File {
        val f = MusicMix.mixdownFile(p)
        val nm = p.name.ifBlank { td("Müzik") }
        when (kind) {
            "film" -> OpsHub.filmMacro(targetId, tr("Müzik")) {
                // The music start is always reset to the beginning.
                it.music = f.absolutePath; it.musicName = nm; it.musicStart = 0f
                // Film volume is clamped to 0–2, while project volume below is clamped to 0–1.
                volume?.let { v -> it.musicVolume = v.coerceIn(0f, 2f) }
            }
            "project" -> OpsHub.macro(targetId, tr("Müzik")) {
                it.project.music = f.absolutePath; it.project.musicName = nm
                volume?.let { v -> it.project.musicVolume = v.coerceIn(0f, 1f) }
            }
            else -> throw MusicOps.OpError("kind must be film or project")
        }
        return f
    }
}
