package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.MenuScope

// Radio items that resize the editor to one of the reframe targets; the current aspect is selected.
@Composable
internal fun MenuScope.aspectRadioItems(
    cur: Aspect?,
    state: EditorState,
) {
    // A null cur matches no target, so no radio item shows as selected.
    Reframe.TARGETS.forEach { asp ->
        RadioButtonItem(
            text = aspectName(asp),
            selected = cur == asp,
            onClick = { state.resizeTo(asp) },
        )
    }
}

// Items that copy the design into every reframe target other than the current aspect.
@Composable
internal fun MenuScope.otherAspectItems(cur: Aspect?, state: EditorState) {
    // When cur is null nothing is filtered out, so every target is offered.
    Reframe.TARGETS.filter { it != cur }.forEach { asp ->
        Item(aspectName(asp), onClick = { StudioMenu.once("copyAs") { state.copyInAspect(asp) } })
    }
}
