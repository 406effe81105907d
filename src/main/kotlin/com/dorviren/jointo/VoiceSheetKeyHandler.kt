/*
 * Handles keys for the voice sheet. On key down, Space, Enter and numpad Enter call keyToggle and
 * pass along the sheet's state holders, recorder, project and scope. The handler keeps only
 * references to state owned by its caller. It reads renamingClip and voiceFocused on every event,
 * so changes to them take effect without a new handler.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

class VoiceSheetKeyHandler(
    private val renamingClip: MutableState<AudioClip?>,
    private val voiceFocused: MutableState<Boolean>,
    private val lastKeyAt: MutableState<Long>,
    private val busy: MutableState<Boolean>,
    private val recording: MutableState<Boolean>,
    private val state: EditorState,
    private val scope: CoroutineScope,
    private val recorder: VoiceRecorder,
    private val project: Project,
    private val startAt: MutableFloatState,
    private val speaker: MutableIntState,
    private val micIssue: MutableState<String?>,
    private val countdown: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // While a clip is being renamed or the voice control has focus,
        // the keys are left unhandled.
        if (renamingClip.value != null || voiceFocused.value) {
            // Returning false lets another handler or the focused control take the key.
            return false
        }
        return when (event.key) {
            // Space and both Enter keys toggle recording on key down.
            Key.Spacebar,
            Key.Enter,
            Key.NumPadEnter,
                -> {
                if (event.type == KeyEventType.KeyDown) {
                    // Every state holder goes to keyToggle unchanged, and keyToggle decides
                    // whether a press starts or stops a take.
                    keyToggle(
                        lastKeyAt,
                        busy, recording, state, scope, recorder,
                        project, startAt, speaker, micIssue, countdown
                    )
                }
                // True on key up as well keeps the release from reaching other handlers.
                true
            }

            else -> false
        }
    }
}
