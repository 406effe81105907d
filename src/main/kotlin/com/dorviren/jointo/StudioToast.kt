package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * The studio's last message ([EditorState.message]) as a short toast, the way the music editor
 * shows its own ([MusicToast]); it clears itself after a moment.
 */
@Composable
fun StudioToast(state: EditorState, modifier: Modifier) {
    val text = state.message ?: return
    // A newer message restarts the wait; only the message still shown is cleared.
    LaunchedEffect(text) { delay(2500); if (state.message == text) state.message = null }
    Text(
        text, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = modifier.shadow(8.dp, RoundedCornerShape(14.dp)).clip(RoundedCornerShape(14.dp))
            .background(MusicUi.ink).padding(horizontal = 14.dp, vertical = 10.dp),
    )
}
