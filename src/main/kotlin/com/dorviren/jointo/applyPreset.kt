package com.dorviren.jointo

import androidx.compose.runtime.MutableState

/**
 * Dresses the working [look] like [preset]: every part and colour of the preset, while the look
 * keeps its own id, name and joints, so it stays the same character.
 */
fun applyPreset(look: MutableState<CharacterLook>, preset: CharacterLook) {
    val cur = look.value
    look.value = preset.copy(id = cur.id, name = cur.name, joints = cur.joints)
}
