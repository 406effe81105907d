/*
 * Extension functions on RecControl run one recording take from start to hand-off. begin clears
 * error, saving and progress, creates a RecordSession and keeps the film store and editor. finish
 * then stops that session on the IO dispatcher, adds the result to the current Canvac film, and
 * reports the outcome through error and the editor's message before clearing the session. finish
 * returns null when begin has not set a session.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A negative horizontal scale flips the layer's content left to right.
 */
private fun Modifier.graphicsMirror(): Modifier =
    graphicsLayer { scaleX = -1f }

/** Begin a recording: create the session and set the countdown. */
fun RecControl.begin(opts: RecOpts, countdownSec: Int, films: FilmStore, editor: EditorState?) {
    error = null; saving = false; progress = 0f
    val s = RecordSession(opts)
    countdown = countdownSec
    session = s; this.films = films; this.editor = editor
}

/** Stop the take and add it to the open Canvac film. */
suspend fun RecControl.finish(store: ProjectStore = ProjectStore()): RecordFilm.Added? {
    val s = session ?: return null
    // When claimFinish returns false, finish returns null without changing saving, progress or
    // session.
    if (!s.claimFinish()) return null
    saving = true; progress = 0f
    val store2 = films ?: FilmStore()
    val result = withContext(Dispatchers.IO) {
        // runCatching turns any exception into null, so a failed save and an empty take reach the
        // same branch below.
        runCatching {
            // Stop progress is scaled into the first 90%, so 0.5 shows as 0.45; progress is set to
            // 1 only after adding to the film.
            val r = s.stop { pr -> progress = pr * 0.9f }
            lastStats = r.screenStats
            r.screenStats?.let { println("JOINTO_REC $it") }
            // A take with no screen, camera frames or narrator poses yields null and is reported
            // as a failure.
            if (r.screen != null || r.camFrames.isNotEmpty() || r.narratorPoses.isNotEmpty()) {
                RecordFilm.addToFilm(r, CanvacUi.currentFilm?.invoke(), store2, store)
            } else null
        }.onFailure { e ->
            System.err.println("Jointo: kayıt kaydedilemedi: $e")
            e.printStackTrace()
        }.getOrNull()
    }
    // These resets run on success and failure alike.
    progress = 1f; saving = false
    session = null
    if (result == null) {
        error = tr("Kayıt kaydedilemedi"); editor?.message = error
    } else {
        editor?.message = tr("Kayıt film editörüne eklendi")
        val filmId = result.film.id
        // The film is reloaded from store2 by id and opened only if load finds it.
        val fl = store2.load(filmId)
        if (fl != null) CanvacUi.openFilm?.invoke(fl)
    }
    return result
}
