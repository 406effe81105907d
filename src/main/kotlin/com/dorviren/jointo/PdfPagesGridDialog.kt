package com.dorviren.jointo

import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

/** Full-screen dialog showing the document's pages as a grid; dismissing it turns the grid off. */
@Composable
fun PdfPagesGrid(st: DocEditorState, ts: PdfToolsState) {
    // Keyed on Unit, so it runs once when the grid opens and disposes when it closes.
    DisposableEffect(Unit) { gridDisposableEffect(this) }
    val scope = rememberCoroutineScope()
    val size = remember { mutableFloatStateOf(170f) }          // box width in dp (zoom slider)
    val thumbs = rememberThumbs(st, 360)
    val bounds = remember { mutableStateMapOf<String, Rect>() }   // page key -> rendered bounds (dp)
    // Null means no drag is in progress.
    val drag = remember { mutableStateOf<Int?>(null) }         // index being dragged
    val dragPos = remember { mutableStateOf(Offset.Zero) }     // dragged page's root position (dp)
    val dragOff = remember { mutableStateOf(Offset.Zero) }     // pointer offset inside that box
    val insert = remember { mutableStateOf(false) }            // edge insertion flag
    // Read the revision so the grid recomposes when the document changes
    run { val _r = st.rev }
    // Focus the dialog so Esc / Ctrl+A / Del reach its handlers (the dialog opens unfocused)
    val fr = remember { FocusRequester() }
    // The short delay lets the dialog's content attach the requester first; requestFocus throws if
    // it isn't attached, so runCatching leaves the grid unfocused instead of crashing.
    LaunchedEffect(Unit) { delay(100); runCatching { fr.requestFocus() } }
    Dialog(
        onDismissRequest = { ts.grid = false },
        // Edge-to-edge: fill the WHOLE screen, over the top toolbar and the sidebar.
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The state is remembered outside the dialog and passed in, so the content and this
        // function share the same holders.
        PdfPagesGrid(st, ts, scope)
    }
}

/** Shift a grid page left or right by a small fixed amount. */
fun Modifier.offsetToSide(left: Boolean) = this.offset(x = if (left) (-11).dp else 11.dp)

/** Calls [f] with the key and whether Ctrl or Meta is held, for key-down events only and
 *  only while no text field is being typed in; its result decides whether the event is consumed.
 */
fun Modifier.onKeyDownGrid(f: (Key, Boolean) -> Boolean): Modifier =
    this.onPreviewKeyEvent { e ->
        if (e.type == KeyEventType.KeyDown && !Shortcuts.typing)
            // Returning false lets the event pass on, so key-up events and keys typed into a text
            // field are never consumed here. Ctrl and Meta count the same, so shortcuts work with
            // either modifier.
            f(e.key, e.isCtrlPressed || e.isMetaPressed) else false
    }
