package com.dorviren.jointo

import androidx.compose.runtime.MutableState

/**
 * Hands [look] to the session's place callback and closes the creator. A look that uses Pro
 * items opens the Pro sheet instead while Pro is not active; a session without a callback does
 * nothing.
 */
internal fun place(
    s: CreatorSession,
    onClose: () -> Unit,
    look: MutableState<CharacterLook>,
    proSheet: MutableState<Boolean>,
) {
    val onPlace = s.onPlace ?: return
    val l = look.value
    if (l.usesPro && !Pro.active) { proSheet.value = true; return }
    onPlace(l)
    onClose()
}
