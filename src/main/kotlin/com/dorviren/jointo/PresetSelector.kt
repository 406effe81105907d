package com.dorviren.jointo

import androidx.compose.runtime.MutableState

// Applies the chosen preset to the working look.
class PresetSelector(private val look: MutableState<CharacterLook>) : (CharacterLook) -> Unit {
    /**
     * Lets the picker take this as a plain (CharacterLook) -> Unit callback.
     */
    override fun invoke(preset: CharacterLook) {
        applyPreset(look, preset)
    }
}
