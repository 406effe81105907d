package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Opens the character creator: `create` adds a new character (or skin) to the
// project, `redress` re-dresses an existing puppet group.
object CharacterStudio {
    var session by mutableStateOf<CreatorSession?>(null)

    fun create(state: EditorState, look: CharacterLook? = null) {
        // Playback stops before the creator opens.
        state.playing = false
        val base = look ?: Characters.newLook()
        val s = CreatorSession(base) { finished -> state.addCharacter(finished) }
        // Only new-character sessions get onPlaceSkin; redress sessions never set it.
        s.onPlaceSkin = { saved -> state.addSkin(saved) }
        session = s
    }

    fun redress(state: EditorState, group: Int) {
        val puppets = state.project.rig.puppets
        // An out-of-range group is ignored and no session opens.
        if (group !in puppets.indices) return
        state.playing = false
        // A missing or unreadable stored look falls back to a fresh one.
        val existing = CharacterLook.from(puppets[group].look) ?: Characters.newLook()
        // Without a stored look, the fresh look takes the puppet's name.
        val base = if (puppets[group].look == null && puppets[group].name.isNotEmpty())
            existing.copy(name = puppets[group].name) else existing
        session = CreatorSession(base, group) { finished -> state.redressCharacter(group, finished) }
    }
}
