package com.dorviren.jointo

import androidx.compose.runtime.MutableState

/**
 * Closes the creator when [look] equals the last saved [baseline]; with unsaved changes it opens
 * the close confirmation instead.
 */
internal fun requestClose(
    onClose: () -> Unit,
    look: MutableState<CharacterLook>,
    baseline: MutableState<CharacterLook?>,
    confirmClose: MutableState<Boolean>,
) {
    if (look.value != baseline.value) confirmClose.value = true else onClose()
}
