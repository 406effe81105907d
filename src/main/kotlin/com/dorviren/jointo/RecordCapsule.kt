/*
 * Maps a microphone failure to a user message and shows recording state in a full-window dialog
 * with a transparent scrim. Key-down events go to a preview handler, clicks anywhere call onKey,
 * and drawing is left to recordCapsuleContent, which receives the focus requester, colors,
 * callbacks and values.
 */
package com.dorviren.jointo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * NO_DEVICE gets the plug-in-a-microphone text; every other MicFail value gets the permission or
 * device-busy text.
 */
fun micFailText(f: MicFail): String = if (f == MicFail.NO_DEVICE)
    tr("Mikrofon bulunamadı; bir mikrofon tak ve yeniden dene.")
else
    tr("Mikrofon açılamadı. Gizlilik ayarlarında Jointo'ya mikrofon izni ver; başka bir uygulama kullanıyor olabilir.")

@Composable
fun RecordCapsule(countdown: Int, elapsed: Float, level: Float, onKey: () -> Unit, onStop: () -> Unit, onCancel: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val focus = remember { FocusRequester() }
    DisposableEffect(Unit) {
        onDispose { }
    }
    // Seffaf arka planli dialog; Esc = iptal.
    Dialog(onDismissRequest = onCancel, properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false, scrimColor = androidx.compose.ui.graphics.Color.Transparent)) {
        // Preview runs before focused children see the key, so Escape and Space are handled first;
        // key-up events return false and pass through, so pressing A calls onKey once.
        Box(Modifier.fillMaxSize().onPreviewKeyEvent { ev ->
            if (ev.type != androidx.compose.ui.input.key.KeyEventType.KeyDown) false
            else when {
                ev.key == androidx.compose.ui.input.key.Key.Escape -> { onCancel(); true }
                ev.key == androidx.compose.ui.input.key.Key.Spacebar -> { onKey(); true }
                else -> { onKey(); false }    // diger tuslar da onKey'i tetikler ama tuketilmez
            }
        }.focusRequester(focus).focusable().clickable(interactionSource = androidx.compose.foundation.interaction.MutableInteractionSource(), indication = null) { onKey() }, contentAlignment = Alignment.BottomCenter) { recordCapsuleContent(focus, cs, onCancel, onKey, countdown, level, onStop, elapsed) }
    }
}
