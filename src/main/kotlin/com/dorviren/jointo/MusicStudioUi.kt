/*
 * Shows a floating status pill for a music editor state and runs background jobs that feed it.
 * `task` puts a label in `busy`, runs the work in the given scope, then clears `busy` and stores
 * the work's returned text or an error text in `message`. `MusicToast` shows `busy` before
 * `message` and draws nothing when both are null.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val KEYS_W = 54f
private const val ROW = 13f

// ── Tost ─────────────────────────────────────────────────────────────
@Composable
fun MusicToast(st: MusicEditorState, modifier: Modifier) {
    // If both are null the composable returns early and nothing is drawn.
    val text = st.busy ?: st.message ?: return
    // Keyed on the text, so each new label or message starts again with the spinner.
    var spin by remember(text) { mutableStateOf(true) }
    // Keep the spinner briefly after the work ends, then switch to the check icon.
    LaunchedEffect(text, st.busy) {
        if (st.busy == null) {
            delay(420)
            spin = false
        }
    }
    Row(
        modifier
            .shadow(8.dp, RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .background(MusicUi.ink)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner stays while work runs, and for the 420 ms tail after it ends.
        if (spin || st.busy != null) {
            CircularProgressIndicator(
                Modifier.size(16.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Icon(Icons.Default.CheckCircle, null, Modifier.size(17.dp), tint = MusicUi.live)
        }
        Text(text, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

fun MusicEditorState.task(
    scope: CoroutineScope,
    label: String,
    work: suspend () -> String,
) {
    // Set before launching, so the toast shows the label at once, before the work starts.
    busy = label
    scope.launch {
        // Any exception thrown by the work is caught, so `busy` is cleared on success and failure
        // alike.
        val result = runCatching { work() }
        busy = null
        // On failure this is the `td` text, a colon, then the exception message, or nothing after
        // the colon when that message is null.
        message = result.getOrElse { "${td("Olmadı")}: ${it.message.orEmpty()}" }
    }
}
