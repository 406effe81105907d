package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap

// Renders every frame of a preview project showing the look in the given motion.
internal suspend fun renderLookFrames(look: CharacterLook, motion: Motion, px: Int): List<ImageBitmap> =
    renderAll(Characters.previewProject(look, motion), px)
