package com.dorviren.jointo

import androidx.compose.runtime.MutableState

/**
 * Saves [look] to the character library, makes it the new [baseline] and shows a toast. A look
 * that uses Pro items opens the Pro sheet instead while Pro is not active.
 */
internal fun save(
    look: MutableState<CharacterLook>,
    proSheet: MutableState<Boolean>,
    baseline: MutableState<CharacterLook?>,
    toast: MutableState<String?>,
) {
    val l = look.value
    if (l.usesPro && !Pro.active) { proSheet.value = true; return }
    CharLibrary.save(l)
    baseline.value = l
    toast.value = trf("%s kaydedildi", l.name)
}
