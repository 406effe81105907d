/*
 * Exports a film through FilmPlayer.export, watermarked unless Pro is active, and copies each
 * progress value into the Compose state.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import java.io.File

/**
 * side is read once when called, so later changes don't affect an export already running.
 */
fun exportFilmOutput(
    film: Film,
    projects: Map<String, Project>,
    side: MutableIntState,
    progress: MutableFloatState,
): File = FilmPlayer.export(
    film, projects, side.intValue, watermark = !Pro.active,
) { progress.floatValue = it }
