/*
 * Serves as the capture screen's key listener, since an instance is itself a (KeyEvent) ->
 * Boolean. It holds the screen's shared Compose state objects, so toggleRecord and close change
 * the same values the screen draws from. A true result marks the event as consumed, and false lets
 * other handlers see it.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

// Keyboard handling for the capture screen. Space toggles recording, Esc closes the screen.
internal class MocapKeyHandler(
    private val g: RigGroup, private val state: EditorState,
    private val hipTrail: ArrayDeque<Triple<Long, Float, Float>>,
    private val take: MutableState<List<Pose>>, private val recording: MutableState<Boolean>,
    private val stopRequested: MutableState<Boolean>, private val countdown: MutableIntState,
    private val modelFailed: MutableState<Boolean>, private val armed: MutableState<Boolean>,
    private val modelReady: MutableState<Boolean>, private val stableSince: MutableLongState,
    private val onDismiss: () -> Unit, private val takeVoice: MutableState<String?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Key-up events are ignored so that each press acts once rather than again on release.
        if (e.type != KeyEventType.KeyDown) return false
        return when (e.key) {
            Key.Spacebar -> {
                toggleRecord(g, state, hipTrail, take, recording, stopRequested,
                    countdown, modelFailed, armed, modelReady, stableSince)
                true
            }
            Key.Escape -> {
                // While the take is armed or counting down, Esc steps that back rather than
                // closing the screen.
                if (countdown.intValue > 0 || armed.value) {
                    // Clearing both flags leaves the take neither armed nor counting down, so the
                    // next Esc reaches close.
                    countdown.intValue = 0
                    armed.value = false
                } else {
                    close(onDismiss, recording, countdown, takeVoice, take)
                }
                true
            }
            else -> false
        }
    }
}
